/*
 * Shows music entries taken from the values of a map, each a single string that getView splits
 * into name, introduction and duration. The constructor copies the values once into a list in the
 * map's iteration order and discards the keys. All adapter methods read that list. The row layout,
 * holder fields and highlight colours match those of the local music list.
 */
package app.beautify;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.TimeFormat;

import com.dravorio.dravorio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicMapAdapter extends BaseAdapter {

    private final Context appContext;
    private List<String> items = new ArrayList<String>();
    /**
     * -1 matches no position, so no row is highlighted.
     */
    private int selectedPosition = -1;

    public MusicMapAdapter(Context context, Map<String, ?> paths) {
        this.appContext = context;
        // Each value is cast to String, so a map holding any other value type throws
        // ClassCastException here, and a null map throws as well.
        for (Map.Entry<String, ?> pair : paths.entrySet()) {
            items.add((String) pair.getValue());
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (items != null && items.size() > 0) ? items
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MusicMapViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new MusicMapViewHolder();
            convertView = View.inflate(appContext,
                    R.layout.video_beautify_local_music_list_item, null);
            viewHolder.itemLayout = (RelativeLayout) convertView
                    .findViewById(R.id.local_music_list_item);
            viewHolder.nameView = (TextView) convertView
                    .findViewById(R.id.local_music_name);
            viewHolder.introView = (TextView) convertView
                    .findViewById(R.id.local_music_introduction);
            viewHolder.durationView = (TextView) convertView
                    .findViewById(R.id.local_music_play_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MusicMapViewHolder) convertView.getTag();
        }
        if (items == null || items.size() <= 0) {
            return convertView;
        }
        String musicPath = items.get(position);
        // A null entry returns the row without rebinding it.
        if (musicPath == null) {
            return convertView;
        }
        // Pieces 0, 1 and 2 of the split become name, introduction and duration. Fewer than three
        // pieces throws ArrayIndexOutOfBoundsException, and a third piece that is not an integer
        // throws NumberFormatException.
        String[] musicInfo = musicPath.split("");

        viewHolder.nameView.setText(musicInfo[0]);
        viewHolder.introView.setText(musicInfo[1]);
        // Opaque highlight for the selected position, and alpha zero (transparent) for every other
        // row.
        if (this.selectedPosition == position) {
            viewHolder.itemLayout.setBackgroundColor(0xFFEAECED);
        } else {
            viewHolder.itemLayout.setBackgroundColor(0x00ffffff);
        }
        viewHolder.durationView.setText(TimeFormat.formatTime(
                Integer.parseInt(musicInfo[2]), ""));
        return convertView;
    }


    class MusicMapViewHolder {
        RelativeLayout itemLayout;
        TextView nameView;
        TextView introView;
        TextView durationView;
    }
}
