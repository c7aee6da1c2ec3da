/*
 * Resets a forgotten password using the phone number and an SMS captcha. The captcha button
 * disables itself and requestCaptcha checks the number and the network. On success captchaCallback
 * starts countdownTask, which ticks once a second on handler until it re-enables the button.
 * submitPasswordReset checks the network, number, passwords and captcha in that order and shows
 * the first failure in a dialog before calling ServiceApi.resetPassword. On success resetCallback
 * leaves through onBackPressed, which opens LoginActivity.
 */
package com.dravorio.dravorio.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.AutoLogin;
import app.api.ServiceApi;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.sina.weibo.sdk.utils.NetworkHelper;

import exception.HttpException;

public class ForgetPasswordActivity extends DravorioBaseActivity implements View.OnClickListener {

	EditText mobileInput;
	EditText captchaInput;
	EditText passwordInput;
	EditText passwordConfirmInput;
	TextView captchaButton;
	Button submitButton;
	TextView backView;
	ProgressDialog progressDialog;
	Handler handler;
	/**
	 * Seconds left on the captcha countdown; set back to 59 when it reaches zero so the next
	 * request starts from 59.
	 */
	private int countdownSeconds = 59;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		setSystemUiVisibility(findViewById(R.id.root_view));
		// Created on the main thread, so countdownTask runs there and may update captchaButton.
		handler = new Handler();
		progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		backView = (TextView) findViewById(R.id.tv_back);
		captchaButton = (TextView)findViewById(R.id.btn_get_captcha);
		mobileInput = (EditText) findViewById(R.id.input_mobile);
		captchaInput = (EditText) findViewById(R.id.input_captcha);
		passwordInput = (EditText) findViewById(R.id.input_password);
		passwordConfirmInput = (EditText) findViewById(R.id.input_password_confirm);
		submitButton = (Button)findViewById(R.id.btn_reset_submit);
		
		mobileInput.setOnFocusChangeListener(UiUtils.focusHintListener);
		captchaInput.setOnFocusChangeListener(UiUtils.focusHintListener);
		passwordInput.setOnFocusChangeListener(UiUtils.focusHintListener);
		passwordConfirmInput.setOnFocusChangeListener(UiUtils.focusHintListener);
		
		captchaButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		backView.setOnClickListener(this);
	}
	
	private void submitPasswordReset() {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
		} else {
			String mobileNumber = mobileInput.getText().toString();
			// Valid means exactly 11 characters after trimming and UiUtils.isNumeric on the
			// untrimmed text; a 10-digit entry is rejected here.
			if (!(mobileNumber.trim().length() == 11 && UiUtils.isNumeric(mobileNumber))) {
				UiUtils.showAlertDialog(this, "请输入正确的手机号!", "提示");
			} else {
				String password = passwordInput.getText().toString();
				String confirm = passwordConfirmInput.getText().toString();
				// Any space in either field is rejected by comparing the length with and without
				// spaces; for example "ab c123" has length 7 but 6 once spaces are removed.
				if ((password.length() > 0 && password.replace(" ", "").length() != password.length()) 
						|| (confirm.length() > 0 && confirm.replace(" ", "").length() != confirm.length())) {
					UiUtils.showAlertDialog(this, "密码中不能有空格！", "提示");
				} else if (password.trim().length() < 6 || password.trim().length() > 16) {
					UiUtils.showAlertDialog(this, "密码长度必须介于6-16个字符之间！", "提示");
				} else if (confirm.trim().length() == 0 ) {
					UiUtils.showAlertDialog(this, "请确认密码！", "提示");
				} else if (!password.equals(confirm)) {
					UiUtils.showAlertDialog(this, "两次密码输入不一致！", "提示");
				} else {
					String captcha = captchaInput.getText().toString();
					// The captcha must be non-blank and pass UiUtils.isNumeric.
					if (captcha.trim().length() == 0 || !UiUtils.isNumeric(captcha)) {
						UiUtils.showAlertDialog(this, "请输入正确的验证码！", "提示");
					} else {
						// Closed by resetCallback when the request ends.
						UiUtils.showProgressDialogWithTitle(this, "", "正在处理...");
						ServiceApi.resetPassword(this, mobileNumber, password, captcha, resetCallback);
					}
				}
			}
		}
	}
	
	private void requestCaptcha() {
		String mobileNumber = mobileInput.getText().toString();
		if (!(mobileNumber.trim().length() == 11 && UiUtils.isNumeric(mobileNumber))) {
			UiUtils.showAlertDialog(this, "请输入正确的手机号!", "提示");
			// Re-enables the button that onClick disabled, since no request is sent.
			captchaButton.setEnabled(true);
		} else {
			if (!NetworkHelper.isNetworkAvailable(this)) {
				UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
				captchaButton.setEnabled(true);
			} else {
				UiUtils.showToast(this, "正在获取...");
				ServiceApi.sendCaptcha(this, mobileNumber, captchaCallback);
			}
		}
	}

	HttpCallback resetCallback = new HttpCallback() {

		@Override
		public void onSuccess(String result) {
			// onFinish dismisses the dialog again, so the success path dismisses it twice.
			UiUtils.dismissProgressDialog();
			UiUtils.showToast(ForgetPasswordActivity.this, "密码重置成功！");
			// onBackPressed is overridden to open LoginActivity, so a successful reset lands on
			// the login screen.
			onBackPressed();
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			if (errorNo == 401) {
				AutoLogin.autoLogin(ForgetPasswordActivity.this);
			} else {
				UiUtils.showAlertDialog(ForgetPasswordActivity.this, exception.getMessage() == null ? "" : exception.getMessage(), "提示");
			}
		}
		
		@Override
		public void onFinish() {
			UiUtils.dismissProgressDialog();
		}
		
	};
	
	Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			// Shows the remaining seconds, counts down by one and reposts itself 1000 ms later.
			// Starting from 59, the button shows 59 down to 1. The 60th run, about 59 seconds
			// after the first, restores the label and enables the button.
			if (countdownSeconds > 0) {
				captchaButton.setText(countdownSeconds + "秒");
				countdownSeconds--;
				handler.postDelayed(this, 1000);
			} else {
				countdownSeconds = 59;
				captchaButton.setText(getString(R.string.register_obtain_captcha));
				captchaButton.setEnabled(true);
				// Drops any pending copy of this task so the countdown cannot restart on its own.
				handler.removeCallbacks(this);
			}
		}
	};
	
	HttpCallback captchaCallback = new HttpCallback() {

		@Override
		public void onSuccess(String result) {
			// A 0 delay starts the countdown on the handler's next turn; the button stays disabled
			// until the countdown ends.
			handler.postDelayed(countdownTask, 0);
			UiUtils.showToast(ForgetPasswordActivity.this, "验证码已发送到您手机上，请注意查收！");
		}

		@Override
		public void onFailure(HttpException error, int errorNo, Exception exception) {
			// On failure the button is enabled at once, with no countdown.
			captchaButton.setEnabled(true);
			if (errorNo == 401) {
				AutoLogin.autoLogin(ForgetPasswordActivity.this);
			} else {
				UiUtils.showToast(ForgetPasswordActivity.this, exception.getMessage() == null ? "" : exception.getMessage());
			}
		}
		
	};
	
	@Override
	public void onBackPressed() {
		// Starting LoginActivity before finishing sends both system back and a successful reset to
		// the login screen.
		Intent intent = new Intent(ForgetPasswordActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			// The on-screen back view only finishes and does not open LoginActivity as
			// onBackPressed does.
			this.finish();
			break;
		case R.id.btn_get_captcha:
			// Disabled before the request so it cannot fire twice; requestCaptcha's error
			// branches, captchaCallback's failure and the countdown's end re-enable it.
			captchaButton.setEnabled(false);
			requestCaptcha();
			break;
		case R.id.btn_reset_submit:
			submitPasswordReset();
			break;
		}
	}
}
