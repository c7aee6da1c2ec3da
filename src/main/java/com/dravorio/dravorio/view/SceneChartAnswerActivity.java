/*
 * Shows an incoming scene-chat invitation. onCreate wakes the screen, reads the scene and caller
 * from the intent extras, starts a looping ringtone and reports status 11 to the server. Once that
 * report succeeds, the card appears and a 45-second timeout message is queued on the handler, and
 * handleMessage turns that message into status 14 and closes the screen. Accept reports 12 and
 * opens SceneChartActivity, while reject or back reports 13; both first remove the pending
 * timeout. onDestroy stops the ring and re-enables the keyguard.
 */
package com.dravorio.dravorio.view;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioApplication;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ScenceResHelper;

import app.api.ServiceApi;

import exception.HttpException;

public class SceneChartAnswerActivity extends DravorioBaseActivity implements
		Handler.Callback {
	@Bind(R.id.mainContent)
	LinearLayout mainContent;
	@Bind(R.id.txtCallContent)
	TextView txtCallContent;
	@Bind(R.id.btnRecept)
	Button btnRecept;
	@Bind(R.id.btnReject)
	Button btnReject;
	/**
	 * The value -1 marks a missing extra. onCreate finishes if sceneId or fromUserId is still
	 * negative.
	 */
	private int sceneId = -1;
	private long sceneTalkId = -1l;
	private long fromUserId = -1;
	private String fromNickName;

	private MediaPlayer ringPlayer;
	/** Disabled by wakeUpScreen; enabled again in onDestroy. */
	private static KeyguardLock keyguardLock;
	/**
	 * The handler is built with this activity as its callback, so queued messages arrive in
	 * handleMessage on the thread that created the activity.
	 */
	Handler handler = new Handler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene_chart_answer);
		ButterKnife.bind(this);
		wakeUpScreen(this);
		sceneId = getIntent().getIntExtra("sceneId", -1);
		fromUserId = getIntent().getLongExtra("fromUserId", -1);
		sceneTalkId = getIntent().getLongExtra("sceneTalkId", -1l);
		fromNickName = getIntent().getStringExtra("fromNickName");
		// This check runs before startRingtone, so an invalid intent closes the screen with
		// nothing playing. sceneTalkId is not checked here.
		if (sceneId < 0 || fromUserId < 0) {
			finish();
			return;
		}
		startRingtone();
		txtCallContent.setText(fromNickName + "邀请你进入" + getSceneName(sceneId)
				+ "场景聊天，是否接受？");
		mainContent.setVisibility(View.GONE);
		// The card stays hidden until the server accepts the invite status (11); if that request
		// fails, the screen closes.
		sendCallStatus(11, new HttpCallback() {

			@Override
			public void onSuccess(String t) {
				mainContent.setVisibility(View.VISIBLE);

				// what = 1 is the timeout token that both button handlers clear with
				// removeMessages(1). The delay is 45 * 1000 = 45000 ms.
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessageDelayed(msg, 45 * 1000);
			}

			@Override
			public void onFailure(HttpException httpException, int errorNum, Exception e) {
				finish();
			}
		});
	}

	/**
	 * Static and takes any Context; any exception is printed and swallowed, so the call never
	 * throws. The keyguard stays disabled until onDestroy.
	 */
	public static void wakeUpScreen(Context context) {
		try {
			KeyguardManager keyguardManager = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("unLock");
			keyguardLock.disableKeyguard();

			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. Releasing the
			// lock at once leaves the screen under its normal timeout.
			WakeLock wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");

			// 点亮屏幕
			wakeLock.acquire();
			wakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放铃声
	 */
	private void startRingtone() {
		ringPlayer = MediaPlayer.create(this, R.raw.voip_ring);
		ringPlayer.setLooping(true);
		ringPlayer.start();
	}

	/**
	 * 停止播放铃声
	 */
	private void stopRingtone() {
		// The null check covers onDestroy after the early finish in onCreate, where startRingtone
		// never ran.
		if (ringPlayer != null && ringPlayer.isPlaying()) {
			ringPlayer.stop();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:// 超时没有响应，自动拒绝
			sendCallStatus(14);
			finish();
			break;
		}
		// Returning false passes the message on to the Handler's own handleMessage, which does
		// nothing for a plain Handler.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back counts as a rejection: the timeout is removed and status 13 is sent.
		onRejectClick();
	}

	@Override
	protected void onDestroy() {
		stopRingtone();
		// keyguardLock is static, so this re-enables the lock created by the latest wakeUpScreen
		// call, whichever context made it.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		super.onDestroy();
	}

	@OnClick(R.id.btnRecept)
	public void onReceptClick() {
		// Without this, the queued timeout would still fire after finish and report 14 on top of
		// 12.
		handler.removeMessages(1);
		sendCallStatus(12);
		startSceneChart();
		finish();
	}

	@OnClick(R.id.btnReject)
	public void onRejectClick() {
		handler.removeMessages(1);
		sendCallStatus(13);
		finish();
	}

	private void startSceneChart() {
		Intent intent = new Intent();
		intent.setClass(SceneChartAnswerActivity.this, SceneChartActivity.class);
		intent.putExtra("sceneId", sceneId);
		intent.putExtra("userId", fromUserId);
		intent.putExtra("sceneTalkId", sceneTalkId);
		// The launching intent's extras are added after the explicit ones, so a key present in
		// both, such as sceneId, takes the launching intent's value.
		intent.putExtras(getIntent().getExtras());
		startActivity(intent);

		// Records in the application object that a scene talk has started.
		DravorioApplication.getInstance().putExtra("sceneTalkOn", true);
	}

	// 11：邀约对方 12：同意 13: 拒绝 14：超时没响应
	private void sendCallStatus(int status) {
		// Both callbacks are empty, so the result of sending 12, 13 or 14 is ignored and the
		// caller finishes without waiting for it.
		ServiceApi.answerCall(this, sceneTalkId, String.valueOf(status),
				new HttpCallback() {
					@Override
					public void onSuccess(String t) {
					}

					@Override
					public void onFailure(HttpException httpException, int errorNum,
							Exception e) {

					}
				});
	}

	private void sendCallStatus(int status, HttpCallback callback) {
		// The caller supplies the callback here; onCreate uses this form for status 11, where the
		// result decides whether the card is shown.
		ServiceApi.answerCall(this, sceneTalkId, String.valueOf(status), callback);
	}
	
	private String getSceneName(int sceneId){
		// findScene's result is used directly, so sceneId must map to a scene known to
		// ScenceResHelper.
		return ScenceResHelper.getInstance().findScene(sceneId).getProductName();
	}
}
