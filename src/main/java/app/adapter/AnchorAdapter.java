/*
 * Shows anchor photos in a RecyclerView with one row marked as selected. Tapping an unselected
 * photo only posts an AnchorSegment, carrying the page, section, position and item, on the default
 * EventBus. The highlight moves when a caller then invokes setSelectedPosition, which rebinds the
 * old and new rows. Photos load through the shared ImageLoader, and a static URL list lets each
 * image fade in only the first time it is shown.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravorio.dravorio.util.UiUtils;
import app.model3.AnchorSegment;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.view.ChooseAnchorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import de.greenrobot.event.EventBus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AnchorAdapter extends RecyclerView.Adapter {

    private Context context;

    DisplayImageOptions imageOptions;

    /**
     * -1 means no row is selected; each bind compares its own position with this value.
     */
    private int selectedPosition = -1;

    /**
     * Copied, together with fromSection, into every posted AnchorSegment; neither changes after
     * construction.
     */
    private int fromPage;

    private int fromSection;

    /**
     * When this is null, getItemCount reports 0; getAnchor does no null check of its own.
     */
    private ArrayList<ChooseAnchorActivity.AnchorItem> anchors = null;

    /**
     * The list is kept by reference, so changes made to it show only after a notify call. Images
     * are cached on disk but not in memory, decoded as RGB_565 and drawn with corners rounded by 5
     * dp.
     */
    public AnchorAdapter(Context context, int page, int section, ArrayList<ChooseAnchorActivity.AnchorItem> anchors) {
        this.context = context;
        this.anchors = anchors;
        this.fromSection = section;
        this.fromPage = page;
        // display options for the anchor photos
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.ic_launcher)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(UiUtils.dpToPx(context, 5.0F)))
                .build();
    }

    /**
     * selectedPosition is kept, so an index selected in the old list stays selected in the new
     * one.
     */
    public void setAnchors(ArrayList<ChooseAnchorActivity.AnchorItem> anchors) {
        this.anchors = anchors;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return anchors == null ? 0 : anchors.size();
    }

    public ChooseAnchorActivity.AnchorItem getAnchor(int pos) {
        return anchors.get(pos);
    }

    /**
     * Same position is a no-op. Calls notifyItemChanged for the new and the old position, skipping any that is -1.
     */
    public void setSelectedPosition(int pos) {
        if (selectedPosition != pos) {
            int oldPos = selectedPosition;
            selectedPosition = pos;
            // A negative pos clears the selection; e.g. going from 2 to -1 refreshes only row 2.
            if(pos >= 0)
            notifyItemChanged(pos);
            if(oldPos >= 0)
            notifyItemChanged(oldPos);
        }
    }

    public AnchorViewHolder createAnchorHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so RecyclerView can add the view itself; the
        // two ImageViews are looked up once here and kept on the holder.
        View view = LayoutInflater.from(context).inflate(R.layout.choose_anchor_item, parent, false);
        AnchorViewHolder holder = new AnchorViewHolder(view);
        holder.photo = (ImageView) view.findViewById(R.id.photo);
        holder.indexer = (ImageView) view.findViewById(R.id.indexer);
        return holder;
    }

    /**
     * Both the indexer and the background are set on every bind, because a reused holder would
     * otherwise keep the previous row's selection look.
     */
    public void bindAnchorHolder(AnchorViewHolder holder, final int position) {
        final ChooseAnchorActivity.AnchorItem anchor = getAnchor(position);
        if (selectedPosition == position) {
            holder.indexer.setVisibility(View.VISIBLE);
            holder.photo.setBackgroundResource(R.drawable.choose_achor_item_bg);
        } else {
            holder.indexer.setVisibility(View.GONE);
            holder.photo.setBackgroundResource(0);
        }
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads selectedPosition at click time, so tapping the selected row posts nothing;
                // the captured position is refreshed by each rebind.
                if (selectedPosition != position) {
                    EventBus.getDefault().post(new AnchorSegment(fromPage, fromSection, position, anchor));
                }
            }
        });
        ImageLoader.getInstance().displayImage(anchor.imageUrl, holder.photo, imageOptions, new AnimateFirstDisplayListener());
    }

    public class AnchorViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        ImageView indexer;
        public AnchorViewHolder(View itemView) {
            super(itemView);
        }
    }


    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by all listeners and adapters. It only grows, and each URL gets
         * FadeInBitmapDisplayer.animate(view, 500) only on its first non-null load.
         */
        final static List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Lookup in the LinkedList is linear in the number of URLs shown so far.
                boolean firstDisplay = !shownUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUrls.add(imageUri);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAnchorHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns AnchorViewHolder.
        bindAnchorHolder((AnchorViewHolder) holder, position);
    }
}
