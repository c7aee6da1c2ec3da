/*
 * Settings screen that routes its rows and logout button through one click listener. On create it
 * adds up the size of every file under the recorder's video, image and audio directories. It also
 * shows or hides the update red dot from shared preferences. The list of files gathered for the
 * size label is the same list the clear-cache action deletes after the user confirms, and the size
 * is computed again afterwards. Logout clears the session, finishes the tracked activities and
 * opens the login screen.
 */
package com.dravorio.dravorio.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.recorder.RecordStorage;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.widget.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends DravorioBaseActivity implements
		View.OnClickListener {
	Button logoutButton;

	TextView backView;
	View accountBindView;
	View aboutView, userInfoEditView, clearCacheView;

	TextView cacheSizeView;

	/**
	 * calculateCacheSize fills this list and the clear-cache confirm handler reads it. onCreate
	 * creates it before the first calculateCacheSize call.
	 */
	List<File> cacheFiles = null;

	private void updateRedFlag() {
		SharedPreferences sp = getSharedPreferences("dravorio_local_data",
				Context.MODE_PRIVATE);
		// The default of false means no red dot is shown when the flag has never been written.
		boolean hasNewRemoteApp = sp.getBoolean("new_remote_app_ver", false);
		if (hasNewRemoteApp) {
			findViewById(R.id.imv_red_flag_update).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.imv_red_flag_update).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		this.setSystemUiVisibility(findViewById(R.id.root_view));

		logoutButton = (Button) findViewById(R.id.btn_setting_logout);
		backView = (TextView) findViewById(R.id.tv_back);

		accountBindView = findViewById(R.id.rl_account_bind);
		aboutView = findViewById(R.id.rl_about);
		userInfoEditView = findViewById(R.id.rl_userifo_edit);
		clearCacheView = findViewById(R.id.rl_clear_cache);

		cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);

		logoutButton.setOnClickListener(this);
		backView.setOnClickListener(this);

		accountBindView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		userInfoEditView.setOnClickListener(this);
		clearCacheView.setOnClickListener(this);

		cacheFiles = new ArrayList<File>();
		calculateCacheSize();

		updateRedFlag();

	}

	private void calculateCacheSize() {
		// Each of the three directories sits under the RecordStorage base directory, and a
		// directory that does not exist is skipped.
		String videoDir = RecordStorage.getBaseDir(SettingActivity.this) + "/video";
		String imageDir = RecordStorage.getBaseDir(SettingActivity.this) + "/image";
		String audioDir = RecordStorage.getBaseDir(SettingActivity.this) + "/audio";
		File videoDirFile = new File(videoDir);
		if(videoDirFile.exists()){
			cacheFiles.addAll(listAllFiles(videoDirFile));
		}
		File imageDirFile = new File(imageDir);
		if(imageDirFile.exists()){
			cacheFiles.addAll(listAllFiles(imageDirFile));
		}
		File audioDirFile = new File(audioDir);
		if(audioDirFile.exists()){
			cacheFiles.addAll(listAllFiles(audioDirFile));
		}
		// The sum is kept in a long. For example, a total of 5,242,880 bytes divided by 1024 twice
		// gives the label "5.00M".
		long totalSize = 0;
		for (File file : cacheFiles) {
			totalSize = totalSize + file.length();
		}
		cacheSizeView.setText(String.format("%.2fM",
				(float) totalSize / 1024f / 1024f));
	}

	/**
	 * Walks the tree depth-first and returns only regular files. Directories are never listed, so
	 * clearing the cache leaves the folder tree in place.
	 */
	private List<File> listAllFiles(File dir) {
		List<File> result = new ArrayList<File>();
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				result.add(file);
			} else if (file.isDirectory()) {
				result.addAll(listAllFiles(file));
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.rl_account_bind: {
			Intent intent = new Intent(this, AccountBindActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.rl_userifo_edit: {
			Intent intent = new Intent(this, UserInfoEditActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.rl_clear_cache:
			UiUtils.showConfirmDialog(SettingActivity.this, "请确认是否要清理缓存",
					new ConfirmDialog.OnConfirmListener() {

						@Override
						public void onConfirm() {
							// The deletes run synchronously between showing and dismissing the
							// progress dialog. Each file is checked first because it may already
							// be gone.
							UiUtils.showProgressDialog(SettingActivity.this,
									"正在清理~");
							if (cacheFiles != null) {
								for (File file : cacheFiles) {
									if (file.exists()) {
										file.delete();
									}
								}

							}
							UiUtils.dismissProgressDialog();
							UiUtils.showToast(SettingActivity.this, "清理完毕~");
							// Computing the size again updates the label to reflect what remains
							// on disk.
							calculateCacheSize();
						}
					});
			break;
		case R.id.rl_about: {
			Intent intent = new Intent(this, AboutDravorioActivity.class);
			startActivity(intent);
		}
			break;

		case R.id.btn_setting_logout:
			// The session is cleared before the tracked activities are closed and login is
			// started. The finish call then ends this screen as well.
			clearLoginSession();
			ActivityStack.finishAll();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

}
