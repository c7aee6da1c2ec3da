/*
 * Lists friends with avatar, name plus id, signature and a cancel control. A cancel tap is
 * reported to a CancelClickListener with the tapped view, the user id and the row position. The
 * row reuses the friend layout, and every bind hides the scene button and authority control that
 * this list does not use. removeItem takes a row out of the held list and redraws.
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

import app.model2.UserInfo;

import java.util.List;

public class FriendListAdapter extends ImageLoadingAdapter {
	/**
	 * Passes the tapped view along with the id and position, so the caller can act on the view
	 * itself.
	 */
	public interface CancelClickListener {
		void onCancel(View v, long userId, int position);
	}

    /**
     * Shared with the caller, not copied; removeItem deletes from it in place.
     */
    List<UserInfo> items;
	private CancelClickListener cancelListener;

    public FriendListAdapter(Context context, List<UserInfo> items) {
		super(context, R.drawable.default_user_icon, R.drawable.default_user_icon);
        this.items = items;
    }

	/**
	 * Ignores a null or empty list and the position -1. Any other position must be in range, or
	 * List.remove throws. With three items, removeItem(1) drops the middle one, and the former
	 * third row becomes position 1.
	 */
	public void removeItem(int position) {
		if (items == null || items.size() <= 0 || position == -1) {
			return;
		} else {
			items.remove(position);
		    notifyDataSetChanged();
		}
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

	public void setOnCancelListener(CancelClickListener listener) {
		this.cancelListener = listener;
	}

    class FriendViewHolder {
		ImageView authorityCtrlView;
        ImageView cancelView;
        ImageView avatarView;
        TextView nameView;
        TextView signatureView;
        TextView sceneButton;
		ImageView vipView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FriendViewHolder viewHolder;
        final UserInfo friend = items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_friend_item, parent, false);
            viewHolder = new FriendViewHolder();
			viewHolder.authorityCtrlView = (ImageView) convertView.findViewById(R.id.imv_video_authority_ctrl);
            viewHolder.cancelView = (ImageView) convertView.findViewById(R.id.imv_cancle_follow);
            viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.imv_friend_head_icon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_friend_name);
            viewHolder.signatureView = (TextView) convertView.findViewById(R.id.tv_friend_signture);
            viewHolder.sceneButton = (TextView) convertView.findViewById(R.id.btn_scene_chart);
			viewHolder.vipView = (ImageView) convertView.findViewById(R.id.imgVip);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FriendViewHolder) convertView.getTag();
        }

		// These visibilities are set on every bind because the shared layout holds controls this
		// list does not show.
		viewHolder.sceneButton.setVisibility(View.GONE);
		viewHolder.authorityCtrlView.setVisibility(View.GONE);
        viewHolder.cancelView.setVisibility(View.VISIBLE);

        // The position is captured at bind time. The redraw after removeItem rebinds every row, so
        // later taps carry the updated positions.
        viewHolder.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
					cancelListener.onCancel(v, friend.getUserId(), position);
				}
            }
        });

        viewHolder.nameView.setText(friend.getNickName() + "（" + friend.getUserId() + "）");
        viewHolder.signatureView.setText(friend.getDisplaySignature());

        displayImage(viewHolder.avatarView, friend.getAvatarUrl());
		// Leaves the badge visibility to MiscUtils, given the friend and the badge view.
		MiscUtils.updateExpiryVisibility(friend, viewHolder.vipView);
		return convertView;
    }
}
