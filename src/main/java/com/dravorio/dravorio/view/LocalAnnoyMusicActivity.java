/*
 * Lists the audio that MusicLoader reads through the content resolver. A tapped row is sent back
 * to the caller as the extra "selected_music" with result code 1018, and the screen then finishes.
 */
package com.dravorio.dravorio.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.MusicListAdapter;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MusicLoader;

import java.util.List;

public class LocalAnnoyMusicActivity extends DravorioBaseActivity {
	
	ListView musicListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_annoy_local_music);
		musicListView = (ListView) findViewById(R.id.lv_local_music);
		List<MusicLoader.MusicInfo> musicList = MusicLoader.from(getContentResolver()).load();
		MusicListAdapter adapter = new MusicListAdapter(this, musicList);
		musicListView.setAdapter(adapter);
		musicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read back from the adapter, so it is the same object the tapped row
				// shows.
				MusicLoader.MusicInfo info = (MusicLoader.MusicInfo) parent.getAdapter().getItem(position);
				Intent data = new Intent();
				data.putExtra("selected_music", info);
				setResult(1018, data);
				finish();
			}
		});
		// The back label goes through onBackPressed, so it behaves like the hardware Back key.
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
