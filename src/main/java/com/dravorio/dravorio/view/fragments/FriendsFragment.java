/*
 * Lists friends, lets the user search for other users, and toggles through ServiceApi.setWhite
 * whether a friend may see private videos. Every friend load goes through ServiceApi.getFriends
 * with loadFriendsCallback, which builds a fresh FriendChooseAdapter, wires its choose listener
 * and posts a FriendsUpdateEvent that this same fragment receives to maybe show a guide step.
 * Loads start when the view is first created, on pull-to-refresh, and when the host's handler gets
 * message 1001. The activity field set in onAttach is used by all callbacks, and the host must be
 * a HomeActivity because onAttach casts it to install the handler.
 */
package com.dravorio.dravorio.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.FriendChooseAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.UserInfo;
import app.model3.FriendsUpdateEvent;

import http.HttpCallback;
import exception.HttpException;

import com.dravorio.dravorio.BaseFragment;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.GuideQueue;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.view.HisHomeActivity;
import com.dravorio.dravorio.view.HomeActivity;
import com.dravorio.dravorio.view.UserSearchActivity;

import android.util.Pair;

import java.util.List;

import org.json.JSONArray;
import de.greenrobot.event.EventBus;

public class FriendsFragment extends BaseFragment {

    ListView friendsListView;
    FriendChooseAdapter friendsAdapter;
    EditText searchInput;
    SwipeRefreshLayout refreshLayout;
	Activity activity;

    /**
     * Handed to the host activity in onAttach; a message whose what is 1001 refetches the friend
     * list, and any other code is ignored.
     */
    private Handler handler = new	Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    ServiceApi.getFriends(activity, loadFriendsCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pull-to-refresh refetches the whole list; loadFriendsCallback.onFinish stops the spinner
     * again.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ServiceApi.getFriends(activity, loadFriendsCallback);
            }
	};

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard is hidden only for the search action, while the search request below is
            // sent for every editor action this listener receives, using the current text.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //隐藏键盘
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token comes from activity.getCurrentFocus(), so some view in the
                // activity must hold focus at this point.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            String keyword = v.getText().toString();
            ServiceApi.searchUser(activity,keyword, searchCallback);
            return true;
        }
    };

    HttpCallback searchCallback = new HttpCallback() {
        @Override
        public void onSuccess(String responseBody) {
            // An empty body or an empty JSON array counts as no match and only shows a
            // zero-results toast; any other body is passed to UserSearchActivity unparsed,
            // together with the typed text.
            if (responseBody.length() == 0 || responseBody.equals("[]")) {
                UiUtils.showToast(activity,"共搜索到0个用户");
            } else {
                Intent intent = new Intent();
                intent.putExtra("user_search_result", responseBody);
                intent.putExtra("user_search_text", searchInput.getText().toString());
                intent.setClass(activity, UserSearchActivity.class);
                // Started from the activity rather than the fragment, so the result for request
                // 1002 arrives in the activity's onActivityResult.
                activity.startActivityForResult(intent, 1002);
            }
        }

        @Override
        public void onFailure(HttpException error, int errorNo, Exception e) {
            UiUtils.showToast(activity,"搜索失败");
            // A 401 reply triggers AutoLogin after the failure toast; other codes show only the
            // toast.
            if (errorNo == 401){
                AutoLogin.autoLogin(activity);
            }
        }
    };

	HttpCallback loadFriendsCallback = new HttpCallback() {
        @Override
        public void onSuccess(String responseBody) {
            try {
                // The reply must be a bare JSON array of users; any exception while parsing or
                // binding is swallowed, so the list shown before stays as it was, with no message.
                JSONArray jsonArray = new JSONArray(responseBody);
                List<UserInfo> users = UserInfo.parseList(jsonArray);
                // A new adapter replaces the old one on each successful load, so the choose
                // listener has to be set on it again here.
                friendsAdapter = new FriendChooseAdapter(activity,users);
                friendsAdapter.setOnChooseListener(friendActionListener);
                friendsListView.setAdapter(friendsAdapter);
                // This fragment is itself registered on the default bus, so the event comes back
                // to onEventMainThread once the new adapter is in place.
                EventBus.getDefault().post(new FriendsUpdateEvent());
            } catch (Exception e) {}
        }

        @Override
        public void onFailure(HttpException error, int errorNo, Exception e) {
            UiUtils.showToast(activity,"好友列表获获取失败：");
            if (errorNo == 401){
                AutoLogin.autoLogin(activity);
            }
        }

        @Override
        public void onFinish() {
            // Only clears the pull-to-refresh spinner; loads started by the view or by the handler
            // never show it.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens HisHomeActivity for the tapped friend; the id travels as a string inside a
            // nested bundle under user_bundle, not as a top-level extra.
            UserInfo userInfo = (UserInfo) friendsAdapter.getItem(position);
            if (userInfo != null) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("extra_userinfo_id", String.valueOf(userInfo.getUserId()));
                intent.putExtra("user_bundle", bundle);
                intent.setClass(activity, HisHomeActivity.class);
                startActivity(intent);
            }
        }
    };

    FriendChooseAdapter.ChooseClickListener friendActionListener = new FriendChooseAdapter.ChooseClickListener() {
		@Override
		public void onChoose(final UserInfo userInfo, final int position, final boolean checked) {
			// checked is sent to setWhite as given; only after the server accepts does the row at
			// position get the opposite of checked, with a toast for the new state. Example:
			// checked true shows the no-access toast and the row is set unchecked.
			ServiceApi.setWhite(activity, checked, userInfo.getUserId(), new HttpCallback() {
				@Override
				public void onSuccess(String responseBody) {
					if (checked) {
						UiUtils.showToast(activity, "对方已无权限看到您的私密视频啦~");
					} else {
						UiUtils.showToast(activity, "对方可看到您的私密视频哟~");
					}
                    friendsAdapter.setChecked(position, !checked);
				}
				
				@Override
				public void onFailure(HttpException error, int errorNo, Exception e) {
					// A 401 reply triggers AutoLogin with no toast; other failures show the
					// exception's message.
					if (errorNo == 401){
                        AutoLogin.autoLogin(activity);
                    } else {
                        UiUtils.showToast(activity, e.getMessage());
                    }
				}
			});
		}
	};

    /**
     * Whether the search bar at rl_head_layout is shown; the constructor stores it in the
     * arguments and onCreate reads it back, so a fragment the system rebuilds keeps the setting.
     */
    boolean showSearchHeader = false;

    /** The system makes a saved tab again through this one; the header flag comes from the arguments. */
    public FriendsFragment() {
        this(false);
    }

    public FriendsFragment(boolean showSearchHeader) {
        super();
        this.showSearchHeader = showSearchHeader;
        Bundle args = new Bundle();
        args.putBoolean("show_search_header", showSearchHeader);
        setArguments(args);
    }

    @Override
    public int getPageType() {
        return 4;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        ((HomeActivity)activity).setResultHandler(handler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag back from the arguments, which both constructors fill. The bus
        // registration here is undone in onDestroy, so events arrive for the fragment's whole
        // lifetime, even while it has no view.
        showSearchHeader = getArguments().getBoolean("show_search_header");

        EventBus.getDefault().register(this);
    }

    @Override
	public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mine_friends,
				container, false);

		friendsListView = (ListView) view.findViewById(R.id.lv_friends_list);
        view.findViewById(R.id.rl_head_layout).setVisibility(showSearchHeader ? View.VISIBLE : View.GONE);
        friendsListView.setOnItemClickListener(itemClickListener);
        searchInput = (EditText) view.findViewById(R.id.input_search_content);
        searchInput.setOnEditorActionListener(editorActionListener);

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_friends_list_layout);
		refreshLayout.setOnRefreshListener(refreshListener);

		// The fragment outlives its view, so when a view is rebuilt with an adapter already
		// loaded, that adapter is reattached instead of fetching again.
		if (friendsAdapter == null) {
			ServiceApi.getFriends(activity, loadFriendsCallback);
		} else {
			friendsListView.setAdapter(friendsAdapter);
			friendsAdapter.setOnChooseListener(friendActionListener);
		}

		return view;
	}


    public void onEventMainThread(FriendsUpdateEvent event) {
        // Shows the guide step only when at least one friend was loaded; an empty list shows
        // nothing.
        if (friendsAdapter != null && friendsAdapter.getCount() > 0) {
            new GuideQueue(getActivity()).addStep(new Pair<String, Integer>("guide_6", R.drawable.guide_6)).start();
        }
    }

}
