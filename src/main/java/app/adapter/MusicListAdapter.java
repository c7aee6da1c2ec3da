/*
 * Lists songs for picking, one row per MusicInfo with title, singer and a duration formatted by
 * DateUtil. Rows reuse a view-holder stored in the view's tag, and item ids are simply positions.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.DateUtil;
import com.dravorio.dravorio.util.MusicLoader.MusicInfo;

import java.util.List;

public class MusicListAdapter extends BaseAdapter {

	/**
	 * Kept by reference and read directly by getCount and getView, so it must be non-null.
	 */
	List<MusicInfo> musicList;
	Context context;
	public MusicListAdapter(Context ctx, List<MusicInfo> musicList) {
		this.context = ctx;
		this.musicList = musicList;
	}
	
	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MusicViewHolder vh = null;
		if (convertView == null) {
			// Inflated with no parent and not attached; the ListView adds the returned view
			// itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_annoy_music, null, false);
			vh = new MusicViewHolder();
			vh.title = (TextView) convertView.findViewById(R.id.tv_music_name);
			vh.singer = (TextView) convertView.findViewById(R.id.tv_singer);
			vh.duration = (TextView) convertView.findViewById(R.id.tv_time_long);
			convertView.setTag(vh);
		} else {
			vh = (MusicViewHolder) convertView.getTag();
		}
		
		MusicInfo info = musicList.get(position);
		vh.title.setText(info.getTitle());
		vh.singer.setText(info.getSinger());
		vh.duration.setText(DateUtil.formatDuration(info.getDuration()));
		return convertView;
	}
	class MusicViewHolder{
		TextView title;
		TextView singer;
		TextView duration;
	}
}
