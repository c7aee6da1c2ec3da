/*
 * Shows contacts with a check mark and tracks which ones are chosen. The selection lives in two
 * structures keyed by row position: checkedStates holds each row's flag and selectedMap holds each
 * chosen user. initSelection fills both by matching user ids against a preselected list.
 * toggleSelection flips one row and keeps both in step, and getSelectedItems reads the map. Since
 * both are keyed by position, a new item list must come in through updateData so the keys are
 * rebuilt.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravorio.dravorio.R;

import app.model2.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectableContactAdapter extends BaseAdapter {

    private List<UserInfo> items;
	/**
	 * Maps a row position to its chosen user. Its size is the count that toggleSelection returns.
	 */
	private Map<Integer, UserInfo> selectedMap;
	/**
	 * A missing key reads as false, so a position never put counts as unchecked.
	 */
	private SparseBooleanArray checkedStates;
	private List<UserInfo> selectedItems;
	private Context context;

	public SelectableContactAdapter(List<UserInfo> items, List<UserInfo> selectedItems, Context context) {
        this.items = items;
		this.context = context;
		this.selectedMap = new HashMap<Integer, UserInfo>();
		// A null preselection becomes an empty list, so initSelection can loop over it.
		this.selectedItems = selectedItems != null?selectedItems:new ArrayList<UserInfo>();
		this.checkedStates = new SparseBooleanArray();
		initSelection();
    }

	public void updateData(List<UserInfo> items, List<UserInfo> selectedItems) {
		this.items = items;
		this.selectedItems = selectedItems != null?selectedItems:new ArrayList<UserInfo>();
		// Both structures are cleared first because initSelection only adds entries. Without the
		// clear, keys for positions of the old list would remain.
		checkedStates.clear();
		selectedMap.clear();
		initSelection();
		this.notifyDataSetChanged();
	}

	/**
	 * Compares every item with every preselected user. On a match the map stores the preselected
	 * object, not the item from the list, and a repeated id keeps the last match.
	 */
	private void initSelection() {
		UserInfo user;
		for (int i=0; i< items.size(); i++) {
			user = items.get(i);
			checkedStates.put(i, false);
			for (UserInfo selectedUser : selectedItems) {
				if (user.getUserId() == selectedUser.getUserId()) {
					checkedStates.put(i, true);
					selectedMap.put(i, selectedUser);
				}
			}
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

	/**
	 * Copies into a new list in HashMap iteration order, which need not follow row order.
	 */
	public List<UserInfo> getSelectedItems() {
		Collection<UserInfo> collection = selectedMap.values();
		List<UserInfo> selectedItemList = new ArrayList<UserInfo>();
		for (UserInfo item : collection) {
			selectedItemList.add(item);
		}
		return selectedItemList;
	}

	/**
	 * With rows 0 and 2 selected, toggling 2 removes its entry, flips its flag to false and
	 * returns 1. Toggling 1 next adds it and returns 2.
	 */
	public int toggleSelection(int position) {
		if (checkedStates.get(position)) {
			selectedMap.remove(position);
		} else {
			selectedMap.put(position, items.get(position));
		}
		checkedStates.put(position, !checkedStates.get(position));
		notifyDataSetChanged();
		return selectedMap.size();
	}

    class ContactViewHolder {
        TextView nameView;
        TextView idView;
		ImageView checkView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_contacts, null, false);
			viewHolder = new ContactViewHolder();
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_user_name);
			viewHolder.idView = (TextView) convertView.findViewById(R.id.tv_user_id);
			viewHolder.checkView = (ImageView) convertView.findViewById(R.id.imv_user_check);
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ContactViewHolder) convertView.getTag();
		}
		
		UserInfo user = items.get(position);
		viewHolder.nameView.setText(user.getNickName());
		viewHolder.idView.setText(String.valueOf(user.getUserId()));
		
		// Both branches are needed so a recycled row does not keep the previous row's check.
		if (checkedStates.get(position)) {
			viewHolder.checkView.setSelected(true);
		} else {
			viewHolder.checkView.setSelected(false);
		}
        return convertView;
    }
}
