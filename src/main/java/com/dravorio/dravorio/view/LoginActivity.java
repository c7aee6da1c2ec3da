/*
 * Runs the login screen, where a user signs in with a mobile number and password or through QQ or
 * Sina Weibo authorization whose token is then sent to the app's server. Each button click shows
 * the shared progress dialog before starting its path. On success, every server path ends in
 * userInfoCallback, which stores the parsed UserInfo in a file, records the remember-password
 * choice and opens HomeActivity. A failed server call dismisses the dialog; a 401 is handed to
 * AutoLogin and any other code goes to handleRequestFailure. Weibo's SSO result returns through
 * onActivityResult, so its handler is kept in a field.
 */
package com.dravorio.dravorio.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.UserInfo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.LoginCache;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.UiUtils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.NetworkHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import exception.HttpException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆页
 * 
 */
public class LoginActivity extends DravorioBaseActivity implements View.OnClickListener {
	View qqLoginButton;
	View sinaWeiboLoginButton;
	Button mobileLoginButton;
	TextView registerButton;
	TextView forgotPasswordButton;
	EditText mobileInput;
	EditText passwordInput;
	/**
	 * Shared by all login paths: onClick shows it, and the failure, cancel and user-info branches
	 * dismiss it.
	 */
	ProgressDialog progressDialog;
	CheckBox rememberPasswordCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setSystemUiVisibility(findViewById(R.id.root_view));
		initViews();
		// 处理传入的网络状态
		String networkType = getIntent().getStringExtra("extra_network_state");
		// A missing extra, or any value other than the unconnected marker, shows no toast.
		if (networkType != null) {
			if ("extra_network_unconnect".equals(networkType)) {
				UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
			}
		}
	}

	// /////////////////////////////////////////////////////////////////
	// 页面控件操作
	// /////////////////////////////////////////////////////////////////
	// 初始化按钮
	private void initViews() {
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		qqLoginButton = findViewById(R.id.btn_login_qq);
		sinaWeiboLoginButton = findViewById(R.id.btn_login_sina_weibo);
		mobileLoginButton = (Button) findViewById(R.id.btn_mobile_login);
		registerButton = (TextView) findViewById(R.id.btn_register);
		forgotPasswordButton = (TextView) findViewById(R.id.btn_forgot_password);
		rememberPasswordCheckBox = (CheckBox) findViewById(R.id.cb_remember_password);
		qqLoginButton.setOnClickListener(this);
		sinaWeiboLoginButton.setOnClickListener(this);
		mobileLoginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		forgotPasswordButton.setOnClickListener(this);

		mobileInput = (EditText) findViewById(R.id.input_mobile);
		passwordInput = (EditText) findViewById(R.id.input_password);
		mobileInput.setOnFocusChangeListener(UiUtils.focusHintListener);
		passwordInput.setOnFocusChangeListener(UiUtils.focusHintListener);
		// 判断选择记住密码按钮
		if (LoginCache.isRememberPassword(this) == true) {
			SharedPreferences sp = getLoginCache();
			String tempMobile = sp.getString("mobile_number", "");
			String tempPassword = sp.getString("mobile_password", "");
			mobileInput.setText(tempMobile);
			passwordInput.setText(tempPassword);
		}
	}

	/**
	 * QQ的token登录
	 */
	private void loginWithQq() {
		// Network is checked before authorization, and the dialog opened by onClick is closed here
		// because no callback will run.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			UiUtils.showToast(LoginActivity.this, "当前无网络可用，请检查网络连接");
			dismissProgress();
		} else {
			// The Tencent instance is created on the first click and reused afterwards; both
			// branches start the same login with the same listener.
			if (qqTencent == null) {
				qqTencent = Tencent.createInstance("", this);
				qqTencent.login(this, "all", qqLoginListener);
			} else {
				qqTencent.login(this, "all", qqLoginListener);
			}
		}
	}

	/**
	 * QQ登录的Token登录listener
	 */
	IUiListener qqLoginListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// The token is saved first and then reloaded into qqTencent, because loginWithQqToken
			// reads its uid and token from the login preferences right after.
			LoginCache.saveQqToken(LoginActivity.this, (JSONObject) response);
			qqTencent = LoginCache.getQqToken(LoginActivity.this);
			// 执行token登录
			loginWithQqToken();
		}

		@Override
		public void onCancel() {
			dismissProgress();
			UiUtils.showToast(LoginActivity.this, getString(R.string.cancle_authority));
		}

		@Override
		public void onError(UiError error) {
			dismissProgress();
			UiUtils.showAlertDialog(LoginActivity.this, "", "");
		}
	};

	/**
	 * QQ登录的token登录
	 */
	private void loginWithQqToken() {
		// Called only from the QQ listener once the token is saved; the uid and token read here
		// are exchanged with the server through tokenLoginCallback.
		SharedPreferences sp = getLoginCache();
		String uid = sp.getString("uid", "");
		String token = sp.getString("access_token", "");
		ServiceApi.qqLogin(this, "", uid, token, tokenLoginCallback);
	}

	/**
	 * 网络请求失败处理
	 * 
	 * @param statusCode
	 * @param message
	 */
	private void handleRequestFailure(int statusCode, String message) {
		// 清除登录信息
		clearLoginSession();

		// For 400, the server message is shown with quotes removed, e.g. "\"Wrong password\""
		// becomes Wrong password; a null message becomes blank. Every other code gets the
		// no-network alert.
		if (statusCode == 400) {
			message = message == null ? "" : message;
			message = message.replace("\"", "");
			UiUtils.showAlertDialog(LoginActivity.this, message, "");
		} else {
			UiUtils.showAlertDialog(LoginActivity.this, "当前无网络可用，请检查网络连接", "");
		}
	}

	// /////////////////////////////////////////////////////////////////
	// 点击登录或者注册按钮操作后的监听函数，根据id来配置动作的执行
	// /////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// The keyboard is hidden for both inputs before any button's action runs.
		closeInputMethod(mobileInput);
		closeInputMethod(passwordInput);
		switch (v.getId()) {
		// Register finishes this screen, while forgot password leaves it on the back stack so the
		// user returns here.
		case R.id.btn_register:
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_forgot_password:
			intent = new Intent();
			intent.setClass(this, ForgetPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_mobile_login:
			// The dialog is shown before each login path, so every early exit inside those paths
			// must dismiss it.
			showProgress();
			loginWithMobile();
			break;
		case R.id.btn_login_qq:
			showProgress();
			loginWithQq();
			break;
		case R.id.btn_login_sina_weibo:
			showProgress();
			loginWithWeibo();
			break;
		default:
			break;
		}
	}

	/**
	 * QQ或sina微博授权后使用token登录的回调函数
	 * 
	 */
	private HttpCallback tokenLoginCallback = new HttpCallback() {
		// Shared by the QQ and Weibo paths; the response body is ignored and the user info is
		// fetched next, which finishes the login.
		@Override
		public void onSuccess(String t) {
			// 请求成功，获取用户信息，并存储
			ServiceApi.getUserInfo(LoginActivity.this, userInfoCallback);
		}

		@Override
		public void onFailure(HttpException e, int errorNo, Exception exception) {
			dismissProgress();
			// A 401 goes to AutoLogin without an alert and without clearing the session here.
			if (errorNo == 401) {
				AutoLogin.autoLogin(LoginActivity.this);
			} else {
				handleRequestFailure(errorNo, exception.getMessage());
			}
		}
	};

	// ////////////////////////////////////////////////////////////
	// 登录手机号登录
	// ////////////////////////////////////////////////////////////
	private void loginWithMobile() {
		String mobile = mobileInput.getText().toString();
		String password = passwordInput.getText().toString();
		// Trimming makes whitespace-only input count as empty, but the untrimmed text is what gets
		// sent.
		if (mobile == null || mobile.trim().length() == 0) {
			UiUtils.showAlertDialog(LoginActivity.this, getString(R.string.mobile_not_input), "");
			dismissProgress();
		} else if (password == null || password.trim().length() == 0) {
			UiUtils.showAlertDialog(LoginActivity.this, getString(R.string.password_not_input), "");
			dismissProgress();
		} else {
			ServiceApi.login(LoginActivity.this, mobile, password, mobileLoginCallback);
		}
	}

	/**
	 * 手机号登录的回调
	 */
	HttpCallback mobileLoginCallback = new HttpCallback() {
		@Override
		public void onFailure(HttpException e, int errorNo, Exception exception) {
			dismissProgress();
			if (errorNo == 401) {
				AutoLogin.autoLogin(LoginActivity.this);
			} else {
				handleRequestFailure(errorNo, exception.getMessage());
			}
		}

		@Override
		public void onSuccess(String t) {
			// 请求成功，获取用户信息，并存储
			String tempMobile = mobileInput.getText().toString();
			String tempPassword = passwordInput.getText().toString();
			// The password is cached only when the checkbox is ticked; otherwise an empty one is
			// saved, so the next prefill shows no password.
			LoginCache.saveMobileLogin(LoginActivity.this, tempMobile,
					rememberPasswordCheckBox.isChecked() ? tempPassword : "");
			ServiceApi.getUserInfo(LoginActivity.this, userInfoCallback);
		}
	};

	/**
	 * QQSina微博或者mobile登录后获取用户信息的回调
	 */
	HttpCallback userInfoCallback = new HttpCallback() {
		@Override
		public void onFailure(HttpException e, int errorNo, Exception exception) {
			dismissProgress();
			if (errorNo == 401) {
				AutoLogin.autoLogin(LoginActivity.this);
			} else {
				handleRequestFailure(errorNo, exception.getMessage());
			}
		}

		@Override
		public void onSuccess(String t) {
			// The dialog is dismissed before parsing, so it closes even when the JSON turns out to
			// be invalid.
			dismissProgress();
			// 正确得获取了用户信息
			UserInfo user = new UserInfo();
			try {
				// If the JSON fails to parse, nothing is written, the remember flag is unchanged
				// and the user stays on this screen with a toast.
				user.fillFromJson(new JSONObject(t));
				ObjectFileStore.writeObjectToFile(LoginActivity.this, "login_userInfo.dat", user);
				// 保存重新登录信息
				LoginCache.setRememberPassword(LoginActivity.this, rememberPasswordCheckBox.isChecked());
				Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
				startActivity(intent);
				// Finishing here keeps Back on the home screen from returning to login.
				LoginActivity.this.finish();
			} catch (JSONException e) {
				UiUtils.showToast(LoginActivity.this, "用户信息解析失败");
			}
		}
	};

	// ////////////////////////////////////////////////////////
	// sina weibo 登录
	// ////////////////////////////////////////////////////////
	private void loginWithWeibo() {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			UiUtils.showToast(LoginActivity.this, "当前无网络可用，请检查网络连接");
			dismissProgress();
		} else {
			// Authorization starts only without a valid token; with a valid one, this method does
			// nothing further.
			if (weiboToken == null || !weiboToken.isSessionValid()) {
				weiboAuthInfo = new AuthInfo(this, "", "https://api.weibo.com/oauth2/default.html",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				// The handler is kept in a field because onActivityResult must forward the SSO
				// result to it.
				weiboSsoHandler = new SsoHandler(this, weiboAuthInfo);
				// The cached token is loaded before authorizing and is replaced by the parsed
				// result in onComplete.
				weiboToken = LoginCache.getSinaToken(this);
				weiboSsoHandler.authorize(new WeiboLoginListener());
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// sina weibo登录的listener的回调
	// ////////////////////////////////////////////////////////////////////////////////
	class WeiboLoginListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			weiboToken = Oauth2AccessToken.parseAccessToken(values);
			// A valid token is cached and then sent to the server; an invalid one ends the flow
			// with a toast that adds any returned code, e.g. a code of abc appends "Obtained the
			// code: abc" on a new line.
			if (weiboToken.isSessionValid()) {
				LoginCache.saveSinaToken(LoginActivity.this, weiboToken);
				// 获取token，并且登录
				ServiceApi.weiboLogin(LoginActivity.this, weiboToken.getToken(), tokenLoginCallback);
			} else {
				dismissProgress();
				String code = values.getString("code");
				String message = getString(R.string.login_failure);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			dismissProgress();
			Toast.makeText(LoginActivity.this, getString(R.string.cancle_authority), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			dismissProgress();
			Toast.makeText(LoginActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// /////////////////////////////////////////////////////////////////
	// 回调返回到activity的结果的处理
	// /////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (weiboSsoHandler != null) {
			weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 其他操作的处理
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 显示进度条
	 */
	private void showProgress() {
		progressDialog.setMessage("");
		progressDialog.show();
	}

	/**
	 * 关闭进度条的显示
	 */
	private void dismissProgress() {
		progressDialog.dismiss();
	}

	/**
	 * 返回键直接退出应用
	 */
	@Override
	public void onBackPressed() {
		// Back does not return to an earlier screen: it finishes every activity held by
		// ActivityStack and then ends the process.
		ActivityStack.finishAll();
		System.exit(0);
	}
}
