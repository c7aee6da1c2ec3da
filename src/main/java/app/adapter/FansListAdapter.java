/*
 * Shows a user's fans with avatar, name plus id, bio, a follow icon and a marker for fans not yet
 * seen. The unseen fan ids are read from shared preferences once, in the constructor, and kept in
 * memory. removeNewFan drops an id from that set and writes the set back. Follow taps go to the
 * listener set through setOnFollowListener, and markFollowed sets a user's follow flag and
 * redraws.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;

import app.model2.UserInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FansListAdapter extends ImageLoadingAdapter {

    List<UserInfo> items;
	private FollowClickListener followListener;
	SharedPreferences prefs;
	/**
	 * Holds ids as decimal strings, matched against String.valueOf of each fan's numeric id.
	 */
	Set<String> newFanIds;

    public FansListAdapter(Context context, List<UserInfo> items) {
		super(context, R.drawable.default_user_icon, R.drawable.default_user_icon);
        this.items = items;
		prefs = context.getSharedPreferences("dravorio_local_data", Context.MODE_PRIVATE);
		newFanIds = prefs.getStringSet("new_fans_id_set", new HashSet<String>());
    }

	/**
	 * Changes the held user object in place, and the new flag shows on the next bind.
	 */
	public void markFollowed (int position) {
		UserInfo user = items.get(position);
		user.setFollowFlag(1);
		notifyDataSetChanged();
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
        return position;
    }

	public void setOnFollowListener(FollowClickListener listener) {
		this.followListener = listener;
	}

    class FansViewHolder {
        ImageView followButton;
        ImageView avatarView;
        TextView nameView;
        TextView signatureView;
        ImageView followIcon;
        ImageView newFlagView;
		ImageView vipView;
    }

	public interface FollowClickListener {
		public void onFollow(int position, long userId);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FansViewHolder viewHolder;
        final UserInfo fans = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_fans_item, parent, false);
            viewHolder = new FansViewHolder();
			// followButton and followIcon are looked up by the same id, so they are one view.
			// Disabling followIcon below therefore also stops its clicks.
			viewHolder.followButton = (ImageView) convertView.findViewById(R.id.imv_follow);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.imv_fans_head_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_fans_name);
            viewHolder.signatureView = (TextView) convertView.findViewById(R.id.tv_fans_signture);
            viewHolder.followIcon = (ImageView) convertView.findViewById(R.id.imv_follow);
            viewHolder.newFlagView = (ImageView) convertView.findViewById(R.id.imv_red_flag_new_fans);
			viewHolder.vipView = (ImageView) convertView.findViewById(R.id.imgVip);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FansViewHolder) convertView.getTag();
        }

		// The listener is read at tap time, so one registered after binding still gets the tap.
		// Position and fan are captured on each bind.
		viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (followListener != null) {
					followListener.onFollow(position, fans.getUserId());
				}
			}
		});

        // Joins name and id with full-width parentheses, so nickname Amy with id 42 shows as
        // Amy（42）.
        viewHolder.nameView.setText(fans.getNickName() + "（" + fans.getUserId() + "）");
        viewHolder.signatureView.setText(fans.getDisplayBio());

        displayImage(viewHolder.avatarView, fans.getAvatarUrl());

		// A followed fan gets the followed icon on a disabled view, so onFollow is not called for
		// that fan.
		if (fans.isFollowed()) {
			viewHolder.followIcon.setImageResource(R.drawable.followed);
			viewHolder.followIcon.setEnabled(false);
		} else {
			viewHolder.followIcon.setImageResource(R.drawable.add_follow);
			viewHolder.followIcon.setEnabled(true);
		}

		// Both branches are set because a recycled row may still show the previous fan's marker.
		if (newFanIds.contains(String.valueOf(fans.getUserId()))) {
			viewHolder.newFlagView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.newFlagView.setVisibility(View.GONE);
		}

		MiscUtils.updateExpiryVisibility(fans, viewHolder.vipView);
        return convertView;
    }

	/**
	 * The argument must be in the same decimal form as the stored ids, or nothing is removed.
	 * commit writes synchronously before the list redraws.
	 */
	public void removeNewFan(String userId) {
		newFanIds.remove(userId);
		SharedPreferences.Editor editor = prefs.edit();
		// Clear the stored set first so the modified set is written again
		editor.putStringSet("new_fans_id_set", null);
		editor.commit();
		editor.putStringSet("new_fans_id_set", newFanIds);
		editor.commit();
		notifyDataSetChanged();
	}
}
