/*
 * Shows the users returned by a user search and lets the person search again, open a user's home
 * screen or follow a user from the list. The first query text and its JSON result arrive in the
 * launching intent. Later searches from the keyboard action or the search icon go through
 * ServiceApi.searchUser and searchCallback, which replace the adapter's list. A successful follow
 * removes that row and sets followChanged, which onBackPressed turns into result code 1003 and a
 * refresh broadcast.
 */
package com.dravorio.dravorio.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.UserListAdapter;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;

import exception.HttpException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserSearchActivity extends DravorioBaseActivity implements View.OnClickListener {

	private ListView resultList;

	ImageView searchButton;

	EditText searchInput;

	/**
	 * Set only by a successful follow and read when leaving the screen to choose the result code.
	 */
	boolean followChanged = false;

	/**
	 * Opens HisHomeActivity for the tapped row. The user id goes as a string inside a nested
	 * bundle stored under user_bundle, so the receiver must read that bundle first.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			UserInfo info = (UserInfo) parent.getAdapter().getItem(position);
			if (info != null) {
				Intent intent = new Intent();
				Bundle userBundle = new Bundle();
				userBundle.putString("extra_userinfo_id",
						String.valueOf(info.getUserId()));
				intent.putExtra("user_bundle", userBundle);
				intent.setClass(UserSearchActivity.this, HisHomeActivity.class);
				UserSearchActivity.this.startActivity(intent);

			}
		}
	};
	
	/**
	 * Created in onCreate from the result passed in the intent; later searches and follows change
	 * its list in place.
	 */
	UserListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);
		this.getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
		setSystemUiVisibility(findViewById(R.id.root_view));
		initViews();
		
		Intent intent = getIntent();
		// The caller supplies both the query text and its JSON result, so the first list appears
		// without a network call here.
		String searchText = intent.getStringExtra("user_search_text");
		searchInput.setText(searchText);
		String result = intent.getStringExtra("user_search_result");
		try {
			JSONArray array = new JSONArray(result);
			List<UserInfo> infos = UserInfo.parseList(array);
			adapter = new UserListAdapter(this, infos);
			adapter.setFollowListener(followListener);
			resultList.setAdapter(adapter);
		} catch (JSONException e) {
			// A result that does not parse as a JSON array is only logged, and no adapter is
			// attached to the list.
			Log.e("DravorioLog", "搜索信息异常："+result);
		}
	}

	private void initViews() {
		resultList = (ListView) findViewById(R.id.lv_user_result);
		resultList.setOnItemClickListener(itemClickListener);

		TextView backView = (TextView) findViewById(R.id.tv_back);
		searchButton = (ImageView) findViewById(R.id.imv_search);

		searchInput = (EditText) findViewById(R.id.input_search_text);
		searchInput.setOnEditorActionListener(editorActionListener);

		searchButton.setOnClickListener(this);
		backView.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// After at least one successful follow, result code 1003 lets the caller reload its friends
		// and a broadcast asks the mine fragment to refresh its user info. Otherwise result code
		// 1004 is returned to the caller.
		if (followChanged) {
			setResult(1003);
			Intent intent = new Intent();
			intent.putExtra("update_user_info",
					"update_user_without_head");
			intent.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
			sendBroadcast(intent);
		} else {
			setResult(1004);

		}
		finish();
	}

	/**
	 * For the keyboard's search action the soft keyboard is hidden first. The field's text is then
	 * sent to ServiceApi.searchUser, and returning true marks the action as handled.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			String content = v.getText().toString();
			ServiceApi.searchUser(UserSearchActivity.this, content,
					searchCallback);
			return true;
		}
	};

	/**
	 * Runs for the search icon. It hides the keyboard using the focused view's window token, then
	 * searches with the input text.
	 */
	private void performSearch() {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

		String content = searchInput.getText().toString();
		ServiceApi.searchUser(UserSearchActivity.this, content, searchCallback);

	}

	HttpCallback searchCallback = new HttpCallback() {

		@Override
		public void onFailure(HttpException error, int statusCode, Exception exception) {
			UiUtils.showToast(UserSearchActivity.this, "搜索失败："+exception.getMessage());
			// After the toast, a 401 status also hands over to AutoLogin.autoLogin.
			if (statusCode==401) {
				AutoLogin.autoLogin(UserSearchActivity.this);
			}
		}

		@Override
		public void onSuccess(String result) {
			try {
				JSONArray array = new JSONArray(result);
				// An empty array leaves the previous list on screen and only shows a toast
				// reporting zero users.
				if (array.length()==0) {
					UiUtils.showToast(UserSearchActivity.this, "共搜索到0个用户");
				} else {
					List<UserInfo> infos = UserInfo.parseList(array);
					adapter.setUsers(infos);
				}
			} catch (Exception e) {
			}

		}
	};
	
	/**
	 * Called by the adapter when a row's follow button is tapped; the progress dialog shown here
	 * is dismissed in onFinish.
	 */
	UserListAdapter.OnFollowClickListener followListener = new UserListAdapter.OnFollowClickListener() {

		@Override
		public void onFollow(long userId, final int position) {
			UiUtils.showProgressDialog(UserSearchActivity.this, "正在处理~");
			ServiceApi.addFollow(UserSearchActivity.this, userId, new HttpCallback() {

				@Override
				public void onSuccess(String result) {
					UiUtils.showToast(UserSearchActivity.this,"关注成功");
					// Removes the row at the position captured when the button was tapped, so the
					// followed user drops out of the results.
					adapter.removeUser(position);
					followChanged = true;
				}

				@Override
				public void onFinish() {
					UiUtils.dismissProgressDialog();
				}

				@Override
				public void onFailure(HttpException error, int statusCode,
						Exception exception) {
					// A null exception message is shown as an empty string rather than the word
					// null.
					UiUtils.showToast(UserSearchActivity.this, "关注失败:"+(exception.getMessage()==null?"":exception.getMessage()));
					if (statusCode==401) {
						AutoLogin.autoLogin(UserSearchActivity.this);
					}
				}

			});
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imv_search:
			performSearch();
			break;
		case R.id.tv_back:
			// The back text goes through onBackPressed so it sets the same result code and
			// broadcast as the hardware back key.
			UserSearchActivity.this.onBackPressed();
			break;
		default:
			break;
		}
	}

}
