/*
 * Lists the device's photo albums and hosts the bottom bar for a 4-to-6 image pick that feeds the
 * movie maker. onCreate sets the layout, binds the views, and then initData starts AlbumLoadTask,
 * which loads images off the UI thread and fills the list through an AlbumAdapter keyed by folder.
 * Tapping an album opens ImageChooseActivity, the preview button opens ImagePreviewActivity in
 * mode 1, and the complete button starts PhotoMovieActivity. The selection is held in the
 * MediaLibrary from getInstance(), not in this activity, so on a RESULT_OK return from either
 * child screen the bottom bar is rebuilt from the library's counts.
 */
package com.dravorio.dravorio.video.album.photo.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.gallery.AlbumAdapter;
import app.media.MediaLibrary;
import app.media2.MediaItem;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.common.view.CommonTitleView;
import com.dravorio.dravorio.video.common.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 选择图片 - 相册选择
 */
public class ImageAlbumActivity extends DravorioBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, CommonTitleView.OnTitleClickListener {
    /**
     * 底部栏 - 预览
     */
    private TextView previewButton;
    /**
     * 底部栏 - "确认选择"
     */
    private TextView completeButton;
    /**
     * 底部栏 - 选择张数
     */
    private TextView selectedNumText;
    /**
     * 底部栏
     */
    private LinearLayout bottomLayout;

    /**
     * 标签栏
     */
    private LinearLayout tabLayout;
    /**
     * 图片管理对象
     */
    private MediaLibrary selectionManager;
    /**
     * 相册适配器
     */
    private AlbumAdapter albumAdapter;
    /**
     * 是否在销毁时清除临时数据
     */
    private boolean releaseOnDestroy = true;
    /**
     * The title reports clicks to this activity; button index 0 finishes the screen.
     */
    private CommonTitleView titleView;

    /**
     * 加载提示框
     */
    private LoadingDialog loadingDialog;
    /**
     * 空视图
     */
    private TextView emptyView;
    /**
     * 相册UI
     */
    private ListView albumListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three steps must run in this order: initViews needs the inflated layout, and the
        // task started by initData ends by writing to albumListView and the empty view found in
        // initViews.
        setupContentView();
        initViews();
        initData();
    }

    /**
     * 设置内容视图
     */
    protected void setupContentView() {
        setContentView(R.layout.album_photo_activity_album_listview);
    }

    /**
     * 获取控件
     */
    protected void initViews() {
        titleView = (CommonTitleView) findViewById(R.id.common_title_view);
        titleView.setTitleClickListener(this);
        titleView.setTitleName("相机胶卷");
        bottomLayout = (LinearLayout) findViewById(R.id.RelativeLayout_activity_image_preview_bottom);
        tabLayout = (LinearLayout) findViewById(R.id.linearlayout_activity_album_listview_tab);
        previewButton = (TextView) findViewById(R.id.local_image_preview_btn);
        completeButton = (TextView) findViewById(R.id.local_image_complete_btn);
        selectedNumText = (TextView) findViewById(R.id.local_image_selectdnum_text);
        albumListView = (ListView) findViewById(R.id.local_album_listview);
        emptyView = (TextView) findViewById(R.id.empty_view);
        // Starts hidden; only AlbumLoadTask shows it, when no albums load.
        emptyView.setVisibility(View.GONE);

        albumListView.setOnItemClickListener(this);
        previewButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        loadingDialog = new LoadingDialog(this);
        selectionManager = MediaLibrary.getInstance();
        // Passes 4 and 6 to the library; startMovieActivity separately checks the same 4-to-6
        // range on the selected count, as do the other two screens, so a change here needs
        // matching changes there.
        selectionManager.setLimits(4, 6);
        // Shown before the task starts so it covers the whole background load; onPostExecute
        // dismisses it when a non-null result arrives.
        loadingDialog.show();
        new AlbumLoadTask().execute();
    }

    /**
     * 图片相册选项 - 点击
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The key is what ImageChooseActivity uses to look up the folder in getImagesByFolder(),
        // while the name is only shown as that screen's title.
        String folder = albumAdapter.getAlbumKey(position);
        String path = albumAdapter.getAlbumName(position);
        Intent intent = new Intent(ImageAlbumActivity.this,
                ImageChooseActivity.class);
        intent.putExtra("image_album_name", folder);
        intent.putExtra("image_album_path", path);
        // Request code 8 is matched in onActivityResult; the child returns RESULT_OK only when the
        // library has a selection.
        startActivityForResult(intent, 8);
    }

    /**
     * 显示空视图
     */
    private void updateEmptyView(int visibility, String text) {
        if (emptyView != null) {
            emptyView.setVisibility(visibility);
            // A non-empty text replaces only the message; null or an empty string also installs
            // the empty-album image above the default text.
            if (!TextUtils.isEmpty(text)) {
                emptyView.setText(text);
            } else {
                Drawable drawableTop = getResources().getDrawable(R.drawable.image_empty);
                emptyView.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
                emptyView.setText(Html.fromHtml("本地相册为空"));
            }
        }
    }

    /**
     * 界面 - 暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (albumAdapter != null) {
            // Null-checked because the adapter exists only after a non-null load result.
            albumAdapter.pauseLoading();
        }
    }

    /**
     * 界面 - 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (albumAdapter != null) {
            albumAdapter.clear();
        }
        // The flag is false once onSaveInstanceState has run, so the library's images are kept
        // across a destroy that may be followed by recreation; otherwise leaving the screen clears
        // them.
        if (releaseOnDestroy) {
            selectionManager.clearImages();
            releaseOnDestroy = true;
        }
    }

    /**
     * 界面 - 保存实例
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        releaseOnDestroy = false;
    }

    /**
     * 标题栏 - 按钮点击
     */
    @Override
    public void onTitleButtonClick(int index) {
        switch (index) {
            case 0:
                finish();
                break;
        }
    }

    /**
     * Activity - 返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both children (8 for an album, 10 for the preview) can change the shared selection, so
        // either result triggers the same refresh; canceled results leave the bar untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8:
                    refreshSelectionState();
                    break;
                case 10:
                    refreshSelectionState();
                    break;
            }
        }
    }

    /**
     * 刷新选择状态
     */
    private void refreshSelectionState() {
        Log.i("info","------+");
        // After a return, the bottom bar is swapped for the tab layout, and the count text is
        // formatted from the library's current and maximum counts, for example 3 and 6.
        bottomLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        selectedNumText.setText(Html.fromHtml(getString(
                R.string.image_select_num,
                selectionManager.getSelectedCount(),
                selectionManager.getMaxCount())));
        // Complete is enabled only when something is selected and the count reaches the minimum;
        // with a minimum of 4, three picks leave it disabled.
        if (selectionManager.hasSelected()
                && selectionManager.getSelectedCount() >= selectionManager
                .getMinCount()) {
            completeButton.setEnabled(true);
        } else {
            completeButton.setEnabled(false);
        }
    }

    /**
     * 点击响应
     */
    @Override
    public void onClick(View v) {
        long id = v.getId();
        if (id == R.id.local_image_preview_btn) {
            openPreview();
        } else if (id == R.id.local_image_complete_btn) {
            startMovieActivity();
        }
    }

    /**
     * Buffers reused across previews; selectedMap is replaced by the library's map on each
     * preview.
     */
    private LinkedHashMap<String, Boolean> selectedMap = new LinkedHashMap<String, Boolean>();
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    //预览图片
    private void openPreview() {
        // Cleared first because the list is a field reused by every preview.
        selectedPaths.clear();
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        // The cast requires getSelected() to return a LinkedHashMap at runtime; its insertion
        // order becomes the page order in the preview.
        selectedMap = (LinkedHashMap<String, Boolean>) selectionManager.getSelected();
        for (Map.Entry<String, Boolean> entry : selectedMap.entrySet()) {
            String path = entry.getKey().toString();
            selectedPaths.add(path);
        }
        Log.i("info", "-------" + selectedPaths.toString());
        // Extra "0" carries the preview mode; 1 tells ImagePreviewActivity that the list is the
        // current selection rather than a whole album.
        intent.putExtra("0", 1);
        intent.putStringArrayListExtra("images", selectedPaths);
        startActivityForResult(intent, 10);
    }

    //进入制作
    private void startMovieActivity() {
        HashMap<String, Boolean> hashMap = selectionManager.getSelected();
        // Outside the 4-to-6 range the tap does nothing and shows no message; for example, 3 or 7
        // selections return here.
        if(hashMap == null || hashMap.size() < 4 || hashMap.size() > 6) return;
        // Paths follow the map's iteration order, which is the order PhotoMovieActivity receives
        // under "paths".
        ArrayList<String> paths = new ArrayList<>(hashMap.size());
        for(Map.Entry<String,Boolean> entry : hashMap.entrySet()){
            paths.add(entry.getKey());
        }
        Intent intent = new Intent(ImageAlbumActivity.this, PhotoMovieActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("paths",paths);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 相册载入线程
     */
    private class AlbumLoadTask extends AsyncTask<Void, Void, LinkedHashMap<String, LinkedHashMap<String, MediaItem>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread and returns null when loadImages reports failure; otherwise it
         * returns the map of folder key to that folder's images.
         */
        @Override
        protected LinkedHashMap<String, LinkedHashMap<String, MediaItem>> doInBackground(
                Void... params) {
            LinkedHashMap<String, LinkedHashMap<String, MediaItem>> map = null;
            if (selectionManager.loadImages(ImageAlbumActivity.this)) {
                map = selectionManager.getImagesByFolder();
            }
            return map;
        }

        @Override
        protected void onPostExecute(
                LinkedHashMap<String, LinkedHashMap<String, MediaItem>> result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so it may touch views; a null result leaves
            // albumAdapter unset, which is why onPause and onDestroy null-check it.
            if (null != result) {
                albumAdapter = new AlbumAdapter(ImageAlbumActivity.this, result);
                loadingDialog.dismiss();
                albumListView.setAdapter(albumAdapter);
            }
            // Both a failed load and a load with zero folders show the empty view with its default
            // text and image.
            if (result == null || result.size() == 0) {
                updateEmptyView(View.VISIBLE, null);
            }
        }
    }
}
