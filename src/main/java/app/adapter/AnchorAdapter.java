package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.media.DensityUtil;
import app.model3.AnchorSegment;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.view.ChooseAnchorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnchorAdapter extends RecyclerView.a_2 {

    private Context context;

    cj.c_2 imageOptions;

    /**
     * -1 means no anchor is selected.
     */
    private int selectedPosition = -1;

    private int fromPage;

    private int fromSection;

    private ArrayList<ChooseAnchorActivity.AnchorItem> anchors = null;

    public AnchorAdapter(Context context, int page, int section, ArrayList<ChooseAnchorActivity.AnchorItem> anchors) {
        this.context = context;
        this.anchors = anchors;
        this.fromSection = section;
        this.fromPage = page;
        // display options for the anchor photos
        imageOptions = new cj.c_2.a_2()
                .a(false)
                .b(true)
                .a(R.drawable.ic_launcher)
                .a(ck.d_2.IN_SAMPLE_INT)
                .c(true)
                .a(Bitmap.Config.RGB_565)
                .c(true)
                .a(new cn.c_2(DensityUtil.dpToPx(context, 5.0F)))
                .a();
    }

    public void setAnchors(ArrayList<ChooseAnchorActivity.AnchorItem> anchors) {
        this.anchors = anchors;
        c();
    }

    @Override
    public int a() {
        // Reports zero while anchors is null, so an empty adapter needs no list.
        return anchors == null ? 0 : anchors.size();
    }

    public ChooseAnchorActivity.AnchorItem getAnchor(int pos) {
        // Throws if anchors is null or pos is out of range.
        return anchors.get(pos);
    }

    /**
     * Same position is a no-op. Calls c for the new and the old position, skipping any that is -1.
     */
    public void setSelectedPosition(int pos) {
        if (selectedPosition != pos) {
            int oldPos = selectedPosition;
            selectedPosition = pos;
            if(pos >= 0)
            c(pos);
            if(oldPos >= 0)
            c(oldPos);
        }
    }

    public AnchorViewHolder createAnchorHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.choose_anchor_item, parent, false);
        AnchorViewHolder holder = new AnchorViewHolder(view);
        holder.photo = (ImageView) view.findViewById(R.id.photo);
        holder.indexer = (ImageView) view.findViewById(R.id.indexer);
        return holder;
    }

    public void bindAnchorHolder(AnchorViewHolder holder, final int position) {
        final ChooseAnchorActivity.AnchorItem anchor = getAnchor(position);
        // Only the selected position gets the indexer and highlight background. Others are reset,
        // because holders are recycled.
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
                // Clicking the selected anchor posts nothing. This handler never updates
                // selectedPosition itself.
                if (selectedPosition != position) {
                    do_.c_2.a().d(new AnchorSegment(fromPage, fromSection, position, anchor));
                }
            }
        });
        cj.d_2.a().a(anchor.imageUrl, holder.photo, imageOptions, new AnimateFirstDisplayListener());
    }

    public class AnchorViewHolder extends RecyclerView.s_2 {
        ImageView photo;
        ImageView indexer;
        public AnchorViewHolder(View itemView) {
            super(itemView);
        }
    }


    private static class AnimateFirstDisplayListener extends cq.c_2 {

        /**
         * Static, so it is shared by all listeners and adapters. It only grows, and each URL gets
         * cn.b_2.a(view, 500) only on its first non-null load.
         */
        final static List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void a(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !shownUrls.contains(imageUri);
                if (firstDisplay) {
                    cn.b_2.a(imageView, 500);
                    shownUrls.add(imageUri);
                }
            }
        }
    }

    @Override
    public RecyclerView.s_2 a(ViewGroup viewGroup, int i) {
        return createAnchorHolder(viewGroup, i);
    }

    @Override
    public void a(RecyclerView.s_2 holder, int position) {
        bindAnchorHolder((AnchorViewHolder) holder, position);
    }
}
