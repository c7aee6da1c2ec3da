/*
 * Shows the device's JPEG and PNG images in a grid, newest first, and lets the user pick some. The
 * picked paths are either returned to the caller or turned into 480x480 square PNGs in an
 * external-storage cache, after which TalkPictureActivity opens with the new paths. onCreate fixes
 * the mode from the intent's select_picture_for value, and EventBus Level events show or hide the
 * OK button against minSelectCount. Compression runs on a background thread that feeds a
 * two-thread pool, where each task calls saveCompressedImage to chain loadRotatedBitmap,
 * cropToSquare and a PNG write. Results reach the UI thread through runOnUiThread.
 */
package com.dravorio.dravorio.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.adapter.PhotoWallAdapter;

import app.model3.Level;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PhotoWallActivity extends DravorioBaseActivity {



    /**
     * Runs saveCompressedImage for one path on the executor. As an inner class it reaches the
     * activity's method directly, and its result is the cache path or null.
     */
    class CompressTask implements Callable {
        String path;
        @Override
        public Object call() throws Exception {
            return compress();
        }
        public CompressTask(String path) {
            this.path = path;
        }

        public String compress() throws Exception {
            return saveCompressedImage(path);
        }
    }


    /**
     * Set from the select_picture_for extra in onCreate: 1 returns the picked paths, and any other
     * value (default -1) compresses them.
     */
    int selectMode = -1;
    public static int maxSelectCount = 12;
    /**
     * OK becomes visible once a Level event reports at least this many. onCreate lowers it to 0 in
     * mode 1.
     */
    public int minSelectCount = 4;
    ProgressDialog progressDialog;


    public static class PhotoItem {
        private String path;
        public PhotoItem(String path) {
            this.path = path;
        }


        public String getFileUri() {
            return "file://" + path;
        }

        public String getPath() {
            return path;
        }
    }


    @Bind(R.id.textViewOk)
    TextView textViewOk;

    @OnClick(R.id.textViewOk)
    public void onOkClick() {
        final ArrayList<String> paths = getSelectedPaths();
        // Mode 1 hands the picked paths back to the caller instead of compressing them
        if (selectMode == 1){
            Intent intent = new Intent();
            intent.putStringArrayListExtra("paths", paths);
            this.setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> list = new ArrayList<>();
                    // With two worker threads, at most two full-size bitmaps are decoded at a
                    // time, while this outer thread only waits on the futures.
                    ExecutorService executor = Executors.newFixedThreadPool(2);
                    ArrayList<Future> compressTasks = new ArrayList<>();
                    for (int i = 0; i < paths.size(); i++) {
                        compressTasks.add(executor.submit(new CompressTask(paths.get(i))));
                    }
                    // Because the futures are read in submission order, list keeps the same order
                    // as paths. get blocks until that task ends, and a null result or a thrown
                    // exception just drops that image.
                    for (Future f : compressTasks) {
                        try {
                            String s = (String) f.get();
                            if (s != null)
                                list.add(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The dialog and the next screen must be touched on the UI thread, so the
                    // collected list is handed back through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            Intent intent = new Intent(PhotoWallActivity.this, TalkPictureActivity.class);
                            intent.putStringArrayListExtra("paths", list);
                            startActivity(intent);
                        }
                    });
                }
            }).start();

        }

    }


    @Bind(R.id.photo_wall_grid)
    public GridView mPhotoWall;

    /**
     * Holds all images found by queryImages, newest first, and is shared with the adapter that
     * tracks which of them are selected.
     */
    private ArrayList<PhotoItem> photoItems;
    private PhotoWallAdapter photoAdapter;

    @Bind(R.id.tv_back)
    TextView btnBack;

    @OnClick(R.id.tv_back)
    public void onBackClick() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall);
        EventBus.getDefault().register(this);
        ButterKnife.bind(this);

        // Paths from the caller's paths extra are handed to the adapter, with an empty list used
        // when the extra is absent.
        ArrayList<String> paths = new ArrayList<>();
        Intent intent = getIntent();
        if (intent != null) {
            selectMode = intent.getIntExtra("select_picture_for", -1);
            paths = intent.getStringArrayListExtra("paths");
            if (paths == null) paths = new ArrayList<>();
            if (selectMode == 1)
                minSelectCount = 0;
        }


        photoItems = queryImages(0);
        photoAdapter = new PhotoWallAdapter(PhotoWallActivity.this, photoItems, paths);

        mPhotoWall.setAdapter(photoAdapter);
    }

    /**
     * EventBus calls this on the main thread for each posted Level. With minSelectCount 4, a level
     * of 3 hides OK and a level of 4 shows it.
     */
    public void onEventMainThread(Level event) {
        if (event.getLevel() >= minSelectCount)
            textViewOk.setVisibility(View.VISIBLE);
        else
            textViewOk.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creates the spinner dialog on the first OK tap and reuses it on later ones.
     */
    private void showProgress(){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.show();
    }

    private void hideProgress(){
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Maps a source image to its cache file. For example, "/sdcard/DCIM/a.jpg" becomes "<external
     * storage>/com.dravorio/tmp/.img/a_480x480.png". The file name must contain a dot, otherwise
     * substring throws.
     */
    private String buildCachePath(String path) {
        // 生成文件名

        File file = new File(path);
        String fileName = file.getName();
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName += "_480x480";
        fileName += ".png";

        String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        cacheDir += "/com.dravorio/tmp/.img";

        return cacheDir + "/" + fileName;

    }

    /**
     * Returns the cache path after writing the rotated, square, 480x480 PNG, or null if opening or
     * writing the file throws. Any earlier cache file with the same name is replaced.
     */
    private String saveCompressedImage(String path) {

        String cachePath = buildCachePath(path);

        Bitmap cachedBitmap = loadRotatedBitmap(path);
        cachedBitmap = cropToSquare(cachedBitmap);

        File cacheFile = new File(cachePath);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        // Creates the cache directory chain if it is missing, because FileOutputStream cannot open
        // a file whose parent directory does not exist.
        cacheFile.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(cacheFile);
            // PNG is lossless, so the quality value 100 does not change the output.
            cachedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        cachedBitmap.recycle();
        System.gc();

        return cachePath;

    }

    /**
     * Decodes the file at full size and turns it upright using its EXIF orientation. Only the 90,
     * 180 and 270 rotation tags rotate the bitmap; missing, undefined or mirrored tags and an
     * unreadable EXIF block leave it as decoded.
     */
    private Bitmap loadRotatedBitmap(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap unRotatedBitmap =  BitmapFactory.decodeFile(path, options);

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int rotation = 0;
        if (exif != null) {
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // A 4000x3000 image tagged ROTATE_90 comes out 3000x4000, since the matrix rotates the
            // whole bitmap.
            Bitmap rotated = Bitmap.createBitmap(unRotatedBitmap, 0, 0,
                    unRotatedBitmap.getWidth(), unRotatedBitmap.getHeight(), matrix, true);
            return rotated;
        } else {
            return unRotatedBitmap;
        }
    }

    /**
     * Cuts the centered square of the shorter side, then scales it to 480x480. For example, a
     * 4000x3000 bitmap gives clipSize 3000, x = (4000-3000)/2 = 500 and y = 0, then a scale of
     * 480/3000 = 0.16 on both axes.
     */
    private Bitmap cropToSquare(Bitmap unCroppedBitmap) {
        int width = unCroppedBitmap.getWidth();
        int height = unCroppedBitmap.getHeight();
        Bitmap croppedBitmap;
        // An already square bitmap skips the crop and goes straight to scaling.
        if (width == height) {
            croppedBitmap = unCroppedBitmap;
        } else {
            int clipSize = width > height ? height : width;
            int x = width > height ? (width - height) / 2 : 0;
            int y = width > height ? 0 : (height - width) / 2;
            croppedBitmap = Bitmap.createBitmap(unCroppedBitmap, x, y, clipSize, clipSize, null, false);
        }

        int newSize = 480;
        Bitmap resizedBitmap;
        Matrix matrix = new Matrix();
        matrix.postScale((float) newSize / croppedBitmap.getWidth(), (float) newSize / croppedBitmap.getHeight());
        resizedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0,
                croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
        return resizedBitmap;
    }

    /**
     * Only JPEG and PNG files are returned. The query sorts ascending by DATE_MODIFIED and the
     * cursor is walked from the last row, so the newest image comes first. Returns an empty list if
     * the query fails or finds nothing.
     */
    private ArrayList<PhotoItem> queryImages(int count) {
        ArrayList<PhotoItem> list = new ArrayList<>();
        // Zero stands for no limit, which is what onCreate passes, so every matching image is
        // listed.
        if (count == 0) count = Integer.MAX_VALUE;

        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the DATA column, the file path, is read, which is why getString(0) below returns
        // the path.
        String[] projection = {MediaStore.Images.Media.DATA};
        String selection = MediaStore.Images.Media.MIME_TYPE + "=? or " +
                MediaStore.Images.Media.MIME_TYPE + "=? or " +
                MediaStore.Images.Media.MIME_TYPE + "=?";
        String [] selectionArgs = {"image/jpg", "image/jpeg", "image/png"};
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED;
        Cursor cursor = getContentResolver().query(imageUri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {

            if (cursor.moveToLast()) {
                list = new ArrayList<>();
                // Walks backwards from the last row and stops when count paths are collected or
                // moveToPrevious finds no earlier row.
                do {
                    String path = cursor.getString(0);
                    list.add(new PhotoItem(path));
                } while (list.size() < count && cursor.moveToPrevious());
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Maps the adapter's selected items to their paths in the adapter's order. An empty selection
     * gives null rather than an empty list.
     */
    private ArrayList<String> getSelectedPaths() {
        ArrayList<PhotoItem> items = photoAdapter.getSelectedPhotos();
        if (items.size() == 0) return null;
        ArrayList<String> paths = new ArrayList<>();
        for (PhotoItem item : items) {
            paths.add(item.getPath());
        }

        return paths;
    }

}
