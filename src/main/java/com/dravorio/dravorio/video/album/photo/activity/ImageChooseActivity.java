/*
 * Shows the images of one album in a grid and lets the user pick them, with the bottom bar
 * tracking the selection kept in MediaLibrary. setupContentView reads the album key and display
 * name from the intent and gets the library. initViews builds a LocalImageAdapter around that
 * library, and initData copies the album's items from getImagesByFolder() into imageItems and
 * imagePaths. Tapping a cell opens ImagePreviewActivity on the whole album at that position, the
 * preview button opens it on the selection only, and the complete button starts
 * PhotoMovieActivity. Leaving by back or the title button reports RESULT_OK only when something is
 * selected, which the album screen uses to refresh.
 */
package com.dravorio.dravorio.video.album.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import app.gallery.LocalImageAdapter;
import app.media.MediaLibrary;
import app.media2.MediaItem;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.common.view.CommonTitleView;
import com.dravorio.dravorio.video.common.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择图片 - 相册内图片选择
 */
public class ImageChooseActivity extends DravorioBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, LocalImageAdapter.SelectionListener,
        CommonTitleView.OnTitleClickListener {
    /**
     * 图片UI
     */
    private GridView imageGrid;
    /**
     * 图片预览
     */
    private TextView previewButton;
    /**
     * 确认选择
     */
    private TextView completeButton;
    /**
     * 已选张数
     */
    private TextView selectedNumText;
    /**
     * 图片管理者
     */
    private MediaLibrary selectionManager;
    /**
     * 相册名称
     */
    private String albumName;
    /**
     * 相册文件的名字
     */
    private String albumPath;

    /**
     * 图片适配器
     */
    private LocalImageAdapter imageAdapter;

    /**
     * Title button index 0 behaves like the back key.
     */
    private CommonTitleView titleView;

    /**
     * 图片列表
     */
    private List<MediaItem> imageItems = new ArrayList<MediaItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView();
        initViews();
        initData();
    }

    /**
     * 设置内容视图
     */
    protected void setupContentView() {
        setContentView(R.layout.album_photo_activity_image_listview);
        // Missing extras leave these fields null; albumName is the folder key used in
        // loadAlbumImages, and albumPath is only shown as the title.
        if (getIntent() != null) {
            albumName = getIntent().getStringExtra("image_album_name");
            albumPath = getIntent().getStringExtra("image_album_path");
        }
        // Set here because initViews passes it to the adapter, so it must exist before that step.
        selectionManager = MediaLibrary.getInstance();
    }

    /**
     * 获取控件
     */
    protected void initViews() {
        titleView = (CommonTitleView) findViewById(R.id.common_title_view);
        titleView.setTitleClickListener(this);
        // The title shows the album name that was sent as "image_album_path".
        titleView.setTitleName(albumPath);
        imageGrid = (GridView) findViewById(R.id.local_image_gridview);
        previewButton = (TextView) findViewById(R.id.local_image_preview_btn);
        completeButton = (TextView) findViewById(R.id.local_image_complete_btn);
        selectedNumText = (TextView) findViewById(R.id.local_image_selectdnum_text);
        imageAdapter = new LocalImageAdapter(this, selectionManager);
        imageGrid.setAdapter(imageAdapter);
        // This activity receives onSelectionChanged, which refreshes the buttons whenever the
        // adapter reports a change.
        imageAdapter.setSelectionListener(this);
        imageGrid.setOnItemClickListener(this);
        previewButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    protected void initData() {
        loadAlbumImages();
    }

    /**
     * 加载相册图片
     */
    private void loadAlbumImages() {
        LinkedHashMap<String, LinkedHashMap<String, MediaItem>> imageFolders;
        // getImagesByFolder() must return a non-null map here, which needs the album screen's
        // earlier load; a folder key with no entry leaves imageItems empty.
        imageFolders = selectionManager.getImagesByFolder();
        LinkedHashMap<String, MediaItem> images = imageFolders.get(albumName);
        imageItems.clear();
        if (images != null && images.entrySet() != null) {
            for (Map.Entry<String, MediaItem> imageItem : images.entrySet()) {
                imageItems.add(imageItem.getValue());
            }
        }
        // imagePaths is appended to, not cleared, and is built once per creation; its order
        // matches imageItems, so a grid position indexes the same image in the preview.
        for (int i = 0; i < imageItems.size(); i++) {
            imagePaths.add(imageItems.get(i).getPath());
        }
        // The buttons are refreshed before the adapter gets the items; refreshButtons reads only
        // imageItems and the library counts.
        refreshButtons();
        imageAdapter.setImages(imageItems);
    }

    /**
     * 刷新按钮状态
     */
    protected void refreshButtons() {
        // An empty album disables both buttons and clears the count text instead of showing a zero
        // count.
        if (imageItems.size() > 0) {
            // Complete needs the minimum count, while preview needs at least one selection; for
            // example, 2 picks enable preview but not complete when the minimum is 4.
            if (selectionManager.hasSelected()
                    && selectionManager.getSelectedCount() >= selectionManager
                    .getMinCount()) {
                completeButton.setEnabled(true);
            } else {
                completeButton.setEnabled(false);
            }
            if (selectionManager.hasSelected()
                    && selectionManager.getSelectedCount() > 0) {
                previewButton.setEnabled(true);
            } else {
                previewButton.setEnabled(false);
            }

            selectedNumText.setText(Html.fromHtml(getString(
                    R.string.image_select_num,
                    selectionManager.getSelectedCount(),
                    selectionManager.getMaxCount())));
        } else {
            previewButton.setEnabled(false);
            completeButton.setEnabled(false);
            selectedNumText.setText(null);
        }

    }

    /**
     * 按钮响应 - 点击
     */
    @Override
    public void onClick(View v) {
        long id = v.getId();
        if (id == R.id.local_image_preview_btn) {
            openPreview();
        } else if (id == R.id.local_image_complete_btn) {
            openMovieMaker();
        }
    }

    private LinkedHashMap<String, Boolean> selectedMap = new LinkedHashMap<String, Boolean>();
    private ArrayList<String> selectedNames = new ArrayList<String>();
    /**
     * Paths of this album at the same indexes as imageItems, sent whole to the preview when a cell
     * is tapped.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

    //预览图片
    private void openPreview() {
        selectedNames.clear();
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        // The cast requires getSelected() to return a LinkedHashMap at runtime; its insertion
        // order sets the page order.
        selectedMap = (LinkedHashMap<String, Boolean>) selectionManager.getSelected();
        for (Map.Entry<String, Boolean> entry : selectedMap.entrySet()) {
            String name = entry.getKey().toString();
            selectedNames.add(name);
        }
        Log.i("info", "-------" + selectedNames.toString());
        // Mode 1 previews only the selected paths; request code 1 brings the result back to
        // onActivityResult.
        intent.putExtra("0", 1);
        intent.putStringArrayListExtra("images", selectedNames);
        startActivityForResult(intent, 1);
    }

    /**
     * 返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A preview (request 1) may have toggled selections, so both the cells and the
                // buttons are redrawn; the movie maker (request 2) only redraws the cells.
                case 1:
                    imageAdapter.notifyDataSetChanged();
                    refreshButtons();
                    break;
                case 2:
                    imageAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }


    /**
     * 图片选项 - 点击
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
        // Mode 0 with the "postion" extra, spelled as the preview reads it, opens the full album
        // at the tapped cell, relying on imagePaths and the grid sharing indexes.
        intent.putStringArrayListExtra("images", imagePaths);
            intent.putExtra("0", 0);
            intent.putExtra("postion", position);
            startActivityForResult(intent, 1);
    }

    /**
     * Activity 暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        imageAdapter.pauseLoading();
    }

    /**
     * Activity销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageAdapter != null) {
            imageAdapter.clear();
        }
    }

    /**
     * 重新开始 - 刷新数据
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (imageAdapter != null) {
            // Redraws the cells on return so the check marks match any change made in another
            // screen.
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 监听变化 - 刷新按钮
     */
    @Override
    public void onSelectionChanged() {
        refreshButtons();
    }

    /**
     * 按钮响应(标题) - 点击
     */
    @Override
    public void onTitleButtonClick(int index) {
        switch (index) {
            case 0:
                ToastUtil.cancel();
                // RESULT_OK is set only for a non-empty selection, so the album screen refreshes
                // its bar only then.
                if (selectionManager.hasSelected()) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    //进入制作
    private void openMovieMaker() {
        HashMap<String, Boolean> hashMap = selectionManager.getSelected();
        // Same 4-to-6 guard as the album screen; outside that range the tap is ignored.
        if(hashMap == null || hashMap.size() < 4 || hashMap.size() > 6) return;
        ArrayList<String> paths = new ArrayList<>(hashMap.size());
        for(Map.Entry<String,Boolean> entry : hashMap.entrySet()){
            paths.add(entry.getKey());
        }
        Intent intent = new Intent(ImageChooseActivity.this, PhotoMovieActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("paths",paths);
        intent.putExtras(bundle);
        // Request code 2 makes onActivityResult redraw the cells after a RESULT_OK return.
        startActivityForResult(intent, 2);
    }

    /**
     * 返回键 - 点击
     */
    @Override
    public void onBackPressed() {
        ToastUtil.cancel();
        if (selectionManager.hasSelected()) {
            setResult(RESULT_OK);
        }
        finish();
    }
}
