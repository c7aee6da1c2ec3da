/*
 * Hosts AnnoyVideoPushFragment and relays activity results to a Handler that a caller registers
 * through setHandler. onCreate gives the fragment the intent extras with is_push_video set to
 * true. onActivityResult turns each recognised request code into a Message, and results are
 * dropped while no handler is set.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.view.fragments.AnnoyVideoPushFragment;

public class VideoPushActivity extends DravorioBaseActivity {
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_push);
		Bundle extras = getIntent().getExtras();
		extras.putBoolean("is_push_video", true); 
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		AnnoyVideoPushFragment fragment = new AnnoyVideoPushFragment();
		fragment.setArguments(extras);
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
	}
	
	public void setHandler(Handler handler) {
	    this.handler = handler;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (handler != null) {
			// A user pick (request 1007, result 1008) becomes what 1010 carrying the
			// selefcted_user extra. A video pick (1011, 1012, the result VideoSelectActivity sets
			// on confirm) becomes what 1014 carrying selefcted_video, and obj stays null when no
			// Intent came back.
			if (requestCode == 1007 && resultCode == 1008) {
				Message message = new Message();
				message.what = 1010;
				if (data != null) {
					message.obj = data.getSerializableExtra("selefcted_user");
				}
				handler.sendMessage(message);
			} else
			if (requestCode == 1011 && resultCode == 1012) { //选择视频
				Message message = new Message();
				message.what = 1014;
				if (data != null) {
					message.obj = data.getSerializableExtra("selefcted_video");
				}
				handler.sendMessage(message);
			} else 
			if (requestCode == 1015) {
				Message message = new Message();
				message.what = 1015;
				message.obj = data;
				handler.sendMessage(message);
			} else
			if (requestCode == 1020) {
				Message message = new Message();
				message.what = 1020;
				message.obj = data;
				handler.sendMessage(message);
			} else 
		    if (requestCode == 1018) {
			    Message message = new Message();
				message.what = 1018;
				message.obj = data;
				handler.sendMessage(message);
		    }
		}
	}
}
