/*
 * Drives a RecyclerView feed of shared videos. Each card shows a cover, the uploader's avatar and
 * name, subtitles, play count, comment count and title over a square inline player. Binding wires
 * the card's buttons to optional callbacks, and attaches a TextureVideoView state listener that
 * keeps the loading spinner, play icon, cover, progress bar and replay/report overlay in step with
 * playback. playingHolder records the card whose video was tapped last: tapping another card stops
 * that one first, and stopCurrentVideo lets the host stop it from outside. Images load through
 * Universal Image Loader with a listener that fades each URL in only the first time it appears.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.customview.ShareDialog;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.widget.SubtitleTextView;
import com.dravorio.dravorio.widget.TextureVideoView;

import app.callback.ItemCallback;
import app.callback.ResultCallback;
import app.model2.AlbumVideo;
import app.model2.UserInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GroundVideoAdapter extends RecyclerView.Adapter<GroundVideoAdapter.GroundVideoViewHolder> {

    OnVideoPlayListener videoPlayListener;

    /**
     * The card whose video view was tapped last, or null. The click handlers of every bound card
     * share it, and stopCurrentVideo clears it.
     */
    private GroundVideoViewHolder playingHolder = null;

    private Context context;

    /**
     * Kept by reference. appendItems and replaceItems change this list in place, so it must be
     * mutable.
     */
    private List<AlbumVideo> items;

    OnItemClickListener itemClickListener;

    /**
     * Built once in the constructor. Covers use a black placeholder, and avatars use the default
     * user icon drawn by RoundedBitmapDisplayer.
     */
    DisplayImageOptions coverOptions;
    DisplayImageOptions avatarOptions;

    /**
     * Both are attached at bind time only when set, so they must be registered before cards are
     * bound to take effect on those cards.
     */
    ItemCallback commentClickListener;
    ResultCallback userClickListener;

    public static interface OnVideoPlayListener {
        public void onVideoPlay(AlbumVideo video, int position, GroundVideoViewHolder holder);
    }

    public static interface OnItemClickListener {
        public void onItemClick(AlbumVideo item, int position);
    }

    @Override
    public GroundVideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(GroundVideoViewHolder holder, int position) {
        bindVideo(holder, position);
    }

    public GroundVideoAdapter(Context context, List<AlbumVideo> items) {
        this.context = context;
        this.items = items;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.black);
        builder.showImageForEmptyUri(R.drawable.black);
        // Covers are cached on disk only and decoded as RGB_565, two bytes per pixel instead of
        // four, so a 1080x1080 cover takes about 2.3 MB. FadeInBitmapDisplayer(0) skips the fade at
        // display time, because FadeInImageListener does it instead.
        builder.cacheInMemory(false)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(0));
        coverOptions = builder.build();
        builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.default_user_icon);
        builder.showImageForEmptyUri(R.drawable.default_user_icon);
        builder.cacheInMemory(false)
                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer());
        // The avatar options match the cover options except for the placeholders and the rounded
        // displayer.
        avatarOptions = builder.build();
    }

    protected void displayImageWithOptions(DisplayImageOptions option,
                                           ImageView imageView, String url) {
        // Every load gets a new FadeInImageListener, so whether a fade happens depends only on the
        // URL history shared through its static list.
        ImageLoader.getInstance().displayImage(url, imageView, option, new FadeInImageListener());
    }

    static protected class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Static, so every listener in the process shares one history of URLs that have already
         * faded in. contains scans the whole LinkedList.
         */
        static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

        // Fades an image in only the first time its URL is shown.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load passes null and records nothing, so the URL can still fade in on a
            // later success.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // e.g. a cover that is shown, scrolled off and shown again fades in over 500 ms
                // the first time and appears at once the second time, because its URI is now in
                // the list.
                boolean firstDisplay = !displayedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedUrls.add(imageUri);
                }
            }
        }

    }


    /**
     * Returns the tracked card to its idle look, with no spinner and with the play icon and cover
     * visible, then forgets it. Does nothing when no card is tracked.
     */
    public void stopCurrentVideo() {
        if (playingHolder != null) {
            playingHolder.videoView.stop();
            playingHolder.loadingBar.setVisibility(View.GONE);
            playingHolder.playIcon.setVisibility(View.VISIBLE);
            playingHolder.previewImage.setVisibility(View.VISIBLE);
            playingHolder = null;
        }
    }

    public void appendItems(List<AlbumVideo> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Clears first and then copies, so the adapter keeps its own list object. The argument must
     * not be that same list, or the copy would be empty.
     */
    public void replaceItems(List<AlbumVideo> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    /**
     * Writes getPlayTimes() + 1 back through setPlayTimes as text and does not notify, so the
     * label changes only when the card is bound again or the caller updates it.
     */
    public void incrementPlayTimes(int pos){
        items.get(pos).setPlayTimes(String.valueOf(items.get(pos).getPlayTimes()+1));
    }
    public void setVideoPlayListener(OnVideoPlayListener listener) {
        this.videoPlayListener = listener;
    }

    public void setUserClickListener(ResultCallback listener){
        userClickListener=listener;
    }

    public void setCommentClickListener(ItemCallback listener){
        commentClickListener=listener;
    }


    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called for each bind. It reads the item at position and sets the holder's listeners again,
     * so a recycled card takes on this item's handlers. The avatar and comment handlers are the
     * exception: they are set only when their callbacks exist.
     */
    public void bindVideo(final GroundVideoViewHolder holder, final int position) {
        final AlbumVideo album = items.get(position);
        displayImageWithOptions(coverOptions, holder.previewImage, album.getVideo().getImageUrl());
        final UserInfo user = album.getUser();
        // With a user, the badge, avatar and name come from that user, and tapping the avatar
        // reports that user to userClickListener.
        if (user != null) {
            MiscUtils.updateExpiryVisibility(user, holder.vipIcon);
            displayImageWithOptions(avatarOptions, holder.userIcon, user.getAvatarUrl());
            holder.userNameText.setText(user.getNickName());
            if(userClickListener!=null){
                holder.userIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userClickListener.onResult(user);
                    }
                });
            }
        } else {
            // A rebound row drops the earlier user's badge, avatar, name and avatar tap.
            MiscUtils.updateExpiryVisibility(null, holder.vipIcon);
            displayImageWithOptions(avatarOptions, holder.userIcon, null);
            holder.userNameText.setText("");
            holder.userIcon.setOnClickListener(null);
        }
        MiscUtils.showSubtitle(holder.subtitleText, album.getVideo().getVideoSubtitles());
        // e.g. a play-time text of 12 renders as 播放：12次, and a comment count of 3 renders as
        // 评论（3）.
        holder.playTimesText.setText("播放："+album.getPlayTimeText()+"次");
        holder.commentText.setText("评论（"+album.getCommentCount()+"）");
        holder.titleText.setText(album.getForwardTitle());
        if(commentClickListener!=null){
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentClickListener.onResult(album);
                }
            });
        }

        // The video view is the play/pause toggle. Its handler first makes this card the tracked
        // one, then acts on the player's current state.
        holder.videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switching cards stops the old one and restores its spinner and play icon.
                // Tapping the same card again skips this step and only toggles its state.
                if (playingHolder == null) {
                    playingHolder = holder;
                } else {
                    if (!holder.equals(playingHolder)) {
                        playingHolder.videoView.stop();
                        playingHolder.loadingBar.setVisibility(View.GONE);
                        playingHolder.playIcon.setVisibility(View.VISIBLE);
                        playingHolder = holder;
                    }
                }
                TextureVideoView videoView = (TextureVideoView) v;

                // INIT or RELEASE starts loading this item's URL, shows the spinner and reports
                // the play to videoPlayListener. PAUSE resumes, PLAYING pauses and PREPARING
                // stops, and any other state is ignored.
                if (videoView.getState() == TextureVideoView.PlayState.INIT || videoView.getState() == TextureVideoView.PlayState.RELEASE) {
                    videoView.play(album.getVideo().getVideoUrl(), false);
                    if (videoPlayListener != null) {
                        videoPlayListener.onVideoPlay(album, position, holder);
                    }
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.playIcon.setVisibility(View.GONE);

                } else if (videoView.getState() == TextureVideoView.PlayState.PAUSE) {

                    videoView.start();
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.GONE);

                } else if (videoView.getState() == TextureVideoView.PlayState.PLAYING) {
                    videoView.pause();
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else if (videoView.getState() == TextureVideoView.PlayState.PREPARING) {
                    videoView.stop();
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        // An empty handler still makes the overlay clickable, so taps on it are consumed instead
        // of reaching views beneath it.
        holder.replayReportLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Restarts the same player with start() rather than play(), without passing the URL again,
        // and hides the overlay and cover.
        holder.replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                holder.videoView.start();
                holder.replayReportLayout.setVisibility(View.GONE);
                holder.previewImage.setVisibility(View.GONE);
            }
        });
        // The report button goes to itemClickListener with the item and its bind-time position.
        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(album, position);
                }

            }
        });

        holder.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, from the context given to the constructor and
                // this card's item.
                ShareDialog shareDialog = new ShareDialog(context, album);
                shareDialog.show();
            }
        });
        // Replaced on every bind. The non-empty callbacks below set this card's spinner, play
        // icon, cover, progress bar and overlay to match playback.
        holder.videoView.setOnStateChangeListener(new TextureVideoView.VideoStateListener() {

            @Override
            public void onVideoStopped() {

            }

            @Override
            public void onVideoReset(SurfaceTexture surface) {

                // Returns the card to its idle look: player stopped, cover and play icon showing,
                // progress empty, overlay hidden.
                holder.videoView.stop();
                holder.loadingBar.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.previewImage.setVisibility(View.VISIBLE);
                // A max of 1 with progress 0 draws an empty bar.
                holder.progressBar.setMax(1);
                holder.progressBar.setProgress(0);
                holder.replayReportLayout.setVisibility(View.GONE);
            }

            @Override
            public void onVideoRelease() {

            }

            @Override
            public void onPreparing() {

                holder.loadingBar.setVisibility(View.VISIBLE);
                holder.playIcon.setVisibility(View.GONE);

            }

            @Override
            public void onProgressChanged(int duration, int currentPos) {

                // The cover is hidden once progress arrives. e.g. a duration of 30000 with a
                // position of 15000 fills the bar halfway.
                holder.previewImage.setVisibility(View.GONE);
                holder.progressBar.setMax(duration);
                holder.progressBar.setProgress(currentPos);

            }

            @Override
            public void onVideoError() {

                // On error the play icon stays hidden and the replay/report overlay appears over
                // the cover, so the next action goes through replay or report.
                holder.progressBar.setMax(1);
                holder.progressBar.setProgress(0);
                holder.loadingBar.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
                holder.replayReportLayout.setVisibility(View.VISIBLE);
                holder.previewImage.setVisibility(View.VISIBLE);

            }

            @Override
            public void onVideoCompleted() {

                // Completion differs from an error only in showing the play icon instead of the
                // replay/report overlay.
                holder.progressBar.setMax(1);
                holder.progressBar.setProgress(0);
                holder.loadingBar.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
                holder.replayReportLayout.setVisibility(View.GONE);
                holder.previewImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPlaying() {
                // Playing and paused differ only in the play icon. The spinner is hidden in both.
                holder.loadingBar.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);
            }

            @Override
            public void onPaused() {
                holder.loadingBar.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.VISIBLE);
            }
        });

    }

    public GroundVideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // The card's video area is a square as wide as the screen, and its parent adds the
        // dimension ground_video_layout_height_diff_parent below it. e.g. on a 1080 px wide screen
        // with that dimension at 200 px, the video is 1080x1080 and the parent 1080x1280.
        int viewWidth = context.getResources().getDisplayMetrics().widthPixels;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.listview_ground_video, parent, false);
        GroundVideoViewHolder holder = new GroundVideoViewHolder(view);
        holder.videoLayout = (RelativeLayout) view.findViewById(R.id.rl_video_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewWidth);
        holder.videoLayout.setLayoutParams(params);

        holder.videoLayoutParent = (RelativeLayout) view.findViewById(R.id.rl_video_layout_parent);
        int parentLayoutHeight = context.getResources().getDimensionPixelSize(R.dimen.ground_video_layout_height_diff_parent);
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(viewWidth, (viewWidth + parentLayoutHeight));
        holder.videoLayoutParent.setLayoutParams(parentParams);


        // The holder fields are filled once per created view here, and bindVideo only reads them.
        holder.previewImage = (ImageView) view.findViewById(R.id.imv_video_preview);
        holder.playIcon = (ImageView) view.findViewById(R.id.imv_video_play);
        holder.userIcon = (ImageView) view.findViewById(R.id.imv_user_icon);
        holder.userNameText = (TextView) view.findViewById(R.id.tv_user_name);
        holder.playTimesText = (TextView) view.findViewById(R.id.tv_play_times);
        holder.commentLayout = view.findViewById(R.id.ll_comment_layout);
        holder.shareLayout = view.findViewById(R.id.ll_share_layout);
        holder.commentText = (TextView) view.findViewById(R.id.tv_comment);
        holder.videoView = (TextureVideoView) view.findViewById(R.id.video_texture_view);
        holder.loadingBar = (ProgressBar) view.findViewById(R.id.waitPlayPrograss);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_progressbar);
        holder.titleText = (TextView) view.findViewById(R.id.tv_video_name);
        holder.replayReportLayout = (RelativeLayout) view.findViewById(R.id.rl_replay_report);
        holder.replayButton = (ImageView) view.findViewById(R.id.imv_replay);
        holder.reportButton = (ImageView) view.findViewById(R.id.imv_report);
        holder.subtitleText = (SubtitleTextView) view.findViewById(R.id.textViewSubtitle);
        holder.vipIcon = (ImageView) view.findViewById(R.id.imgVip);
        return holder;

    }

    /**
     * A plain holder of fields. Only playTimesText is public, so code outside the package can
     * update the play count label on a held card.
     */
    public class GroundVideoViewHolder extends RecyclerView.ViewHolder {

        ImageView previewImage;
        ImageView userIcon;
        ImageView vipIcon;
        ImageView playIcon;
        TextView userNameText;
        public TextView playTimesText;
        TextView titleText;
        SubtitleTextView subtitleText;
        TextView commentText;
        View commentLayout;
        View shareLayout;
        RelativeLayout replayReportLayout;
        ImageView replayButton;
        ImageView reportButton;
        ProgressBar loadingBar;
        ProgressBar progressBar;
        TextureVideoView videoView;
        RelativeLayout videoLayout;
        RelativeLayout videoLayoutParent;

        public GroundVideoViewHolder(View itemView) {
            super(itemView);
        }

    }

}
