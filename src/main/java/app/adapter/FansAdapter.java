/*
 * Feeds a ListView of users, each row showing an avatar, the nickname with the user id, a
 * signature, an icon set by MiscUtils.updateExpiryVisibility and a follow button. Rows are
 * recycled through a holder stored in the view tag. On each bind the logged-in user is read from a
 * stored file so that the viewer's own row hides the follow button, while other rows show followed
 * or add-follow art. Taps on the follow button go to an optional listener with the position and
 * user id, and markFollowed sets one user's follow flag and redraws.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.util.ObjectFileStore;

import app.model2.UserInfo;

import java.util.List;

public class FansAdapter extends ImageLoadingAdapter {
    

    private OnFollowClickListener followListener;
    List<UserInfo> fans;


    public FansAdapter(Context context, List<UserInfo> fans) {
        super(context, R.drawable.default_user_icon, R.drawable.default_user_icon);
        // The list is used directly and must not be null, since getCount reads its size.
        this.fans = fans;
    }

    /**
     * Sets the follow flag to 1 on the user at pos, which must be in range, and redraws all rows.
     */
    public void markFollowed(int pos) {
        this.fans.get(pos).setFollowFlag(1);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fans.size();
    }

    @Override
    public Object getItem(int position) {
        return fans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnFollowClickListener(OnFollowClickListener listener) {
        this.followListener = listener;
    }

    public interface OnFollowClickListener {
        void onFollowClick(int pos, long userId, View view);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FansViewHolder holder;
        final UserInfo user = fans.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_fans_item, parent, false);
            holder = new FansViewHolder();
            // followButton and followStateView both look up imv_follow, so they hold the same
            // ImageView. Enabling or disabling it below also decides whether its click handler can
            // fire.
            holder.followButton = (ImageView) convertView.findViewById(R.id.imv_follow);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.imv_fans_head_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_fans_name);
            holder.signatureText = (TextView) convertView.findViewById(R.id.tv_fans_signture);
            holder.followStateView = (ImageView) convertView.findViewById(R.id.imv_follow);
            holder.vipIcon = (ImageView) convertView.findViewById(R.id.imgVip);
            convertView.setTag(holder);
        } else {
            holder = (FansViewHolder) convertView.getTag();
        }


        ImageView followButton = holder.followButton;

        // Set again on every bind so that a recycled row reports its current position and user.
        // The listener itself is checked when tapped.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (followListener != null) {
                    followListener.onFollowClick(position, user.getUserId(), v);
                }
            }
        });

        // e.g. nickname nick with id 42 shows as nick（42）.
        holder.nameText.setText(user.getNickName() + "（" + user.getUserId() + "）");
        holder.signatureText.setText(user.getDisplaySignature());
        displayImage(holder.avatarView, user.getAvatarUrl());

        // Read on every bind. When the read yields null, every row, the viewer's own included,
        // shows a follow button.
        UserInfo loginedUser = (UserInfo) ObjectFileStore.readObjectFromFile(
                context, "login_userInfo.dat");
        if (loginedUser != null && loginedUser.getUserId() == user.getUserId()) {
            holder.followStateView.setVisibility(View.GONE);
        } else {
            holder.followStateView.setVisibility(View.VISIBLE);
            if (user.isFollowed()) {
                holder.followStateView.setImageResource(R.drawable.followed);
                holder.followStateView.setEnabled(false);
            } else {
                holder.followStateView.setImageResource(R.drawable.add_follow);
                holder.followStateView.setEnabled(true);
            }
        }
        MiscUtils.updateExpiryVisibility(user, holder.vipIcon);
        return convertView;
    }

    class FansViewHolder {
        ImageView avatarView;
        ImageView vipIcon;
        TextView signatureText;
        ImageView followButton;
        TextView nameText;
        ImageView followStateView;
    }
}
