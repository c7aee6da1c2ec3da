/*
 * Lists friends for choosing. Each row shows avatar, name plus id, signature, a toggle for the
 * user's white flag and a button that opens the scene chooser for that friend. A tap on the toggle
 * only reports the friend's current state to the ChooseClickListener. The adapter never flips the
 * flag itself, and a new value reaches the row only through setChecked, which redraws.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MiscUtils;
import com.dravorio.dravorio.view.ChooseScenceActivity;

import app.model2.UserInfo;

import java.util.List;

public class FriendChooseAdapter extends ImageLoadingAdapter {

    List<UserInfo> items;
	private ChooseClickListener chooseListener;

    public FriendChooseAdapter(Context context, List<UserInfo> items) {
		super(context, R.drawable.default_user_icon, R.drawable.default_user_icon);
        this.items = items;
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

	/**
	 * Stores the choice as 1 or 0 in the user's white flag. The toggle's selected state is then
	 * taken from isWhite on the next bind.
	 */
	public void setChecked(int position, boolean isWhite) {
		items.get(position).setWhiteFlag(isWhite?1:0);
		notifyDataSetChanged();
	}

	public void setOnChooseListener(ChooseClickListener listener) {
		this.chooseListener = listener;
	}

    class FriendChooseViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView signatureView;
		Button chooseButton;
		ImageView authorityView;
		ImageView vipView;
    }

	public interface ChooseClickListener {
		/**
		 * checked carries the user's state before the tap, not a new value.
		 */
		public void onChoose(UserInfo user, int position, boolean checked);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FriendChooseViewHolder viewHolder;
        final UserInfo user = items.get(position);
        if (convertView == null) {
            // Shares its row layout with FriendListAdapter. This adapter never changes the
            // visibility of that layout's controls, so they keep the layout's defaults.
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_friend_item, parent, false);
            viewHolder = new FriendChooseViewHolder();
			viewHolder.vipView = (ImageView) convertView.findViewById(R.id.imgVip);
			viewHolder.authorityView = (ImageView) convertView.findViewById(R.id.imv_video_authority_ctrl);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.imv_friend_head_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_friend_name);
            viewHolder.signatureView = (TextView) convertView.findViewById(R.id.tv_friend_signture);
			viewHolder.chooseButton = (Button) convertView.findViewById(R.id.btn_scene_chart);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FriendChooseViewHolder) convertView.getTag();
        }

        displayImage(viewHolder.avatarView, user.getAvatarUrl());
        viewHolder.nameView.setText(user.getNickName() + "（" + user.getUserId() + "）");
        viewHolder.signatureView.setText(user.getDisplaySignature());
		// Selection is set in both branches because a recycled row may carry the previous user's
		// state.
		if (user.isWhite()) {
			viewHolder.authorityView.setSelected(true);
		} else {
			viewHolder.authorityView.setSelected(false);
		}
		viewHolder.authorityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chooseListener != null) {
					// isWhite is read when the tap happens, so it reflects any setChecked made
					// after binding.
					chooseListener.onChoose(user, position, user.isWhite());
				}
			}
		});

		viewHolder.chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// putExtra accepts the UserInfo only as a Serializable or Parcelable value. It is
				// stored under the key user.
				Intent intent = new Intent(context, ChooseScenceActivity.class);
				intent.putExtra("user", user);
				context.startActivity(intent);
			}
		});
		// Leaves the badge visibility to MiscUtils, given the user and the badge view.
		MiscUtils.updateExpiryVisibility(user, viewHolder.vipView);
		return convertView;
    }
}
