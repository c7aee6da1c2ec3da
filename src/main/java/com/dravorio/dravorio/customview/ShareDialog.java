/*
 * A dialog pinned to the bottom of the screen where the user picks one share target (Weibo, QQ,
 * Qzone, WeChat timeline or WeChat chat) and sends the given AlbumVideo's title and link through
 * that service's SDK. Tapping a target icon marks it selected and relabels the share button;
 * tapping share then dispatches on whichever icon is selected. The QQ client is a static field on
 * DravorioBaseActivity, created lazily by the QQ paths and released when the dialog is dismissed.
 * The context must be an Activity, because each share call casts it to one.
 */
package com.dravorio.dravorio.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.model2.AlbumVideo;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class ShareDialog extends Dialog{

	ImageView weiboView;
	ImageView qqView;
	ImageView qqZoneView;
	Button shareButton;
	Button cancelButton;
	ImageView wechatView;
	ImageView wechatFriendView;
	/**
	 * Share button labels for each target, swapped in by the click listener when an icon is
	 * tapped.
	 */
	private String weiboShareText="";
	private String qqShareText="";
	private String qqZoneShareText="";
	private String wechatShareText="分享到朋友圈";
	private String wechatFriendShareText="";
	
	private Context context;
	/**
	 * When null, tapping share does nothing, since every branch of shareSelected checks it.
	 */
	private AlbumVideo shareInfo;
	/**
	 * One listener serves every icon and both buttons, switching on the view id.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imv_weibo:
				selectView(weiboView);
				shareButton.setText(weiboShareText);
				break;
			case R.id.imv_qq:
				selectView(qqView);
				shareButton.setText(qqShareText);
				break;
			case R.id.imv_qqzone:
				selectView(qqZoneView);
				shareButton.setText(qqZoneShareText);
				break;
			case R.id.imv_share_wechat:
				selectView(wechatView);
				shareButton.setText(wechatShareText);
				break;
			case R.id.imv_share_wechat_friend:
				selectView(wechatFriendView);
				shareButton.setText(wechatFriendShareText);
				break;
			case R.id.btn_share:
				shareSelected();
				break;
			case R.id.btn_cancle:
				dismiss();
				break;
			default:
				break;
			}
		}
	};
	public ShareDialog(Context context,AlbumVideo shareInfo){
		super(context, R.style.Dialog_share);
		this.context=context;
		this.shareInfo=shareInfo;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before any content is set, and initViews sets the
		// content afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initViews();
		setOnDismissListener(dismissListener);
	}
	@SuppressLint("InflateParams") 
	private void initViews(){
		View view=LayoutInflater.from(context).inflate(R.layout.custom_share_view, null);
		weiboView=(ImageView) view.findViewById(R.id.imv_weibo);
		// Weibo starts selected, matching the initial button label set below, so share works
		// without first tapping an icon.
		weiboView.setSelected(true);
		qqView=(ImageView) view.findViewById(R.id.imv_qq);
		qqZoneView=(ImageView) view.findViewById(R.id.imv_qqzone);
		wechatView=(ImageView) view.findViewById(R.id.imv_share_wechat);
		wechatFriendView=(ImageView) view.findViewById(R.id.imv_share_wechat_friend);
		shareButton=(Button)view.findViewById(R.id.btn_share);
		shareButton.setText(weiboShareText);
		cancelButton=(Button)view.findViewById(R.id.btn_cancle);

		weiboView.setOnClickListener(clickListener);
		qqView.setOnClickListener(clickListener);
		qqZoneView.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		wechatView.setOnClickListener(clickListener);
		wechatFriendView.setOnClickListener(clickListener);
		wechatView.setOnClickListener(clickListener);
		setContentView(view);

		// Zero decor padding, MATCH_PARENT width and BOTTOM gravity make the dialog a full-width
		// sheet along the bottom edge.
		Window window = getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
	}
	private void shareSelected() {
		// selectView keeps exactly one icon selected, so at most one branch runs.
		if (weiboView.isSelected()&&shareInfo!=null) {
			shareToWeibo();
		}
		else if(qqView.isSelected()&&shareInfo!=null){
			shareToQq();
		}
		else if(qqZoneView.isSelected()&&shareInfo!=null){
			shareToQzone();
		}
		else if(wechatView.isSelected()&&shareInfo!=null){
			shareToWechat(SendMessageToWX.Req.WXSceneTimeline);
		}else if(wechatFriendView.isSelected()&&shareInfo!=null){
			shareToWechat(SendMessageToWX.Req.WXSceneSession);
		}
	}
	private void shareToWeibo() {
		IWeiboShareAPI weiboShareApi = WeiboShareSDK.createWeiboAPI(context, "");
		if(weiboShareApi.registerApp()){
			Log.i("ShareLog", "");
		}
		else{
			Log.i("ShareLog", "");
		}
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.textObject = buildTextObject();
		weiboMessage.mediaObject = buildVideoObject();
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as the request's transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		// With the Weibo app installed, the request goes straight to it. Otherwise the SDK
		// overload that takes auth info, a token and an auth listener is used, and only its
		// completion callback shows a toast and closes the dialog.
		if (weiboShareApi.isWeiboAppInstalled()) {
			weiboShareApi.sendRequest((Activity)context, request);
		}
		else{
			AuthInfo authInfo=new AuthInfo(context, "", "https://api.weibo.com/oauth2/default.html",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			Oauth2AccessToken accessToken=new Oauth2AccessToken();
			accessToken.setUid("");
			accessToken.setToken("");
			accessToken.setRefreshToken("");
			accessToken.setExpiresTime(0);
			String token = "";
			if (accessToken != null) {
				token = accessToken.getToken();
			}
			weiboShareApi.sendRequest((Activity)context, request, authInfo, 
					token, new WeiboAuthListener() {
				
				@Override
				public void onWeiboException(WeiboException exception) {
					
				}
				
				@Override
				public void onComplete(Bundle bundle) {
					Toast.makeText(context, "已经分享到您的微博", Toast.LENGTH_SHORT).show();
					dismiss();
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	private TextObject buildTextObject(){
		TextObject textObject = new TextObject();
		textObject.text ="" +shareInfo.getForwardTitle();
		return textObject;
	}
	private VideoObject buildVideoObject(){
		VideoObject videoObject = new VideoObject();
	    // A random GUID identifies the media object; the thumbnail is a bundled drawable, not the
	    // video's own image.
	    videoObject.identify = Utility.generateGUID();
	    videoObject.title = shareInfo.getForwardTitle();
	    videoObject.description = shareInfo.getForwardTitle();
	    videoObject.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_anoy_default_back));
	    videoObject.actionUrl = shareInfo.getShareUrl();
	    videoObject.dataUrl = "";
	    videoObject.dataHdUrl = "";
	    videoObject.duration = 10;
	    videoObject.defaultText = "示例视频分享";
	    return videoObject;
	}
	private void shareToQq() {
	    // Final so the background thread can read it; title and summary both use the forward
	    // title, and the image is the video's image URL.
	    final Bundle post_params = new Bundle();
		post_params.putString("title", shareInfo.getForwardTitle());// 标题
		post_params.putString("targetUrl", shareInfo.getShareUrl());// 这条分享消息被好友点击后的跳转URL
		post_params.putString("summary", shareInfo.getForwardTitle());
		post_params.putString("imageUrl", shareInfo.getVideo().getImageUrl());
		post_params.putString("appName", "");
		post_params.putInt("req_type", 1);
		post_params.putInt("cflag", 0x00);
		// Creates the shared client only while the static field is still null, so later shares
		// reuse it.
		if (DravorioBaseActivity.qqTencent==null) {
			DravorioBaseActivity.qqTencent=Tencent.createInstance("",context);
		}
		// The SDK call runs on a new thread; the outcome comes back through qqListener.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DravorioBaseActivity.qqTencent.shareToQQ((Activity)ShareDialog.this.context, post_params, ShareDialog.this.qqListener);
			}
		}).start();
	}
	private void shareToQzone() {
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", shareInfo.getForwardTitle());// 标题
		params.putString("summary", shareInfo.getForwardTitle());// 摘要
		params.putString("targetUrl", shareInfo.getShareUrl());// 这条说说被好友点击后的跳转URL
		params.putString("appName", "");// 应用程序名称
		// Qzone takes a list of image URLs; here it holds only the video's image.
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(shareInfo.getVideo().getImageUrl());
		params.putStringArrayList("imageUrl", imageUrls);// 图片地址
		if (DravorioBaseActivity.qqTencent==null) {
			DravorioBaseActivity.qqTencent=Tencent.createInstance("",context);
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				DravorioBaseActivity.qqTencent.shareToQzone((Activity)ShareDialog.this.context, params, ShareDialog.this.qqListener);
			}
		}).start();

	}
	/**
	 * scene picks timeline or chat. Building and sending the message, including decoding the
	 * launcher icon, run on a background thread.
	 */
	private void shareToWechat(final int scene) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				IWXAPI wxApi=WXAPIFactory.createWXAPI(context, "", false);
				WXVideoObject videoObject=new WXVideoObject();
				videoObject.videoUrl=shareInfo.getShareUrl();
				WXMediaMessage media=new WXMediaMessage(videoObject);
				media.title=shareInfo.getForwardTitle();
				media.description=shareInfo.getForwardTitle();
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				// The icon is compressed to JPEG at quality 60 for the thumbnail bytes, and the
				// size is logged in kilobytes.
				media.thumbData=UiUtils.compressToJpeg(bm, true, 60);
				System.out.println(media.thumbData.length/1024+" .....");
				SendMessageToWX.Req req=new SendMessageToWX.Req();
				req.transaction=buildTransactionId("video");
				req.message=media;
				req.scene=scene;
				wxApi.sendReq(req);
			}
		}).start();
	}
	private String buildTransactionId(String type){
		// Appends the millisecond clock to the type; e.g. "video" at 1234 ms gives "video1234",
		// and a null type gives just "1234".
		return type==null ? String.valueOf(System.currentTimeMillis()) : type+String.valueOf(System.currentTimeMillis());
	}
	/**
	 * Clears every icon before selecting the given one, keeping the single-selection rule that
	 * shareSelected relies on.
	 */
	private void selectView(View view){
		qqView.setSelected(false);
		qqZoneView.setSelected(false);
		weiboView.setSelected(false);
		wechatView.setSelected(false);
		wechatFriendView.setSelected(false);
		view.setSelected(true);
	}
	/**
	 * Shared by the QQ and Qzone shares: an error toasts the SDK message, success shows a toast
	 * and closes the dialog, and cancel does nothing.
	 */
	IUiListener qqListener=new IUiListener() {
		
		@Override
		public void onError(UiError error) {
			UiUtils.showToast(context, error.errorMessage+"");
		}
		
		@Override
		public void onComplete(Object response) {
			UiUtils.showToast(context, "");
			dismiss();
		}
		
		@Override
		public void onCancel() {
		}
	};
	/**
	 * Runs on every dismiss, including the one after a successful share, and releases the shared
	 * QQ client's resources when one exists.
	 */
	DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (DravorioBaseActivity.qqTencent != null)
				DravorioBaseActivity.qqTencent.releaseResource();
		}
	};
}
