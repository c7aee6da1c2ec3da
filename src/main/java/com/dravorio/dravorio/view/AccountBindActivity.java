/*
 * Shows which of mobile, QQ and Weibo are linked to the user saved in "login_userInfo.dat", and
 * runs the linking flows. For Weibo, a still-valid static access token goes straight to
 * ServiceApi.bindWeibo; otherwise SSO authorization starts, onActivityResult passes the result to
 * ssoHandler, and WeiboAuthHandler makes the bind request. For QQ, a Tencent login reports to
 * qqAuthListener, which calls ServiceApi.bindQq, and qqBindCallback handles the reply. A
 * successful bind stores the new id in userInfo, writes it back to the same file and swaps that
 * row's icon for its label. The SDK objects are static, so they outlive each activity instance.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model2.UserInfo;

import app.api.AutoLogin;
import app.api.ServiceApi;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioApplication;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.NetworkHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tencent.tauth.Tencent;

import exception.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBindActivity extends DravorioBaseActivity implements View.OnClickListener {

	DravorioApplication app;
	TextView backView;

	View mobileLayout, qqLayout, sinaLayout;
	ImageView mobileIcon, qqIcon, sinaIcon;
	TextView mobileLabel, qqLabel, sinaLabel;
	UserInfo userInfo;
	TextView mobileValueText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_bind);
		setSystemUiVisibility(findViewById(R.id.root_view));
		
		app = (DravorioApplication) getApplication();
		backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(this);
		// refreshBindState calls trim on the QQ, Weibo and mobile values, so this read must return
		// a user whose three fields are all non-null.
		userInfo = (UserInfo) ObjectFileStore.readObjectFromFile(this, "login_userInfo.dat");
		
		mobileIcon = (ImageView) findViewById(R.id.imv_bind_mobile);
		mobileIcon.setOnClickListener(this);
		mobileLabel = (TextView) findViewById(R.id.tv_bind_mobile);
		
		qqIcon = (ImageView) findViewById(R.id.imv_bind_qq);
		qqIcon.setOnClickListener(this);
		qqLabel = (TextView) findViewById(R.id.tv_bind_qq);
		
		sinaIcon = (ImageView) findViewById(R.id.imv_bind_sina_weibo);
		sinaIcon.setOnClickListener(this);
		sinaLabel = (TextView) findViewById(R.id.tv_bind_sina_weibo);
		
		mobileValueText = (TextView)findViewById(R.id.tv_bind_mobile_value);
		
		
		mobileLayout = findViewById(R.id.rl_bind_mobile);
		qqLayout = findViewById(R.id.rl_bind_qq);
		sinaLayout = findViewById(R.id.rl_bind_sina);
		
		refreshBindState();
	}
	
	
	/**
	 * Each row has two states: unbound (layout not selected, tappable icon shown) and bound
	 * (layout selected, label shown). A value of only whitespace counts as unbound.
	 */
	private void refreshBindState() {
		
		// qq
		if(userInfo.getQqId().trim().length() == 0) {
			qqLayout.setSelected(false);
			qqIcon.setVisibility(View.VISIBLE);
			qqLabel.setVisibility(View.GONE);
		} else {
			qqLayout.setSelected(true);
			qqIcon.setVisibility(View.GONE);
			qqLabel.setVisibility(View.VISIBLE);
		}
		
		// sina
		if(userInfo.getWeiboId().trim().length() == 0) {
			sinaLayout.setSelected(false);
			sinaIcon.setVisibility(View.VISIBLE);
			sinaLabel.setVisibility(View.GONE);
		} else {
			sinaLayout.setSelected(true);
			sinaIcon.setVisibility(View.GONE);
			sinaLabel.setVisibility(View.VISIBLE);
		}
		
				
		if(userInfo.getMobile().trim().length() == 0) {
			
			mobileIcon.setVisibility(View.VISIBLE);
			mobileLabel.setVisibility(View.GONE);
			mobileLayout.setSelected(false);
			
		} else {
			mobileLayout.setSelected(true);
			// The number is only written when bound; when unbound the text view keeps its layout
			// default.
			mobileValueText.setText(userInfo.getMobile());
			
			mobileIcon.setVisibility(View.GONE);
			mobileLabel.setVisibility(View.VISIBLE);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ssoHandler is set only once a Weibo authorization has started; the forwarded result lets
		// it finish and call WeiboAuthHandler.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * These static fields keep their values across instances of this activity, so a token that is
	 * still valid skips authorization on the next bind.
	 */
	public static AuthInfo authInfo;
	/**
	 * 微博认证信息
	 */
	public static Oauth2AccessToken accessToken;
	/**
	 * SSO 授权认证实例
	 */
	public static SsoHandler ssoHandler;
	
	/**
	 * Created lazily in bindQq and reused from then on.
	 */
	public static Tencent tencentApi;

	private HttpCallback weiboBindCallback = new HttpCallback() {

		@Override
		public void onFailure(HttpException error, int errorNo, Exception e) {
			UiUtils.dismissProgressDialog();
			// A 401 means the session has expired, so a fresh login is started instead of showing
			// an error.
			if(errorNo == 401) {
				AutoLogin.autoLogin(AccountBindActivity.this);
			} else {
				UiUtils.showToast(AccountBindActivity.this, "");
			}
		}


		@Override
		public void onSuccess(String json) {
			UiUtils.dismissProgressDialog();
			UiUtils.showToast(AccountBindActivity.this, "");
			
			// The uid comes from the static token that was set before bindWeibo was called.
			userInfo.setWeiboId(accessToken.getUid());
			ObjectFileStore.writeObjectToFile(AccountBindActivity.this, "login_userInfo.dat", userInfo);
			
			sinaIcon.setVisibility(View.GONE);
			sinaLabel.setVisibility(View.VISIBLE);
		}
	};

	IUiListener qqAuthListener = new IUiListener() {
		
		@Override
		public void onComplete(Object response) {
			// The QQ SDK returns its result as a JSONObject holding access_token, expires_in and
			// openid.
			JSONObject result = (JSONObject)response;
			try {
				// The dialog is opened before parsing and closed by qqBindCallback.
				UiUtils.showProgressDialog(AccountBindActivity.this, "");
				String token = result.getString("access_token");
				String expires = result.getString("expires_in");
				String id = result.getString("openid");
				// The open id is stored on tencentApi so that qqBindCallback can read it back when
				// the bind succeeds.
				tencentApi.setOpenId(id);
				tencentApi.setAccessToken(token, String.valueOf(expires));
				ServiceApi.bindQq(AccountBindActivity.this, "", id, token, qqBindCallback);
			} catch (JSONException e) {
				Log.e("DravorioLog", "");
			}
		}
		
		@Override
		public void onCancel() {
			UiUtils.showToast(AccountBindActivity.this, getString(R.string.cancle_authority));
			
		}
		
		@Override
		public void onError(UiError e) {
			UiUtils.showToast(AccountBindActivity.this, e == null ? "" : e.errorMessage + "");
			
		}
	};
	
	HttpCallback qqBindCallback = new HttpCallback() {
		
		@Override
		public void onSuccess(String json) {
			UiUtils.dismissProgressDialog();
			// Reads the open id set in qqAuthListener, not anything from the server reply.
			userInfo.setQqId(tencentApi.getOpenId());
			ObjectFileStore.writeObjectToFile(AccountBindActivity.this, "login_userInfo.dat", userInfo);
			
			qqIcon.setVisibility(View.GONE);
			qqLabel.setVisibility(View.VISIBLE);
			
			UiUtils.showToast(AccountBindActivity.this, "");
		}
		
		@Override
		public void onFailure(HttpException error, int errorNo, Exception e) {
			UiUtils.dismissProgressDialog();
			// As in the Weibo callback, a 401 starts a fresh login.
			if(errorNo == 401) {
				AutoLogin.autoLogin(AccountBindActivity.this);
			} else {
				UiUtils.showToast(AccountBindActivity.this, "");
			}
		}
	};

	private void bindWeibo() {
		// The network check comes first, so no SDK object is created while offline.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
			return;
		}

		// Reusing a valid token skips SSO entirely; the progress dialog is shown once the request
		// has been queued.
		if (accessToken != null && accessToken.isSessionValid()) {
			ServiceApi.bindWeibo(this, accessToken.getToken(), weiboBindCallback);
			UiUtils.showProgressDialog(this, "");
		} else {
			// The app key, redirect address and permission scope passed here set up the SSO
			// request.
			authInfo = new AuthInfo(this, "",
					"https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write," +
						"friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
						"follow_app_official_microblog,invitation_write");
			ssoHandler = new SsoHandler(this, authInfo);
			// This empty token is replaced in WeiboAuthHandler.onComplete by parseAccessToken.
			accessToken = new Oauth2AccessToken();
			ssoHandler
					.authorize(new WeiboAuthHandler());
		}
	}
	
	private void bindQq() {
		
		if (!NetworkHelper.isNetworkAvailable(this)) {
			UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
			return;
		}
		
		// The Tencent instance is created once and then shared through the static field; both
		// branches start the same "all"-scope login.
		if(tencentApi == null) {
			tencentApi = Tencent.createInstance("", this);
			tencentApi.login(this, "all", qqAuthListener);
		} else {
			tencentApi.login(this, "all", qqAuthListener);
		}
	}

	class WeiboAuthHandler implements WeiboAuthListener {

		@Override
		public void onCancel() {
			Toast.makeText(AccountBindActivity.this, getString(R.string.cancle_authority), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onComplete(Bundle values) {
			// The result bundle replaces the static token, so a later bindWeibo can reuse it.
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			if (accessToken.isSessionValid()) {
				ServiceApi.bindWeibo(AccountBindActivity.this,
						accessToken.getToken(), weiboBindCallback);
				UiUtils.showProgressDialog(AccountBindActivity.this, "");
			} else {
				// An invalid session may still carry an authorization code, which is added to the
				// failure toast.
				String code = values.getString("code");
				String message = getString(R.string.login_failure);
				if(!TextUtils.isEmpty(code)) {
					message += ("\nObtained the code: "+code);
				}
				UiUtils.showToast(AccountBindActivity.this, message);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			UiUtils.showToast(AccountBindActivity.this, e.getMessage() + "");
		}
		
	}


	@Override
	public void onClick(View v) {
		
		// Only the back view and the three icons register this listener; the icons are hidden once
		// bound, so a bound service cannot be tapped again.
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			
			case R.id.imv_bind_sina_weibo:
				bindWeibo();
				break;
			
			case R.id.imv_bind_qq:
				bindQq();
				break;
				
			case R.id.imv_bind_mobile:
				startActivity(new Intent(AccountBindActivity.this, MobileBindActivity.class));
				break;
			
			default:
				break;
		}
	}
}
