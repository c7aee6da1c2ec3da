/*
 * Binds a mobile number to the account in two steps: requesting a captcha for the entered number,
 * then submitting the number with the captcha. A captcha request disables its button and starts a
 * Runnable on the handler that counts down once per second before enabling the button again. A
 * successful bind closes the screen, and a 401 on either request starts an automatic login.
 */
package com.dravorio.dravorio.view;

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

import exception.HttpException;

public class MobileBindActivity extends DravorioBaseActivity implements View.OnClickListener {
    TextView backButton;
    TextView captchaButton;
    EditText mobileInput;
    EditText captchaInput;
    Button submitButton;

    /**
     * Remaining countdown seconds; the countdown shows 59 down to 1 and then resets this value to
     * 59 for the next request.
     */
    int countdownSeconds = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_bind);
        setSystemUiVisibility(findViewById(R.id.root_view));

        backButton = (TextView)findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        mobileInput = (EditText)findViewById(R.id.input_mobile);
        // Clicks on the number field reach onClick, where they fall to the default case.
        mobileInput.setOnClickListener(this);
        captchaButton = (TextView)findViewById(R.id.tv_get_captcha);
        captchaButton.setOnClickListener(this);
        submitButton = (Button)findViewById(R.id.btn_bind_mobile_submit);
        submitButton.setOnClickListener(this);
        captchaInput = (EditText)findViewById(R.id.input_captcha);
    }

    Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms while seconds remain. Starting at 59, the label shows "59秒" at
     * once and "1秒" about 58 seconds later; the next run restores the label and enables the button
     * again.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0) {
                captchaButton.setText(countdownSeconds + "秒");
                countdownSeconds--;
                handler.postDelayed(this, 1000);
            } else {
                countdownSeconds = 59;
                captchaButton.setText(getString(R.string.register_obtain_captcha));
                captchaButton.setEnabled(true);
                handler.removeCallbacks(countdownTask);
            }
        }
    };

    HttpCallback captchaCallback = new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            UiUtils.showToast(MobileBindActivity.this, "验证码已发送到您手机上，请注意查收！");
        }

        @Override
        public void onError(HttpException t, int errorNo, Exception exception) {
            if (errorNo == 401)
                AutoLogin.autoLogin(MobileBindActivity.this);
            else {
                // The exception's message is added to the toast when it has one; otherwise only
                // the fixed text is shown.
                UiUtils.showToast(MobileBindActivity.this,
                                    "验证码发送失败:" + (exception.getMessage() == null ? "" : exception.getMessage()));
            }
        }
    };
    private void requestCaptcha() {
        String mobile = mobileInput.getText().toString();
        // Only checks that the field is not blank; the length is checked only when the bind is
        // submitted.
        if (mobile == null || mobile.trim().length() == 0) {
            UiUtils.showToast(MobileBindActivity.this, "请输入正确的手机号!");
            return;
        }

        ServiceApi.sendCaptcha(this, mobile, captchaCallback);
        UiUtils.showToast(MobileBindActivity.this, "正在发送...");

        // The button is disabled and the countdown starts without waiting for the server's answer,
        // so repeated taps cannot send more requests during the countdown.
        captchaButton.setEnabled(false);
        handler.postDelayed(countdownTask, 0);
    }

    private void submitBind() {
        String mobile = mobileInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        if (mobile == null || mobile.trim().length() == 0) {
            UiUtils.showToast(MobileBindActivity.this, "请输入正确的手机号!");
            return;
        }
        // A trimmed number shorter than 11 characters, such as ten digits, is rejected. The
        // captcha is not checked here, and the number is sent untrimmed.
        if (mobile.trim().length() < 11) {
            UiUtils.showToast(MobileBindActivity.this, "请输入正确的手机号!");
            return;
        }

        ServiceApi.bindMobile(this, mobile, captcha, bindCallback);
    }

    private HttpCallback bindCallback = new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            UiUtils.showToast(MobileBindActivity.this, "手机绑定成功");
            // A successful bind closes the screen; errors leave it open for another try.
            MobileBindActivity.this.finish();
        }

        @Override
        public void onError(HttpException t, int errorNo, Exception exception) {
            if (errorNo == 401)
                AutoLogin.autoLogin(MobileBindActivity.this);
            else {
                UiUtils.showToast(MobileBindActivity.this, "绑定失败：");
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_back:
            this.finish();
            break;
        case R.id.tv_get_captcha:
            requestCaptcha();
            break;
        case R.id.btn_bind_mobile_submit:
            submitBind();
            break;
        default:
            break;
        }
    }
}
