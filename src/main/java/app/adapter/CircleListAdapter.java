/*
 * Binds a mixed feed of topic and video entries to a list. Each row inflates one layout that holds
 * both a topic block and a video block, and getView shows one and hides the other by the entry's
 * type. The entries list is held by reference and changed in place by addItems and setItems, each
 * of which redraws the list. Images load through the inherited displayImage with the options built
 * in the constructor. Taps go to listener fields inherited from BaseAlbumAdapter, which are
 * checked for null when the row is bound.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.ShareDialog;

import app.model2.AlbumVideo;
import app.model2.CircleData;
import app.model2.Topic;
import app.model2.UserInfo;

import java.util.List;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class CircleListAdapter extends BaseAlbumAdapter {

    /**
     * This is the caller's list, not a copy. addItems and setItems mutate it, so it must be a
     * mutable list, and the caller sees every change.
     */
    private List<CircleData> items;

    public CircleListAdapter(Context context, List<CircleData> items) {
        super(context);
        this.items = items;
        // Replaces the inherited image options. The load-failure drawable also serves as the
        // placeholder, and bitmaps are cached on disk only. They are decoded with integer
        // subsampling and held as RGB_565, and the zero-length fade shows loaded images at once.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.icon_picture_load_fail)
                .showImageOnFail(R.drawable.icon_picture_load_fail)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(0)).build();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay attached to an entry when items are
        // inserted or removed.
        return position;
    }

    /**
     * Appends to the held list and redraws. An empty argument leaves the contents unchanged but
     * still triggers a redraw.
     */
    public void addItems(List<CircleData> items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Clears before appending, so passing the adapter's own list would empty it first and leave
     * the adapter with no items.
     */
    public void setItems(List<CircleData> items) {
        this.items.clear();
        addItems(items);
    }

    /**
     * Caches the views of both blocks of one row, so a recycled row skips every findViewById
     * lookup.
     */
    class CircleViewHolder {
        View videoItemView;
        View topicItemView;
        ImageView videoPreview;
        ImageView playIcon;
        TextView videoTitle;
        TextView videoPublishTime;
        TextView videoPublisher;
        TextView videoComment;
        View commentLayout;
        View shareLayout;

        TextView topicTitle;
        TextView topicPublishTime;
        TextView topicPublisher;
        View topicPictureLayout;
        ImageView topicPicture;
        TextView topicComment;
        View topicCommentLayout;
        View topicInfoLayout;
        View ctrlLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CircleViewHolder viewHolder;
        final CircleData circleData = items.get(position);

        // A null convertView means there is no row to reuse. The new row is inflated with
        // attachToRoot false, so the list attaches it itself while the parent's layout params
        // still apply.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_circle_data, parent, false);
            viewHolder = new CircleViewHolder();
            viewHolder.videoItemView = convertView.findViewById(R.id.rl_video_item);
            viewHolder.topicItemView = convertView.findViewById(R.id.rl_topic_item);

            viewHolder.videoPreview = (ImageView) convertView.findViewById(R.id.imv_video_preview);
            viewHolder.playIcon = (ImageView) convertView.findViewById(R.id.imv_play);

            viewHolder.videoTitle = (TextView) convertView.findViewById(R.id.tv_video_title);
            viewHolder.videoPublishTime = (TextView) convertView.findViewById(R.id.tv_video_publish_time);
            viewHolder.videoPublisher = (TextView) convertView.findViewById(R.id.tv_video_publisher);
            viewHolder.videoComment = (TextView) convertView.findViewById(R.id.tv_video_comment);
            viewHolder.commentLayout = convertView.findViewById(R.id.ll_comment_layout);
            viewHolder.shareLayout = convertView.findViewById(R.id.ll_share_layout);

            viewHolder.topicTitle = (TextView) convertView.findViewById(R.id.tv_topic_title);
            viewHolder.topicPublishTime = (TextView) convertView.findViewById(R.id.tv_topic_publish_time);
            viewHolder.topicPublisher = (TextView) convertView.findViewById(R.id.tv_topic_publisher);
            viewHolder.topicComment = (TextView) convertView.findViewById(R.id.tv_topic_comment);
            viewHolder.topicPictureLayout = convertView.findViewById(R.id.rl_topic_picture);
            viewHolder.topicPicture = (ImageView) convertView.findViewById(R.id.imv_topic_picture);
            viewHolder.topicCommentLayout = convertView.findViewById(R.id.ll_topic_comment);
            viewHolder.topicInfoLayout = convertView.findViewById(R.id.rl_topic_info);
            viewHolder.ctrlLayout = convertView.findViewById(R.id.ll_ctrl_layout);
            // The holder is stored as the tag, and the else branch reads it back when the list
            // passes in a recycled row.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CircleViewHolder) convertView.getTag();
        }



        // The type constants come first in the equals calls, so a null type falls through without
        // an exception. A type matching neither constant leaves the row's views as they were last
        // bound.
        if (CircleData.TYPE_TOPIC.equals(circleData.getType())) {
            viewHolder.videoItemView.setVisibility(View.GONE);
            viewHolder.topicItemView.setVisibility(View.VISIBLE);
            final Topic topic = circleData.getTopic();
            viewHolder.topicTitle.setText(topic.getContent());
            viewHolder.topicPublishTime.setText(topic.getFormattedCreateTime());
            // Prefixes the creator's nickname with a label and a tab. The comment line wraps the
            // count in full-width parentheses, so a count of 5 ends in （5）.
            viewHolder.topicPublisher.setText("来自\t"+topic.getCreateUser().getNickName());
            viewHolder.topicComment.setText("评论（"+topic.getCommentTimes()+"）");
            // Only the first image URL is shown. A null or empty list hides the whole picture
            // area, so a recycled row does not keep an earlier picture.
            if (topic.getImageUrls() != null && topic.getImageUrls().size() > 0) {
                viewHolder.topicPictureLayout.setVisibility(View.VISIBLE);
                String url = topic.getImageUrls().get(0);
                displayImage(viewHolder.topicPicture, url);
            } else {
                viewHolder.topicPictureLayout.setVisibility(View.GONE);
            }

            // Listeners are set on every bind so that each anonymous class captures this row's
            // topic rather than the one the recycled view showed before.
            if (longClickListener != null) {
                viewHolder.topicPublisher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        longClickListener.onResult(topic.getCreateUser());
                    }
                });
            }

            // Four separate areas report the same topic through onSelect, so tapping the comment
            // area, the title, the info area or the controls all act alike.
            if (selectListener != null) {
                viewHolder.topicCommentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectListener.onSelect(topic);
                    }
                });

                viewHolder.topicTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectListener.onSelect(topic);
                    }
                });

                viewHolder.topicInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectListener.onSelect(topic);
                    }
                });

                viewHolder.ctrlLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectListener.onSelect(topic);
                    }
                });
            }
        } else if (CircleData.TYPE_VIDEO.equals(circleData.getType())) {
            viewHolder.videoItemView.setVisibility(View.VISIBLE);
            viewHolder.topicItemView.setVisibility(View.GONE);
            final AlbumVideo video = circleData.getVideo();
            // The preview comes from the nested video object, while the title, time and comment
            // count come from the AlbumVideo wrapper.
            displayImage(viewHolder.videoPreview, video.getVideo().getImageUrl());
            viewHolder.videoTitle.setText("主题："+video.getForwardTitle());
            viewHolder.videoPublishTime.setText(video.getForwardTime());
            // When the user the video came from is set, that user is named in place of the video's
            // own user.
            if (video.getFromUser() != null) {
                UserInfo user = video.getFromUser();
                viewHolder.videoPublisher.setText("来自\t"+user.getNickName());
            } else {
                UserInfo user = video.getUser();
                viewHolder.videoPublisher.setText("来自\t"+user.getNickName());
            }

            // The tap reports the nested video's creator, which comes from a different getter than
            // the name shown above.
            if (longClickListener != null) {
                viewHolder.videoPublisher.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        longClickListener.onResult(video.getVideo().getCreateUser());
                    }
                });
            }

            viewHolder.videoComment.setText("评论（"+video.getCommentCount()+"）");
            if (clickListener != null) {
                viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onResult(video);
                    }
                });
            }

            // Only the play icon triggers videoClickListener. Taps elsewhere on the preview get no
            // handler here.
            if (videoClickListener != null) {
                viewHolder.playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoClickListener.onVideoClick(video);
                    }
                });
            }

            // Sharing needs no outside listener. It is wired on every video row and opens a
            // ShareDialog for the bound video.
            viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ShareDialog(context, video).show();
                }
            });
        }

        return convertView;
    }
}
