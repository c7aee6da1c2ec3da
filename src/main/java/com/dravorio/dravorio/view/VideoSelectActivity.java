/*
 * Lets the user pick one video from the server's clock video list and returns it to the caller.
 * onCreate requests the list once, and loadCallback fills AnnoyVideoAdapter and tracks the single
 * selected item. Confirm returns result 1012 with the video under selefcted_video, or 1013 when
 * nothing is selected, and back always returns 1013.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.AnnoyVideoAdapter;
import app.api.AutoLogin;
import app.api.ServiceApi;
import app.model2.AlbumVideo;

import http.HttpCallback;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;

import exception.HttpException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSelectActivity extends DravorioBaseActivity implements View.OnClickListener {
	
	ListView listView;
	TextView backButton;
	Button confirmButton;
	
	AlbumVideo selectedVideo;
	AnnoyVideoAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_select);
		
		listView = (ListView)findViewById(R.id.lv_video_select);
		backButton = (TextView)findViewById(R.id.tv_back);
		backButton.setOnClickListener(this);
		confirmButton = (Button)findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
		ServiceApi.getClockVideoList(this, null, 1, 1000, loadCallback);
	}
		
	private HttpCallback loadCallback = new HttpCallback() {
		@Override
		public void onSuccess(String response) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				List<AlbumVideo> list = AlbumVideo.listFromJson(jsonArray);
				adapter = new AnnoyVideoAdapter(VideoSelectActivity.this, list);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// toggleSelection reports whether the tapped row is now selected, and
						// tapping a selected row again clears selectedVideo.
						if (adapter.toggleSelection(position)) {
							selectedVideo = (AlbumVideo) parent.getAdapter().getItem(position);
						} else {
							selectedVideo = null;
						}
					}
				});
			} catch (JSONException e) {}
		}

		@Override
		public void onFailure(HttpException error, int statusCode, Exception ex) {
			// A 401 response triggers AutoLogin but does not re-request the list here; other
			// failures leave the list empty.
			if (statusCode == 401) {
				AutoLogin.autoLogin(VideoSelectActivity.this);
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Clearing the selection first makes back always report 1013 with an empty Intent.
		selectedVideo = null;
		setSelectionResult();
		finish();
	}
	
	private void setSelectionResult() {		
		Intent intent = new Intent();
		if (selectedVideo != null) {
			intent.putExtra("selefcted_video", selectedVideo);
			setResult(1012, intent);
		} else {
			setResult(1013, intent);
		}		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			onBackPressed();
			break;
		case R.id.btn_confirm:
			setSelectionResult();
			finish();
			break;
		}
	}
}
