/*
 * Pages through images full screen and lets the user check or uncheck each one, writing every
 * change straight into the MediaLibrary selection. The caller picks the mode with the int extra
 * "0": 0 shows a whole album from the "postion" index, and 1 shows the current selection from the
 * first page; either list arrives as "images". bindViews reads the extras, builds the
 * PhotoPagerAdapter, sets the first page, title, count and check box, and only then registers
 * listeners. onPageSelected keeps currentPosition and the box in step with the visible page,
 * onCheckedChanged adds or removes that page's path, and the OK button, enabled only for 4 to 6
 * selections, opens PhotoMovieActivity.
 */
package com.dravorio.dravorio.video.album.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.gallery.PhotoPagerAdapter;
import app.media.MediaLibrary;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.video.album.photo.view.MyViewPager;
import com.dravorio.dravorio.video.common.view.CommonTitleView;
import com.dravorio.dravorio.video.common.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择图片 - 预览界面
 */
public class ImagePreviewActivity extends DravorioBaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        CommonTitleView.OnTitleClickListener {
    /**
     * 预览类型
     */
    private int previewMode;
    /**
     * 图片ViewPage
     */
    private MyViewPager viewPager;
    /**
     * 图片管理者
     */
    private MediaLibrary selectionManager;
    /**
     * 确认按钮
     */
    private TextView okButton;
    /**
     * 已选张数
     */
    private TextView selectedNumText;

    /**
     * 选中标识
     */
    private CheckBox checkBox;
    /**
     * 图片列表
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * 预览图片路径
     */
    private ArrayList<String> previewPaths = new ArrayList<String>();
    /**
     * 图片适配器
     */
    private PhotoPagerAdapter pagerAdapter;

    /**
     * 顶部栏
     */
    private CommonTitleView titleView;
    /**
     * 底部栏
     */
    private LinearLayout bottomLayout;

    /**
     * 当前位置
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews does all the setup through bindViews, which needs the layout from
        // setupContentView and the library it fetches; initData is empty.
        setupContentView();
        initViews();
        initData();
    }

    /**
     * 设置内容试图
     */
    protected void setupContentView() {
        // Fetched before the layout because bindViews reads the selection right after.
        selectionManager = MediaLibrary.getInstance();
        setContentView(R.layout.album_photo_activity_image_preview);
    }

    /**
     * 获取控件
     */
    protected void initViews() {
        bindViews();
    }

    /**
     * 初始化数据
     */
    protected void initData() {

    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        titleView = (CommonTitleView) findViewById(R.id.common_title_view);
        titleView.setTitleClickListener(this);
        okButton = (TextView) findViewById(R.id.btn_activity_image_preview_ok);
        selectedNumText = (TextView) findViewById(R.id.textview_activity_image_preview_selected);
        checkBox = (CheckBox) findViewById(R.id.CheckBox_activity_image_preview_checkBox);
        viewPager = (MyViewPager) findViewById(R.id.MyViewPager_activity_image_preview_VP);
        bottomLayout = (LinearLayout) findViewById(R.id.RelativeLayout_activity_image_preview_bottom);
        Intent intent = getIntent();
        // previewPaths is assigned the same list object, not a copy, so both names index the same
        // paths.
        imagePaths = intent.getStringArrayListExtra("images");
        previewPaths = imagePaths;
        previewMode = intent.getIntExtra("0", 0);
        pagerAdapter = new PhotoPagerAdapter(this, imagePaths, titleView,bottomLayout );
        // A missing position defaults to 0; mode 1 callers send none, so a preview of the
        // selection starts on the first page.
        currentPosition = intent.getIntExtra("postion", 0);

        viewPager.setAdapter(pagerAdapter);
        int selectNum = selectionManager.getSelected().size();
        // In mode 0 the title reads position of album size (tapping the third of 20 cells gives 3
        // and 20), and the box is checked only if that path is already selected.
        if (previewMode == 0) {
            viewPager.setCurrentItem(currentPosition);
            selectedNumText.setText(Html.fromHtml(getString(
                    R.string.image_select_num,
                    selectNum, 6)));
            titleView.setTitleName(getString(
                    R.string.title_image_select_chang_num, currentPosition + 1,
                    imagePaths.size()));
            Log.i("info", "position=" + currentPosition);
            if (selectionManager.getSelected().containsKey(
                    previewPaths.get(currentPosition)))
                checkBox.setChecked(true);
        } else if (previewMode == 1) {
            // Mode 1 checks the box unconditionally because every page comes from the selection,
            // and the title total is the selection count.
            viewPager.setCurrentItem(currentPosition);
            checkBox.setChecked(true);
            selectedNumText.setText(Html.fromHtml(getString(
                    R.string.image_select_num,
                    selectNum,
                    6)));
            titleView.setTitleName(getString(
                    R.string.title_image_select_chang_num, currentPosition + 1,
                    selectNum));
        }

        // Listeners are attached after the initial setChecked calls, so those calls do not reach
        // onCheckedChanged and leave the selection unchanged.
        okButton.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(this);

        viewPager.setOnPageChangeListener(this);
        checkBox.setOnClickListener(this);
        // OK is enabled only for 4 to 6 selections, the same range that openMovieMaker requires.
        if (selectNum >= 4 && selectNum <= 6) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CheckBox_activity_image_preview_checkBox:
                // A click first toggles the box and runs onCheckedChanged, then this handler; with
                // 6 selected, checking a seventh makes the size 7, so the toast shows and
                // setChecked(false) runs onCheckedChanged again to remove it, back to 6.
                if (selectionManager.getSelected().size() > 6) {
                    Log.i("info", "num=" + selectionManager.getSelected().size());
                    ToastUtil.show(ImagePreviewActivity.this,R.string.hundred_check_image_num);
                    checkBox.setChecked(false);
                }
                break;
            case R.id.btn_activity_image_preview_ok:
                openMovieMaker();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch acts only when the box and the map disagree, so setChecked calls from
        // onPageSelected, which copy the map's state, change nothing.
        int selectNum = selectionManager.getSelected().size();
        if (isChecked) {
            if (!(selectionManager.getSelected()
                    .containsKey(previewPaths.get(currentPosition)))) {
                // The path is put into the map returned by getSelected() and also passed to
                // select, and the count text is rebuilt against a literal maximum of 6.
                selectionManager.getSelected()
                        .put(previewPaths.get(currentPosition), true);
                selectionManager.select((previewPaths.get(currentPosition)));
                selectNum = selectionManager.getSelected().size();
                selectedNumText.setText(Html.fromHtml(getString(
                        R.string.image_select_num,
                        selectNum,
                        6)));
                Log.i("info", "增加=" + currentPosition + "="
                        + previewPaths.get(currentPosition));
            }
        } else {
            if (selectionManager.getSelected().containsKey(
                    previewPaths.get(currentPosition))) {
                // Mirrors the add branch: the path leaves the map, unselect is called, and the
                // count text is rebuilt.
                selectionManager.getSelected().remove(
                        previewPaths.get(currentPosition));
                selectionManager.unselect((previewPaths.get(currentPosition)));
                selectNum = selectionManager.getSelected().size();
                selectedNumText.setText(Html.fromHtml(getString(
                        R.string.image_select_num,
                        selectNum,
                        6)));
                Log.i("info", "移除=" + currentPosition + "="
                        + previewPaths.get(currentPosition));
            }
        }
        // Re-evaluated after every toggle, for example disabled at 3 selections and enabled again
        // at 4.
        if (selectNum >= 4 && selectNum <= 6) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Updated first because onCheckedChanged, which the setChecked calls below may fire, reads
        // the path at this index.
        currentPosition = position;
        // Both modes title the page against the list size; in mode 1 that list is the selection
        // passed in, so the total stays fixed even if pages are unchecked.
        if (previewMode == 1) {
            titleView.setTitleName(getString(
                    R.string.title_image_select_chang_num,
                    currentPosition + 1, imagePaths.size()));
            if (selectionManager.getSelected().containsKey(previewPaths.get(currentPosition))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else if (previewMode == 0) {
            titleView.setTitleName(getString(
                    R.string.title_image_select_chang_num,
                    currentPosition + 1, imagePaths.size()));
            if (selectionManager.getSelected().containsKey(previewPaths.get(currentPosition))) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
    }

    @Override
    public void onTitleButtonClick(int index) {
        switch (index) {
            case 0:
                // The title button always returns RESULT_OK, so the caller redraws its selection
                // state after every exit.
                setResult(RESULT_OK);
                ToastUtil.cancel();
                finish();
                break;

            default:
                break;
        }
    }

    //进入制作
    private void openMovieMaker() {
        HashMap<String, Boolean> hashMap = selectionManager.getSelected();
        // Same 4-to-6 guard as the other screens; the movie maker is started without expecting a
        // result.
        if(hashMap == null || hashMap.size() < 4 || hashMap.size() > 6) return;
        ArrayList<String> paths = new ArrayList<>(hashMap.size());
        for(Map.Entry<String,Boolean> entry : hashMap.entrySet()){
            paths.add(entry.getKey());
        }
        Intent intent = new Intent(ImagePreviewActivity.this, PhotoMovieActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("paths",paths);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 返回键 - 点击
     */
    @Override
    public void onBackPressed() {
        // Back also always returns RESULT_OK, matching the title button.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the adapter's loading while hidden; onRestart resumes it.
        pagerAdapter.pauseLoading();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (pagerAdapter != null) {
            pagerAdapter.resumeLoading();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pagerAdapter != null) {
            // Releases the adapter only; the selection held in the library is left as it is for
            // the calling screen.
            pagerAdapter.clear();
        }
    }
}
