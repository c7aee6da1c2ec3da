/*
 * Shows the chat conversations as a paged list, pageSize rows per request through
 * ServiceApi.listMessageGroups, all answered by loadMessagesCallback. Page 1 builds a new adapter
 * and replaces its contents, later pages append; resume, pull-to-refresh and the update broadcast
 * all restart at page 1, while stopping the scroll on the last row asks for the next page when
 * hasMore is set. page and hasMore are shared between the scroll listener and the callback, and a
 * failed later page rolls page back. The broadcast receiver is registered on the activity in
 * onCreate, after onAttach has set it, and unregistered in onDestroy.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.MessageListAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.PrivateMessage;
import app.model2.UserInfo;

import http.HttpCallback;
import exception.HttpException;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.MessageChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天记录的页面
 */
public class MessageListFragment extends Fragment {

	ListView messageListView;
	MessageListAdapter messageAdapter;
	MessageUpdateReceiver updateReceiver;
	SwipeRefreshLayout refreshLayout;
	Activity activity;
	/**
	 * The page to request, counted from 1.
	 */
	private int page = 1;
	private int pageSize = 20;
	int lastVisibleItem = 0;
	/**
	 * Set after each reply: true when it carried at least pageSize rows. Example with pageSize 20:
	 * 20 rows set it, 12 rows clear it, so a short page ends paging.
	 */
	boolean hasMore = false;

	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			page = 1;
			ServiceApi.listMessageGroups(activity, page, pageSize,
					loadMessagesCallback);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		updateReceiver = new MessageUpdateReceiver();
		registerUpdateReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine_message, container,
				false);

		messageListView = (ListView) view.findViewById(R.id.lv_message_list);
		messageListView.setOnItemClickListener(itemClickListener);
		messageListView.setOnScrollListener(scrollListener);
		messageListView.setOnItemLongClickListener(itemLongClickListener);
		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.srl_message_list_layout);
		refreshLayout.setOnRefreshListener(refreshListener);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground reloads from the first page, for example after leaving a
		// chat opened from this list.
		page = 1;
		lastVisibleItem = 0;
		ServiceApi.listMessageGroups(activity, page, pageSize,
				loadMessagesCallback);
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int newState) {
			// Load-more fires only when scrolling comes to rest with the last row visible.
			// Example: 21 rows give itemsLastIndex 20; firstVisibleItem 15 with 6 visible rows
			// gives lastVisibleItem 20, so the next page is requested.
			int itemsLastIndex = view.getAdapter().getCount() - 1;
			if (newState == SCROLL_STATE_IDLE && lastVisibleItem == itemsLastIndex) {
				if (hasMore) {
					// Cleared until the reply comes, so a second stop at the bottom asks for no page twice.
					hasMore = false;
					page++;
					Log.i("DravorioLog", "加载更多会话列表");
					ServiceApi.listMessageGroups(activity, page, pageSize,
							loadMessagesCallback);
				} else {
					hasMore = false;
					Log.i("DravorioLog", "没有更多绘画列表了");
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index of the bottom visible row, kept for onScrollStateChanged.
			lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

		}
	};

	HttpCallback loadMessagesCallback = new HttpCallback() {

		@Override
		public void onSuccess(String responseBody) {
			try {
				JSONObject object = new JSONObject(responseBody);
				JSONArray jsonArray = object.getJSONArray("data");
				List<PrivateMessage> messages = PrivateMessage
						.parseList(jsonArray);
				if (messages.size() >= pageSize) {
					hasMore = true;
				} else {
					hasMore = false;
				}
				// Page 1 swaps in a new adapter, dropping any rows loaded before; appending to
				// later pages needs the adapter from an earlier page-1 load.
				if (page == 1) {
					messageAdapter = new MessageListAdapter(activity,
							new ArrayList<PrivateMessage>());
					messageListView.setAdapter(messageAdapter);
					messageAdapter.replaceConversations(messages);
				} else {
					messageAdapter.appendConversations(messages);
				}
			} catch (JSONException e) {
				// A reply that is not an object with a data array gets the same rollback as a
				// failed request.
				Log.e("DravorioLog", "获取最近消息列表返回数据异常：" + responseBody);
				if (page > 1) {
					page--;
					hasMore = true;
				}
			}

		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception e) {
			if (page > 1) {
				// A failed load-more is asked for again at the next stop at the bottom.
				page--;
				hasMore = true;
			}
			if (errorNo == 401) {
				AutoLogin.autoLogin(activity);
			} else {
				UiUtils.showToast(activity, e.getMessage());
			}
		}

		@Override
		public void onFinish() {
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Marks the row read, opens the chat with the conversation and its user in
			// push_bundle, then passes that user's id, as a string, to removeUnreadId.
			messageAdapter.markConversationRead(position);
			PrivateMessage message = (PrivateMessage) messageAdapter.getItem(position);
			Intent intent = new Intent(activity, MessageChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("extra_message_chat", message);
			bundle.putSerializable("extra_userinfo", message.getChatUser());
			intent.putExtra("push_bundle", bundle);
			startActivity(intent);
			messageAdapter.removeUnreadId(String.valueOf(message.getChatUser().getUserId()));
		}
	};

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			if (activity != null) {
				// position is captured when the dialog opens, and the delete callback removes that
				// same index once the server confirms.
				final PrivateMessage message = (PrivateMessage) parent.getAdapter().getItem(position);
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setMessage("\n要删除此对话吗？\n")
						.setPositiveButton("删除",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										UserInfo chatUser = message.getChatUser();
										// A conversation without a chat user sends no request; the
										// dialog just closes.
										if (chatUser != null) {
											UiUtils.showProgressDialog(activity, "正在删除~");
											ServiceApi.deleteMsgWithUser(
													activity,
													String.valueOf(chatUser.getUserId()),
													new HttpCallback() {

														@Override
														public void onSuccess(String responseBody) {
															messageAdapter.removeConversation(position);
														}

														@Override
														public void onFailure(HttpException error, int errorNo, Exception e) {
															// The failure toast is followed, for 401, by
															// AutoLogin, and for other codes by a second toast
															// with the exception's message; onFinish hides the
															// progress dialog.
															UiUtils.showToast(activity, "删除失败");
															if (errorNo == 401) {
																AutoLogin.autoLogin(activity);
															} else {
																UiUtils.showToast(activity, e.getMessage());
															}
														}

														@Override
														public void onFinish() {
															UiUtils.dismissProgressDialog();
														}
													});
										}
									}})
					.setNegativeButton("不删除",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
			// A touch outside the dialog does not cancel it; the buttons close it.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
			// Returning true consumes the long press, so the row's click handler does not also
			// open the chat.
			return true;
		}
	};

	private void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dravorio.dravorio.view.fragments.mUpdateMessageBroadCast");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; each broadcast on
		// this action reloads the first page.
		activity.registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);// 注册消息更新广播接收器
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(updateReceiver);
	}

	class MessageUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from page 1, replacing the whole list rather than merging in the new
			// message.
			page = 1;
			ServiceApi.listMessageGroups(activity, page, pageSize,
					loadMessagesCallback);
		}
	}
}
