/*
 * Lists local music tracks with name, introduction and play time, and highlights the selected row
 * by background colour. The track list is held by reference from the caller. selectedPosition, set
 * through setSelectedPosition, decides which row gets the opaque highlight, and every other row
 * gets a transparent background. Each bind writes every text field and falls back to empty strings
 * for missing values, so a recycled row does not keep a previous track's text.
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
import com.dravorio.dravorio.video.beautify.model.LocalMusicLoader;

import java.util.List;

public class LocalMusicAdapter extends BaseAdapter {

    private final String TAG = "VideoBeautifyMusicAdapter";
    private final Context appContext;
    private final List<LocalMusicLoader.LocalMusic> musics;
    /**
     * Starts at 0, so the first track is highlighted until another position is set.
     */
    private int selectedPosition = 0;

    public LocalMusicAdapter(Context context, List<LocalMusicLoader.LocalMusic> musicList) {
        this.appContext = context;
        this.musics = musicList;
    }


    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        return musics != null ? musics.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; an out-of-range position on a non-empty list
        // throws.
        return (musics != null && musics.size() > 0) ? musics.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LocalMusicViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new LocalMusicViewHolder();
            convertView = View.inflate(appContext, R.layout.video_beautify_local_music_list_item,
                    null);
            viewHolder.itemLayout = (RelativeLayout) convertView .findViewById(R.id.local_music_list_item);
            viewHolder.nameView = (TextView) convertView .findViewById(R.id.local_music_name);
            viewHolder.introView = (TextView) convertView .findViewById(R.id.local_music_introduction);
            viewHolder.durationView = (TextView) convertView.findViewById(R.id.local_music_play_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LocalMusicViewHolder) convertView.getTag();
        }
        if (musics == null || musics.size() <= 0) {
            return convertView;
        }
        LocalMusicLoader.LocalMusic localMusic = musics.get(position);
        if (localMusic != null) {
            viewHolder.nameView.setText(localMusic.getName());
            // A null introduction is replaced by "" rather than skipped, which clears text left in
            // a recycled view.
            if (localMusic.getIntroduction() != null) {
                viewHolder.introView.setText(localMusic.getIntroduction());
            } else {
                viewHolder.introView.setText("");
            }
            // Both branches set a colour: 0xFFEAECED has full alpha, while 0x00ffffff has zero
            // alpha and is therefore transparent.
            if (this.selectedPosition == position) {
                viewHolder.itemLayout.setBackgroundColor(0xFFEAECED);
            } else {
                viewHolder.itemLayout.setBackgroundColor(0x00ffffff);
            }
            // The duration is stored as a string and parsed here, so a non-numeric value throws
            // NumberFormatException; "00:00" is passed as the second argument to formatTime.
            if (localMusic.getDuration() != null) {
                viewHolder.durationView.setText(TimeFormat.formatTime(
                        Integer.parseInt(localMusic.getDuration()), "00:00"));
            } else {
                viewHolder.durationView.setText("");
            }
        }
        return convertView;
    }

    class LocalMusicViewHolder {
        RelativeLayout itemLayout;
        TextView nameView;
        TextView introView;
        TextView durationView;
    }
}
