/*
 * Builds a new topic from text and pictures and posts it. picturePaths always ends with an "add
 * picture" placeholder, and the grid shows every entry; tapping the placeholder opens
 * PhotoWallActivity, and its result replaces the list with the placeholder kept last. Sending
 * checks the text, then a background thread writes compressed copies of the pictures and posts
 * them as message 0 to uiHandler. That handler uploads them through OssUploader2, and a URL string
 * arriving as message 1 (or 102, which is re-posted as 1) goes to sendTopic. On success the parsed
 * Topic is broadcast and the activity closes.
 */
package com.dravorio.dravorio.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import app.model2.Topic;

import app.api.AutoLogin;
import app.api.ServiceApi;

import http.HttpCallback;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.ActivityStack;
import com.dravorio.dravorio.util.ImageUtil;
import com.dravorio.dravorio.util.OssUploader2;
import com.dravorio.dravorio.util.UiUtils;

import exception.HttpException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AddNewTopicActivity extends DravorioBaseActivity implements View.OnClickListener {

	GridView pictureGrid;
	EditText contentEdit;
	/**
	 * Invariant: the last entry is always the placeholder URI, so real picture paths fill indices
	 * 0 to size-2.
	 */
	ArrayList<String> picturePaths;
	DisplayImageOptions imageOptions;
	

	AdapterView.OnItemClickListener pictureClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the last cell, the placeholder, opens the picker; taps on real pictures do
			// nothing.
			if (position + 1 == picturePaths.size()) {
				Intent intent = new Intent(AddNewTopicActivity.this, PhotoWallActivity.class);
				intent.putExtra("select_picture_for", 1);
				// The list is passed including its trailing placeholder entry.
				intent.putStringArrayListExtra("paths", picturePaths);
				startActivityForResult(intent, 1021);
			}
		}
	};
	
	/**
	 * Created as a field, so it binds to the main looper and handleMessage runs on the UI thread.
	 * Message 0 carries compressed file paths, 1 carries the URL string to post, and 102 is
	 * forwarded as 1.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 0:
			{
				ArrayList<String> imgUrls = (ArrayList<String>)msg.obj;
				if (imgUrls.size() > 0) {
					OssUploader2.uploadAndReportUrls(imgUrls, uiHandler);
				} else {
					// With no pictures, message 1 has a null obj, so sendTopic receives null for
					// the image URLs.
					Message.obtain(uiHandler, 1).sendToTarget();
				}
			}
				break;
				
			case 1:
			{
				String urlString = (String) msg.obj;
				sendTopic(urlString);
			}
				break;
				
				
			case 102:
				// Keeps msg.obj, so the value that arrives with 102 reaches sendTopic unchanged.
				Message.obtain(uiHandler, 1, msg.obj).sendToTarget();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_new_topic);
		getWindow().setBackgroundDrawableResource(R.drawable.main_bg);
		
		findViewById(R.id.tv_back).setOnClickListener(this);
		pictureGrid = (GridView) findViewById(R.id.grid_topic_picture);
		contentEdit = (EditText) findViewById(R.id.et_topic_content);
		Button sendButton = (Button) findViewById(R.id.btn_send_topic);
		sendButton.setOnClickListener(this);
		
		picturePaths = new ArrayList<String>();
		picturePaths.add("drawable://" + R.drawable.add_picture);
		
		// The options turn off memory caching, keep the disk cache, downsample by integer factors,
		// respect EXIF rotation and use RGB_565, which stores 2 bytes per pixel instead of
		// ARGB_8888's 4.
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_picture_load_fail).showImageOnFail(R.drawable.icon_picture_load_fail)
			.cacheInMemory(false).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(0)).build();
		
		PictureGridAdapter gridAdapter = new PictureGridAdapter();
		pictureGrid.setAdapter(gridAdapter);
		pictureGrid.setOnItemClickListener(pictureClickListener);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled picker leaves the current list untouched.
		if (resultCode != RESULT_OK) return;

		if (requestCode == 1021) {
			ArrayList<String> pickedPaths = data.getStringArrayListExtra("paths");
			if (pickedPaths == null) pickedPaths = new ArrayList<String>();
			// Moves the placeholder from the old list to the end of the returned one; for example,
			// old [a, +] and picked [a, b] give [a, b, +], and a null result gives [+].
			pickedPaths.add(pickedPaths.size(), picturePaths.get(picturePaths.size() - 1));
			picturePaths = pickedPaths;
			((PictureGridAdapter) pictureGrid.getAdapter()).notifyDataSetChanged();
		}
		
	}
	
	private void uploadPictures() {
		
		Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					ArrayList<String> thumbPaths = new ArrayList<String>();
					// Subtracting one leaves out the trailing placeholder.
					int count = picturePaths.size() - 1;
					
					for(int i=0; i < count; i++) {
						Bitmap bitmap = ImageUtil.decodeSampledBitmap(picturePaths.get(i));
						if(bitmap == null) {
							UiUtils.showToast(AddNewTopicActivity.this,"Null Image!!!");
							continue;
						}
						
						// The compressed copy is saved to a file; null results are dropped, so
						// thumbPaths can be shorter than count.
						String thumbPath = ImageUtil.saveCompressed(bitmap, 200, AddNewTopicActivity.this);
						if(thumbPath != null) {
							thumbPaths.add(thumbPath);
						}
						
						// Frees the pixel memory right after saving, before the next decode, so at
						// most one full bitmap is held at a time.
						bitmap.recycle();
					}
					// Passes the result back to the main thread through uiHandler.
					Message.obtain(uiHandler, 0, thumbPaths).sendToTarget();
				}
			});
			
			thread.start();
		}
	

	private void sendTopic(String imgUrlString) {
		// The progress dialog opened in onClick is closed in onFinish, whatever the outcome.
		ServiceApi.addTopic(
				AddNewTopicActivity.this, 
				"", 
				contentEdit.getText().toString(), 
				imgUrlString, 
				new HttpCallback() {

							@Override
							public void onSuccess(String json) {
								
								Topic topicInfo = new Topic();
								try {
									JSONObject topicObj = new JSONObject(json);
									topicInfo.fillFromJson(topicObj);
									UiUtils.showToast(AddNewTopicActivity.this, "");
									Intent intent = new Intent();  
									intent.setAction("com.dravorio.dravorio.view.fragments.mMineTopicBroadCastReceiver");
									// The Topic is put into the Intent, so it must be Serializable
									// or Parcelable.
									intent.putExtra("extra_topicinfo", topicInfo);
									AddNewTopicActivity.this.sendBroadcast(intent);
									ActivityStack.finishActivity(AddNewTopicActivity.class);
								} catch (JSONException e) {
									Log.e("DravorioLog", ""+json);
								}
							}

							@Override
							public void onFinish() {
								UiUtils.dismissProgressDialog();
							}
							
							@Override
							public void onFailure(HttpException error, int errorNo, Exception e) {
								UiUtils.showToast(AddNewTopicActivity.this, "抱歉，说吧添加失败了");
								// The failure toast is shown before handling; a 401 then starts a
								// fresh login, and any other error is only logged.
								if(errorNo == 401) {
									AutoLogin.autoLogin(AddNewTopicActivity.this);
								} else {
									Log.e("DravorioLog", "添加说吧失败："+(e.getMessage() == null ? "" : e.getMessage()));
								}
							}
						});
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.tv_back:
			ActivityStack.finishActivity(AddNewTopicActivity.class);
			break;
			
		case R.id.btn_send_topic:
			// The 120-character limit counts the text after trimming, so leading and trailing
			// spaces do not count.
			String topic = contentEdit.getText().toString().trim();
			if(topic.trim().length() == 0) {
				UiUtils.showToast(AddNewTopicActivity.this, "内容不能为空哦~");
				return;
			}
			if(topic.length() > 120) {
				UiUtils.showToast(AddNewTopicActivity.this, "内容最多不超过120字哦~");
				return;
			}
			UiUtils.showProgressDialog(this, "正在发送，请稍候~");
			uploadPictures();
			break;

		default:
			break;
		}
	}

	class PictureGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return picturePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return picturePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			PictureViewHolder holder;
			if (convertView == null) {
				int padding = UiUtils.dpToPx(AddNewTopicActivity.this, 45);
				// Four cells per row: for example, a 1080 px wide screen at density 3 gives 135 px
				// padding and (1080 - 135) / 4 + 0.5 = 236.75, which truncates to 236 px square.
				int gridWidth = (int) ((getResources().getDisplayMetrics().widthPixels - padding) / 4.0 + 0.5);
				holder = new PictureViewHolder();
				// Inflating with no parent ignores the root layout params, so the square size is
				// set explicitly on the next line.
				convertView = getLayoutInflater().inflate(R.layout.grid_picture,null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(gridWidth, gridWidth));
				holder.deleteButton = (Button) convertView.findViewById(R.id.btn_delete);
				holder.picture = (ImageView) convertView.findViewById(R.id.imv_picture);
				convertView.setTag(holder);
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}

			if (position + 1 == picturePaths.size()) {
				ImageLoader.getInstance().displayImage(picturePaths.get(position), holder.picture, imageOptions, new ImageLoadListener());
				holder.deleteButton.setVisibility(View.GONE);
			} else {
				ImageLoader.getInstance().displayImage("file://" + picturePaths.get(position), holder.picture, imageOptions, new ImageLoadListener());
				holder.deleteButton.setVisibility(View.VISIBLE);
			}

			// The listener is set again on every bind, so a recycled view deletes its current
			// position rather than an old one.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							picturePaths.remove(position);
							PictureGridAdapter.this.notifyDataSetChanged();
						}
					});
			return convertView;
		}

		class PictureViewHolder {
			ImageView picture;
			Button deleteButton;
		}
	}
}
