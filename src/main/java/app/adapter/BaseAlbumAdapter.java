/*
 * Shared base for album adapters. It holds four optional listeners, for item clicks, topic
 * selection, video clicks and long clicks, each set through its own setter and null until then, so
 * subclasses must check before calling them.
 */
package app.adapter;

import android.content.Context;

import app.callback.ItemCallback;
import app.callback.ResultCallback;
import app.model2.AlbumVideo;
import app.model2.Topic;

public class BaseAlbumAdapter extends ImageLoadingAdapter {

    protected ItemCallback clickListener;
    protected OnDataSelectListener selectListener;
    protected OnVideoClickListener videoClickListener;
    protected ResultCallback longClickListener;

    public void setVideoClickListener(OnVideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }

    public interface OnVideoClickListener {
        public void onVideoClick(AlbumVideo video);
    }

    public BaseAlbumAdapter(Context context) {
        super(context);
    }

    public void setClickListener(ItemCallback clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectListener(OnDataSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setLongClickListener(ResultCallback longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Reports a selected Topic rather than an album.
     */
    public interface OnDataSelectListener {
        public void onSelect(Topic topic);
    }

}
