/*
 * Lists the device folders that contain videos. An AsyncTask loads videos through the shared
 * MediaLibrary off the main thread, and the result, grouped by folder, goes to an AlbumAdapter on
 * the main thread. A failed or empty load shows the empty-state text instead. Tapping a folder
 * opens VideoChooseActivity with the folder's name and path; that screen reads the same
 * MediaLibrary data.
 */
package com.dravorio.dravorio.video.album.video.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.album.AlbumAdapter;
import app.media.MediaLibrary;
import app.media2.MediaItem;

import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.common.view.CommonTitleView;

import java.util.LinkedHashMap;

public class VideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener,
        CommonTitleView.OnTitleClickListener {

    private ListView albumList;
    private CommonTitleView titleView;
    private TextView emptyView;
    private MediaLibrary scanner;
    private AlbumAdapter albumAdapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.album_video_listview);

        initViews();
        // Runs after initViews because the load result is placed into albumList.
        loadAlbums();
    }

    protected void initViews() {
        titleView = (CommonTitleView) findViewById(R.id.common_title_view);
        titleView.setTitleClickListener(this);
        titleView.setTitleName("视频相册");
        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        albumList = (ListView) findViewById(R.id.local_album_listview);
        albumList.setOnItemClickListener(this);
    }

    protected void loadAlbums() {
        scanner = MediaLibrary.getInstance();
        new AlbumLoadTask().execute();
    }

    /**
     * The extra keys must match those read in VideoChooseActivity.readIntentExtras. Rows only
     * exist once albumAdapter has been set, so it is not null here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        String albumName = albumAdapter.getFolderName(position);
        String albumPath = albumAdapter.getFolderPath(position);
        Intent intent = new Intent(this, VideoChooseActivity.class);
        intent.putExtra("video_album_name", albumName);
        intent.putExtra("video_album_path", albumPath);
        startActivity(intent);
    }

    /**
     * A non-empty tip is shown as plain text. A null or empty tip shows the empty-video drawable
     * above the built-in message. The visibility is applied in either case.
     */
    private void showEmptyView(int visibility, String tip) {
        if (emptyView != null) {
            emptyView.setVisibility(visibility);
            if (!TextUtils.isEmpty(tip)) {
                emptyView.setText(tip);
            } else {
                Drawable top = getResources().getDrawable(
                        R.drawable.my_video_empty);
                emptyView.setCompoundDrawablesWithIntrinsicBounds(null, top,
                        null, null);
                emptyView.setText(Html.fromHtml("本地暂无可用视频，支持小于1分钟的视频"));
            }
        }
    }

    private class AlbumLoadTask extends
            AsyncTask<Void, Void, LinkedHashMap<String, LinkedHashMap<String, MediaItem>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LinkedHashMap<String, LinkedHashMap<String, MediaItem>> doInBackground(
                Void... params) {
            // Runs on the AsyncTask's background thread.
            return queryAlbums(params);
        }

        @Override
        protected void onPostExecute(
                LinkedHashMap<String, LinkedHashMap<String, MediaItem>> result) {
            onAlbumsLoaded(result);
        }

        /**
         * Returns null when loadVideos reports failure, otherwise the folder map from the library.
         */
        protected LinkedHashMap<String, LinkedHashMap<String, MediaItem>> queryAlbums(
                Void... noArgs) {
            if (scanner.loadVideos(VideoAlbumActivity.this)) {
                return scanner.getVideosByFolder();
            }
            return null;
        }

        /**
         * Runs on the main thread. A null map sets no adapter. An empty map sets an empty adapter.
         * Both cases show the empty view.
         */
        protected void onAlbumsLoaded(
                LinkedHashMap<String, LinkedHashMap<String, MediaItem>> folders) {
            super.onPostExecute(folders);
            if (folders != null) {
                albumAdapter = new AlbumAdapter(VideoAlbumActivity.this, folders);
                albumList.setAdapter(albumAdapter);
            }
            if (folders == null || folders.size() == 0) {
                showEmptyView(View.VISIBLE, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (albumAdapter != null) {
            // Drops cached thumbnails while the screen is not in front.
            albumAdapter.clearImageCache();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (albumAdapter != null) {
            albumAdapter.reset();
        }

        // Clears the videos held by the shared library; scanner was set in loadAlbums during
        // onCreate.
        scanner.clearVideos();
    }

    @Override
    public void onTitleButtonClick(int id) {
        // Id 0 from the title bar closes this screen.
        if (id == 0) {
            finish();
        }
    }
}
