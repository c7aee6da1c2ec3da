/*
 * Registers a new account by mobile number, SMS captcha and password. Tapping the captcha button
 * disables it, and requestCaptcha checks the number and then the network before calling
 * ServiceApi.sendCaptcha. On success, countdownRunnable ticks once a second on the shared handler
 * until it re-enables the button. The agree checkbox gates the submit button. submitRegistration
 * checks the network, the number, the password rules and the captcha, in that order, before
 * calling ServiceApi.register, and a successful registration returns to the login screen.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ServiceApi;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.ServiceClauseActivity;
import com.dravorio.dravorio.util.UiUtils;
import com.sina.weibo.sdk.utils.NetworkHelper;

import exception.HttpException;

public class RegisterActivity extends DravorioBaseActivity implements View.OnClickListener{
    /**
     * Seconds shown during the captcha countdown. It is reset to 59 when the countdown ends, so
     * the next run starts over.
     */
    private int countdownSeconds =59;

    TextView captchaButton;
    EditText mobileInput, captchaInput, passwordInput, passwordConfirmInput;
    Button submitButton;
    CheckBox agreeCheckBox;



    Handler handler;

    /**
     * Each run shows the current value and reschedules itself after 1000 ms, so the button reads
     * 59 down to 1. The run that finds 0 restores the label, re-enables the button and resets the
     * counter, about 59 seconds after the first tick.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0){
                captchaButton.setText(countdownSeconds + "秒");
                countdownSeconds--;
                handler.postDelayed(this, 1000);
            } else {
                countdownSeconds = 59;
                captchaButton.setText(getString(R.string.register_obtain_captcha));
                captchaButton.setEnabled(true);
                handler.removeCallbacks(countdownRunnable);
            }
        }
    };

    HttpCallback registerCallback = new HttpCallback() {
        // Dismisses the progress dialog shown by submitRegistration and shows ex's message in an
        // alert, or a fixed fallback text when the message is null.
        @Override
        public void onFailure(HttpException e, int statusCode, Exception ex) {
            UiUtils.dismissProgressDialog();
            UiUtils.showAlertDialog(RegisterActivity.this, ex.getMessage() == null ? "注册失败，请稍后重试" : ex.getMessage(), "提示");
        }

        @Override
        public void onSuccess(String t) {
            UiUtils.dismissProgressDialog();
            UiUtils.showToast(RegisterActivity.this, "恭喜你，注册成功！");
            // onBackPressed is overridden to open LoginActivity and finish, so a successful
            // registration lands on the login screen.
            onBackPressed();
        }
    };

    HttpCallback captchaCallback = new HttpCallback() {
        @Override
        public void onFailure(HttpException e, int statusCode, Exception ex) {
            // Re-enables the captcha button, since no countdown was started.
            captchaButton.setEnabled(true);
            UiUtils.showToast(RegisterActivity.this, ex.getMessage() == null ? "" : ex.getMessage());
        }

        @Override
        public void onSuccess(String t) {
            // A zero delay posts the first tick right away on the handler's thread.
            handler.postDelayed(countdownRunnable, 0);
            UiUtils.showToast(RegisterActivity.this, "验证码已发送到您手机上，请注意查收！");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setSystemUiVisibility(findViewById(R.id.root_view));
        // Created here on the main thread. countdownRunnable uses it to update captchaButton, so
        // it must exist before any captcha request.
        this.handler = new Handler();
        captchaButton = (TextView) findViewById(R.id.btn_get_captcha);
        mobileInput = (EditText) findViewById(R.id.input_mobile);
        captchaInput = (EditText) findViewById(R.id.input_captcha);
        passwordInput = (EditText) findViewById(R.id.input_password);
        passwordConfirmInput = (EditText) findViewById(R.id.input_password_confirm);
        submitButton = (Button) findViewById(R.id.btn_register_submit);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree_terms);
        agreeCheckBox.setOnClickListener(this);
        captchaButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }


    private void requestCaptcha(){
        String mobile = mobileInput.getText().toString();
        // A number must be exactly 11 characters after trimming and pass UiUtils.isNumeric.
        // Every early return re-enables the button that onClick disabled.
        if (mobile.trim().length() != 11 || !UiUtils.isNumeric(mobile)){
            UiUtils.showAlertDialog(this, "请输入正确的手机号!", "提示");
            captchaButton.setEnabled(true);
            return;
        } else if (!NetworkHelper.isNetworkAvailable(this)){
            UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
            captchaButton.setEnabled(true);
            return;
        } else {
            UiUtils.showToast(this, "正在获取...");
            ServiceApi.sendCaptcha(this, mobile, captchaCallback);
            // The button stays disabled while the request is in flight; captchaCallback's failure
            // path or the end of the countdown re-enables it.
            captchaButton.setEnabled(false);
        }


    }

    private void submitRegistration(){
        if (!NetworkHelper.isNetworkAvailable(this)){
            UiUtils.showToast(this, "当前无网络可用，请检查网络连接");
            return;
        }

        String mobile = mobileInput.getText().toString();
        if (mobile.trim().length() != 11 || !UiUtils.isNumeric(mobile)){
            UiUtils.showAlertDialog(this, "请输入正确的手机号!", "提示");
            return;
        }

        String password = passwordInput.getText().toString();
        String passwordConfirm = passwordConfirmInput.getText().toString();
        // Rejects a password or confirmation that contains a space anywhere, such as "abc def".
        // The later checks then run in order: length 6 to 16, a non-empty confirmation, an exact
        // match, and a non-blank numeric captcha.
        if ((password.length() > 0 && password.replace(" ", "").length() != password.length()) ||
                (passwordConfirm.length() > 0 && passwordConfirm.replace(" ", "").length() != passwordConfirm.length())){
            UiUtils.showAlertDialog(this, "密码中不能有空格！", "提示");

        } else if (password.trim().length() < 6 || password.trim().length() > 16) {
            UiUtils.showAlertDialog(this, "密码长度必须介于6-16个字符之间！", "提示");
        } else if (passwordConfirm.trim().length() == 0){
            UiUtils.showAlertDialog(this, "请确认密码！", "提示");
        } else if (!password.equals(passwordConfirm)){
            UiUtils.showAlertDialog(this, "两次密码输入不一致！", "提示");
        } else {
            String captcha = captchaInput.getText().toString();
            if (captcha.trim().length() == 0 || !UiUtils.isNumeric(captcha)){
                UiUtils.showAlertDialog(this, "请输入正确的验证码！", "提示");
            } else {
                // The dialog stays up until registerCallback dismisses it, on either outcome.
                UiUtils.showProgressDialogWithTitle(this, "", "正在注册...");
                ServiceApi.register(this, mobile, password, captcha,null,null, registerCallback);
            }
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_get_captcha:
                captchaButton.setEnabled(false);
                requestCaptcha();
            break;
            case R.id.cb_agree_terms:
                // Checking the box opens the service clause screen and unchecking it does not; in
                // both cases the submit button's enabled state follows the box.
                if (agreeCheckBox.isChecked()){
                    startActivity(new Intent(this, ServiceClauseActivity.class));
                }
                submitButton.setEnabled(agreeCheckBox.isChecked());
                break;
            case R.id.btn_register_submit:
                submitRegistration();
        }
    }
}
