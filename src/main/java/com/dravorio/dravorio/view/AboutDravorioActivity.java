package com.dravorio.dravorio.view;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.UiUtils;

import java.util.Calendar;

public class AboutDravorioActivity extends DravorioBaseActivity {
	
	
	
	TextView updateText, versionText;
	View updateLayout;
	/**
	 * Stays 0 when the package lookup below fails.
	 */
	int versionCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_dravorio);
		
		TextView backView = (TextView) findViewById(R.id.tv_back);
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				finish();
			}});
		
		versionText = (TextView) findViewById(R.id.tv_dravorio_version);
		PackageManager manager = getPackageManager(); 
		try {
			// Flag 0 asks for no extra package details; version fields are filled regardless.
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
			String version = info.versionName;
			
			// Appending "" makes a null versionName show as the text "null" instead of throwing.
			versionText.setText(version + "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		updateText = (TextView) findViewById(R.id.tv_need_update);
		updateLayout = findViewById(R.id.rl_update_layout);
		setSystemUiVisibility(findViewById(R.id.root_view));
		
		TextView copyrightText = (TextView) findViewById(R.id.tv_copyright);
		StringBuffer sb = new StringBuffer();
		sb.append("示例传媒集团 版权所有\n ");
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// In the first year the notice shows a single year; any later year Y gives the range
		// "2015-Y".
		if(currentYear == 2015) {
			sb.append("Copyright © 2015\n ");
		} else {
			sb.append("Copyright © 2015").append("-").append(currentYear).append("\n");
		}
		sb.append("Example Media Group\n").append("All Rights Reserved.");
		copyrightText.setText(sb.toString());;
		
		// Must run after updateText and updateLayout are bound above.
		showUpdateInfo();
	}
	
	
	private void showUpdateInfo() {
		
		
		SharedPreferences preference = getSharedPreferences("dravorio_local_data", MODE_PRIVATE);
		// The update flag and the url, content and vname keys are only read here; when the flag is
		// absent or false, the up-to-date text is shown.
		boolean hasNew = preference.getBoolean("new_remote_app_ver", false);
		if(hasNew) {
			final String url = preference.getString("new_remote_app_url", null);
			final String content = preference.getString("new_remote_app_content", null);
			String newVersion = preference.getString("new_remote_app_vname", null);
			
			// A missing vname shows as "null" because of the "" concatenation.
			updateText.setText(newVersion + "");
			
			updateLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// The stored release notes become the dialog message; the second listener
					// leaves cancel as a no-op.
					UiUtils.showConfirmDialog(AboutDravorioActivity.this, content, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download runs in the system download service, so it keeps going
							// after this activity finishes.
							DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
							Uri uri = Uri.parse(url);
							DownloadManager.Request request = new DownloadManager.Request(uri);
					        //设置允许使用的网络类型，这里是移动网络和wifi都可以  
					        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);    
					        //设置通知栏是否可见  
					        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
					        // enqueue returns a download id, which is not kept, so this screen
					        // cannot track or cancel the download.
					        dm.enqueue(request);
					        
						}
					}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
				}
			});
			
		} else {
			updateText.setText("当前是最新版本");
		}
	}
}
