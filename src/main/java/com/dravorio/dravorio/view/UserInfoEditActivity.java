/*
 * Edits the logged-in user's avatar, nickname, gender and signature, starting from the user object
 * stored in "login_userInfo.dat". On submit, a new avatar is first uploaded through OssUploader,
 * which answers on the handler; the handler then calls saveUserInfo with the uploaded name.
 * saveUserInfo sends separate requests for avatar (only when a name is given), gender, nickname
 * and signature. Each of these sets its done flag in onFinish and posts message 104. The handler
 * closes the screen once all four flags are set, and onBackPressed then broadcasts whether the
 * head image changed.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.AutoLogin;
import app.api.ServiceApi;

import app.model2.UserInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.customview.RoundedBitmapDisplayer;
import com.dravorio.dravorio.util.ImageUtil;
import com.dravorio.dravorio.util.ObjectFileStore;
import com.dravorio.dravorio.util.OssUploader;
import com.dravorio.dravorio.util.UiUtils;

import exception.HttpException;

import http.HttpCallback;

import java.io.File;
import java.io.FileNotFoundException;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserInfoEditActivity extends DravorioBaseActivity implements
		View.OnClickListener {

	TextView backView;
	ImageView iconView;
	EditText nicknameInput;
	ImageView maleView;
	ImageView femaleView;
	EditText signatureInput;
	Button submitButton;
	DisplayImageOptions displayOptions;

	/**
	 * Empty means no new picture was chosen; otherwise it holds the path of the PNG saved from the
	 * crop result.
	 */
	private String avatarPath = "";

	/**
	 * Set when each save step finishes, whether it succeeded or failed, so a failed step does not
	 * keep the screen open.
	 */
	boolean avatarDone = false;
	boolean genderDone = false;
	boolean nicknameDone = false;
	boolean signatureDone = false;
	/**
	 * Gates the broadcast in onBackPressed, so leaving without saving sends nothing.
	 */
	private boolean saved = false;
	private boolean avatarChanged = false;
	/** Set by any of the four requests that fails; the screen then does not say it is done. */
	private boolean saveFailed = false;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 102:
				// 102 carries the uploaded name in msg.obj; the local PNG is deleted once that
				// name has been handed to saveUserInfo.
				String url = (String) msg.obj;
				saveUserInfo(url);
				File file = new File(avatarPath);
				if (file.exists()) {
					file.delete();
				}
				break;
			// OssUploader posts 103 when the avatar upload fails; the form stays open to try again.
			case 103:
				UiUtils.dismissProgressDialog();
				UiUtils.showToast(UserInfoEditActivity.this, "头像上传失败");
				break;
			case 104:
				// Every finished step posts 104, but only the post that sees all four flags set
				// closes the screen. If gender finishes while the nickname and signature requests
				// are still running, nothing happens yet.
				if (avatarDone == true && genderDone == true
						&& nicknameDone == true && signatureDone == true) {
					saved = true;
					UiUtils.dismissProgressDialog();
					if (!saveFailed) {
						UiUtils.showToast(UserInfoEditActivity.this, "修改完成");
					}
					// saved is already true at this point, so onBackPressed sends the update
					// broadcast.
					onBackPressed();
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Avatars are drawn rounded and cached on disk only, with the default icon shown while
		// loading and on failure.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_user_icon)
				.showImageOnFail(R.drawable.default_user_icon).cacheInMemory(false).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer()).build();
		setContentView(R.layout.activity_user_info_edit);
		backView = (TextView) findViewById(R.id.tv_back);
		iconView = (ImageView) findViewById(R.id.imv_icon);
		nicknameInput = (EditText) findViewById(R.id.et_nickname);
		maleView = (ImageView) findViewById(R.id.imv_edit_male);
		maleView.setSelected(true);
		femaleView = (ImageView) findViewById(R.id.imv_edit_female);
		femaleView.setSelected(false);
		signatureInput = (EditText) findViewById(R.id.et_signature_content);
		submitButton = (Button) findViewById(R.id.btn_submit_edit);
		iconView.setOnClickListener(this);
		backView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		maleView.setOnClickListener(this);
		femaleView.setOnClickListener(this);
		UserInfo user = (UserInfo) ObjectFileStore.readObjectFromFile(this,
				"login_userInfo.dat");
		// With no stored user, the alert is shown and the fields keep their defaults.
		if (user == null) {
			UiUtils.showAlertDialog(this, "用户信息异常，请退出重新登录", "异常");
		} else {
			if (user.getAvatarUrl() == null
					|| user.getAvatarUrl().trim().length() == 0) {
				ImageLoader.getInstance().displayImage("", iconView, displayOptions, new ImageLoadListener());
			} else {
				ImageLoader.getInstance().displayImage(user.getAvatarUrl(), iconView,
						displayOptions, new ImageLoadListener());
			}
			if (user.isMale()) {
				maleView.setSelected(true);
				femaleView.setSelected(false);
			} else {
				maleView.setSelected(false);
				femaleView.setSelected(true);
			}
			nicknameInput.setText(user.getNickName());
			signatureInput.setText(user.getDisplaySignature());
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			if (data != null) {
				// Request 2 is the gallery pick; the picture is cropped to a square 150 pixels on
				// each side.
				cropImage(data.getData(), 150);
			}
			break;
		case 3:
			if (data != null) {
				// Request 3 is the crop activity, which returns the bitmap in its "data" extra.
				handleCropResult(data);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleCropResult(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			String filepath = ImageUtil.saveBitmapAsPng(photo,
					UserInfoEditActivity.this);
			avatarPath = filepath;
			ImageLoader.getInstance().displayImage("file://" + filepath, iconView,
					displayOptions, new ImageLoadListener());
			// The bitmap can be recycled here because the preview is loaded from the saved file,
			// not from this bitmap.
			photo.recycle();
		}
	}

	private void cropImage(Uri data, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		// Any square crop and the 150 size apply only when a crop activity exists on the device.
		if (intent.resolveActivity(getPackageManager()) == null) {
			// No crop activity on this device: the picked picture is used as it is.
			try {
				Bitmap picked = BitmapFactory.decodeStream(getContentResolver().openInputStream(data));
				handleCropResult(new Intent().putExtra("data", picked));
			} catch (FileNotFoundException e) {
				Log.e("DravorioLog", "头像读取失败", e);
			}
			return;
		}
		startActivityForResult(intent, 3);
	}

	private void submitForm() {
		if (nicknameInput.getText().toString() == null
				|| nicknameInput.getText().toString().trim().length() == 0) {
			UiUtils.showToast(this, "请输入昵称");
			return;
		}
		String signature = signatureInput.getText().toString();
		// Length counts Java chars, so a signature of 16 chars is refused.
		if (signature != null && signature.length() > 15) {
			UiUtils.showToast(this, "签名字数过多，最多15字");
			return;
		}
		// Uncancelable so the user cannot leave while the upload and save requests are still
		// running.
		UiUtils.showUncancelableProgressDialog(this, "正在修改~");
		if (avatarPath.trim().length() != 0) {
			OssUploader.uploadFile(avatarPath, handler);
		} else {
			saveUserInfo("");
		}
	}

	private void saveUserInfo(String avatarFileName) {
		// Falls back to the default value when neither gender view is selected.
		String gender = "未知";
		if (maleView.isSelected()) {
			gender = "男";
		} else if (femaleView.isSelected()) {
			gender = "女";
		}
		// An empty name skips the avatar request but still marks that step done, so the completion
		// check can pass.
		if (avatarFileName.trim().length() != 0) {
			ServiceApi.editProfileImage(this, null, avatarFileName,
					new HttpCallback() {

						@Override
						public void onSuccess(String s) {
							// Decides which extra value onBackPressed puts into the broadcast.
							avatarChanged = true;
						}

						@Override
						public void onFailure(HttpException ex, int errorNo,
								Exception error) {
							saveFailed = true;
							UiUtils.showToast(UserInfoEditActivity.this, "头像设置失败");
							if (errorNo == 401) {
								AutoLogin.autoLogin(UserInfoEditActivity.this);
							} else {
								Log.e("DravorioLog", "头像设置失败");
							}
						}

						@Override
						public void onFinish() {
							avatarDone = true;
							checkAllSaved();
						}

					});
		} else {
			avatarDone = true;
			checkAllSaved();
		}
		ServiceApi.editGender(this, null, gender, new HttpCallback() {

			@Override
			public void onFailure(HttpException ex, int errorNo, Exception error) {
				saveFailed = true;
				UiUtils.showToast(UserInfoEditActivity.this,
						error.getMessage());
			}

			@Override
			public void onSuccess(String s) {

			}

			@Override
			public void onFinish() {
				genderDone = true;
				checkAllSaved();
			}
		});
		ServiceApi.editNickName(this, null, nicknameInput.getText().toString(),
				new HttpCallback() {

					@Override
					public void onFailure(HttpException ex, int errorNo,
							Exception error) {
						saveFailed = true;
						UiUtils.showToast(UserInfoEditActivity.this,
								error.getMessage());
					}

					@Override
					public void onSuccess(String s) {
					}

					@Override
					public void onFinish() {
						nicknameDone = true;
						checkAllSaved();
					}
				});
		ServiceApi.editSignature(this, null, signatureInput.getText().toString(),
				new HttpCallback() {

					@Override
					public void onFailure(HttpException ex, int errorNo,
							Exception error) {
						saveFailed = true;
						UiUtils.showToast(UserInfoEditActivity.this,
								error.getMessage());
					}

					@Override
					public void onSuccess(String s) {

					}

					@Override
					public void onFinish() {
						signatureDone = true;
						checkAllSaved();
					}

				});
	}

	private void checkAllSaved() {
		// Posting through the handler runs the completion check on the main thread, one message at
		// a time.
		handler.obtainMessage(104).sendToTarget();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.imv_icon:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			// The result returns to onActivityResult under request code 2.
			startActivityForResult(intent, 2);
			break;
		case R.id.imv_edit_female:
			maleView.setSelected(false);
			femaleView.setSelected(true);
			break;
		case R.id.imv_edit_male:
			maleView.setSelected(true);
			femaleView.setSelected(false);
			break;
		case R.id.btn_submit_edit:
			submitForm();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (saved == true) {
			Intent intent = new Intent();
			// Tells the receiver whether it also needs to reload the head image, or only the other
			// fields.
			if (avatarChanged == true) {
				intent.putExtra("update_user_info",
						"update_user_info_with_head");
			} else {
				intent.putExtra("update_user_info",
						"update_user_without_head");
			}
			intent.setAction("com.dravorio.dravorio.view.fragments.mMineFragmentBroadCast");
			sendBroadcast(intent);
		}
		finish();
	}

}
