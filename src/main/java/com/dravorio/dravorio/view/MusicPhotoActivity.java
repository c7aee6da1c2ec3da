/*
 * Lets the user pick a photo, which is cropped to a square by the system crop intent, and a local
 * music file, then builds a 480x480 video of the round photo spinning over a disk background with
 * the music as its audio. Choosing music starts an audio conversion on the shared executor. Submit
 * plays the music as a preview, shows a progress dialog and runs run() on the same executor. run()
 * waits for the conversion Future, feeds FrameRenderer frames and MediaSource audio into
 * MediaTarget, then hands the file to VideoBeautifiedActivity as the "video_path" extra. The
 * lifecycle callbacks and the worker thread share the resumed and processing flags.
 */
package com.dravorio.dravorio.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.face.video.lib.jni.AudioConverter;
import com.face.video.lib.jni.MediaSource;
import com.face.video.lib.jni.MediaTarget;
import com.dravorio.dravorio.DravorioBaseActivity;
import com.dravorio.dravorio.R;
import com.dravorio.dravorio.util.MusicLoader;
import com.dravorio.dravorio.util.UiUtils;
import com.dravorio.dravorio.video.common.view.LoadingDialog2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Implements Runnable so that executor.execute(this) runs the composition in run().
 */
public class MusicPhotoActivity extends DravorioBaseActivity implements Runnable {

	@Bind(R.id.imgDiskBg) ImageView imgDiskBg;
	@Bind(R.id.tv_activity_name) TextView titleName;
	@Bind(R.id.btnSubmit) Button btnSubmit;
	
	@Bind(R.id.imgPhotoChoosed) ImageView imgPhotoChoosed;
	@Bind(R.id.txtHint) TextView txtHint;

	@Bind(R.id.areaChoosePhoto) View areaChoosePhoto;
	@Bind(R.id.areaChooseMusic) View areaChooseMusic;
	@Bind(R.id.txtMusicChoosed) TextView txtMusicChoosed;

	/**
	 * photoUri is set only when the crop returns, and musicUri when a music file is chosen; submit
	 * refuses to start until both are set.
	 */
	private Uri photoUri = null;
	private Uri musicUri = null;

	/**
	 * A cached pool, so the audio conversion and the composition that waits on it can run on
	 * separate threads at once.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Set by cropImage and read again when request code 3 returns, because the cropped file's
	 * location is not taken from the result intent.
	 */
	String cropPath = null;

	/**
	 * Replaced on every music pick; run() blocks on whichever conversion was submitted last.
	 */
	Future<String> audioFuture;
	MediaPlayer mediaPlayer = new MediaPlayer();

	String diskBgAssetPath = "image/disk_bg.png";

	 boolean resumed = true;
	 boolean processing = false;

	 /**
	  * Written on the worker thread in run() and read on the UI thread in openResultVideo.
	  */
	 String outputVideoPath = null;

	 int count = 0;


	DisplayImageOptions displayOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_photo);
		ButterKnife.bind(this);

		// The large corner radius shows the preview rounded, the way roundBitmap rounds the photo
		// inside the video.
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(1000))
				.build();
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	private void setupViews() {
		// The placeholder stays until onPhotoCropped shows the cropped file in the same view.
		ImageLoader.getInstance().displayImage("drawable://" + R.drawable.photo_placeholder, imgPhotoChoosed, displayOptions);

		// The same asset is decoded again in run() as the video background.
		ImageLoader.getInstance().displayImage("assets://" + diskBgAssetPath, imgDiskBg);

		titleName.setText("音乐唱片");
		txtHint.setText("提示：转换可能需要较长的时间，请您耐心等待" + "\n" + urlDecode("%F0%9F%98%86") + " 一切美好的东西，都是值得等待的 " + urlDecode("%F0%9F%98%86"));
	}

	/**
	 * Decodes percent-encoded UTF-8 into text; an UnsupportedEncodingException is swallowed and
	 * the initial result is returned.
	 */
	public static String urlDecode(String urlString) {
		String result = "";
		try {
			result = URLDecoder.decode(urlString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//igone
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@OnClick(R.id.tv_back)
	public void onBackClick() {
		onBackPressed();
	}

	@OnClick({R.id.areaChoosePhoto, R.id.imgPhotoChoosed})
	public void goChoosePhoto() {
		// Request code 1; onActivityResult passes the picked image Uri on to cropImage.
		Intent intent = new Intent("android.intent.action.PICK", null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1);
	}

	@OnClick({R.id.areaChooseMusic, R.id.areaChooseMusic2})
	public void goChooseMusic() {
		// Request code 2; the result intent carries a MusicLoader.MusicInfo under
		// "selected_music".
		startActivityForResult(new Intent(this, LocalAnnoyMusicActivity.class), 2);
	}

	@OnClick(R.id.btnSubmit)
	public void onBtnSubmitClick() {
		// Ignores clicks while a composition is running; run() sets and clears this flag on the
		// worker thread.
		if (processing)
			return;
		if (photoUri == null) {
			UiUtils.showToast(this, "请选择照片");
			return;
		}
		if (musicUri == null) {
			UiUtils.showToast(this, "请选择音乐");
			return;
		}
		// The preview starts before the worker so the music plays during processing; run() stops
		// it through releasePlayer at the end.
		showProgressDialog();
		playMusicPreview(musicUri);
		executor.execute(this);
	}

	/**
	 * Returns the metadata duration in milliseconds, so "215000" gives 215000. It returns 0 for an
	 * empty path, below GINGERBREAD_MR1, or when the key is missing or does not parse, because the
	 * exception from Integer.valueOf is caught.
	 */
	private int getDuration(String path) {
		int duration = 0;
		if (!TextUtils.isEmpty(path)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				duration = Integer.valueOf(durationStr);
			} catch (Exception e) {
				//igone
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					//igone
				}
			}
		}
		return duration;
	}



	/**
	 * An .m4a path is returned unchanged. Any other path maps into the app's .audio folder keeping
	 * the file name, so /x/song.mp3 becomes <external>/com.dravorio/tmp/.audio/convet_song.mp3.
	 */
	private String getConvertedPath(String inputPath) {
		String path =  (!inputPath.endsWith(".m4a")) ?
				new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
						.append("/com.dravorio/tmp/.audio").append("/").append("convet_")
						.append(new File(inputPath).getName()).toString()
				: inputPath;
		return path;
	}


	private class AudioConvertTask implements Callable {

		private String path;

		@Override
		public Object call() throws Exception {
			return convertAudio();
		}

		public AudioConvertTask(String path) {
			this.path = path;
		}

		public String convertAudio() throws Exception {
			//音频转型

			String dstPath = getConvertedPath(path);
			// Conversion runs only when the target is missing. An .m4a input, or a file of the
			// same name converted before, is used as is.
			if (!new File(dstPath).exists()) {
				new File(dstPath).getParentFile().mkdirs();
				// Passes 0 and the duration from getDuration as the last two arguments.
				AudioConverter.convert(path, dstPath, 0, getDuration(path));
			}
			return dstPath;
		}
	}


	/**
	 * Runs on the executor thread. processing blocks a second submit while this runs, and finally
	 * always clears it. A failure, including an audio source that does not open or a photo that
	 * does not decode, is caught and still reaches openResultVideo and releasePlayer.
	 */
	@Override
	public void run() {
		// processing is set here on the worker thread, not in onBtnSubmitClick.
		processing = true;
		try {
			outputVideoPath = createVideoOutputPath();
			MediaSource inputSource = new MediaSource();
			// Blocks until the conversion task finishes; a failure there surfaces as an exception
			// and goes to the catch below.
			String audioPath =  audioFuture.get();
			inputSource.init(audioPath);
			if (inputSource.open() != 0) {
				throw new IOException("audio source not opened: " + audioPath);
			}
			MediaTarget outputTarget = new MediaTarget();
			outputTarget.init(outputVideoPath);
			// 480x480 matches the canvas size that FrameRenderer draws into.
			outputTarget.setVideoWidth(480);
			outputTarget.setVideoHeight(480);
			outputTarget.open();

			Bitmap photoBitmap;
			try {
				photoBitmap = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(photoUri));
				//上下翻转
				Matrix matrix = new Matrix();
				// The background is flipped the same way at 355, so the photo and the disk stay
				// aligned in every frame.
				matrix.postScale(1f, -1f);
				photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0,photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			//圆角
			photoBitmap = roundBitmap(photoBitmap, 1000f);

			Bitmap sourceBgBitmap =BitmapFactory.decodeStream(this.getResources().getAssets().open(diskBgAssetPath));

			Matrix matrix = new Matrix();
			matrix.postScale(1f, -1f);
			Bitmap bgBitmap = Bitmap.createBitmap(sourceBgBitmap, 0, 0,sourceBgBitmap.getWidth(), sourceBgBitmap.getHeight(), matrix, true);

			//释放原图
			sourceBgBitmap.recycle();

			FrameRenderer renderer = new FrameRenderer(bgBitmap, photoBitmap);
			renderer.start();

			int index = 0;
			long total =System.currentTimeMillis();
			// Each getFrame reads one audio chunk, and a nonzero result ends the loop. Audio is
			// pushed on every pass but video only when index is even or a multiple of 7. Over
			// indices 0..13, that is 0, 2, 4, 6, 7, 8, 10 and 12, so 8 frames for 14 chunks.
			while (true) {
				long timeUse = System.currentTimeMillis();
				if (inputSource.getFrame() != 0) {
					break;
				}
				if (index % 2 == 0 || index % 7 == 0) {
					// Blocks on the oldest pending render and queues the next angle. A null frame
					// is skipped, and that chunk's audio still goes out.
					Bitmap bitmap = renderer.nextFrame();
					if (bitmap != null) {
						outputTarget.pushFrame(bitmap);
					}
				}
				outputTarget.pushAudio(inputSource.currentAudio(), inputSource.audioCurrentNumberOfSamples());
				index ++;
				Log.i("video_trace", String.format("index= %s time use= %s time total= %s", index, System.currentTimeMillis() - timeUse, System.currentTimeMillis() - total));


			}

			long end = System.currentTimeMillis() - total;
			Log.i("video_trace", String.format("time  total= %s average= %s ", end, end / index));

			if (inputSource != null) {
				inputSource.close();
			}
			if (outputTarget != null) {
				outputTarget.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			processing = false;
		}
		openResultVideo();
		releasePlayer();
	}


	/**
	 * 生成圆角Bitmap
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, float roundPx) {
		// Paints an opaque rounded rectangle on a transparent ARGB_8888 canvas of the same size,
		// then draws the source with SRC_IN. The source shows only inside the rectangle and the
		// corners stay transparent; only the alpha of the fill color matters.
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		final Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Canvas canvas = new Canvas(outBitmap);
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return outBitmap;
	}
	/**
	 * 显示合成好的视频
	 */
	private void openResultVideo() {
		// run() calls this from the worker thread, and the dialog and startActivity must run on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				final Intent intent = new Intent(MusicPhotoActivity.this, VideoBeautifiedActivity.class);
				intent.putExtra("video_path", outputVideoPath);
				// When the activity is paused, a dialog waits for the user to confirm instead of
				// launching the next screen.
				if (resumed) {
					startActivity(intent);
				} else {
					new AlertDialog.Builder(MusicPhotoActivity.this)
							.setMessage("已合成完毕，立即使用?")
							.setPositiveButton("立即使用", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(intent);
								}
							}).show();
				}
			}
		});
	}
	LoadingDialog2 progressDialog;

	private void showProgressDialog() {
		// Created on first use and reused on later submits.
		if (progressDialog == null)
			progressDialog = new LoadingDialog2(this);
		progressDialog.setMessage("正在处理中\n 能不能给我一首歌的时间...");
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent ignores the result entirely, and super is called only when data is
		// present.
		if (data != null) {
			switch (requestCode) {
				case 1: {
					onPhotoPicked(data.getData());
					break;
				}
				case 3: {
					// The crop intent wrote its output to cropPath, so that file, not the returned
					// data, becomes the photo.
					onPhotoCropped(Uri.fromFile(new File(cropPath)));
					break;
				}
				case 2: {
					MusicLoader.MusicInfo musicInfo = data.getParcelableExtra("selected_music");
					onMusicChosen(new File(musicInfo.getPath()));
					break;
				}
				default: {
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Names the file by the current millisecond time, as
	 * <external>/com.dravorio/tmp/.video/<millis>.mp4, and creates the parent folders first.
	 */
	private String createVideoOutputPath() {
		StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append("/com.dravorio/tmp/.video").append("/").append(System.currentTimeMillis()).append(".mp4").toString();
		File f = new File(sb.toString());
		f.getParentFile().mkdirs();
		if (f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				//ignore
			}
		}
		return sb.toString();
	}

	private String createPhotoOutputPath() {
		// No separator comes before the timestamp, so the file lands at
		// <external>/com.dravorio/tmp<millis>.jpg. cropImage creates its parent folder.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.dravorio/tmp" + System.currentTimeMillis() + ".jpg";
	}

	private void  onMusicChosen(File music) {
		if (music == null)
			return;
		musicUri = Uri.fromFile(music);
		File targetFile = new File(music.getPath());
		txtMusicChoosed.setText(targetFile.getName());

		// Conversion starts right away, so it overlaps with picking the photo. An earlier task is
		// not cancelled, and its result is no longer read.
		audioFuture = executor.submit(new AudioConvertTask(targetFile.getAbsolutePath()));
	}

	private void playMusicPreview(Uri uri) {
		try {
			// Each call creates a new player. Errors are only printed, and the composition goes
			// ahead without a preview.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(this,uri);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releasePlayer() {
		// The player is stopped and released only if it is still playing; otherwise it is left as
		// is.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void onPhotoPicked(Uri uri) {
		cropImage(uri);
	}

	private void onPhotoCropped(Uri uri) {
		String path = "file://" + uri.getPath();
		ImageLoader.getInstance().displayImage(path, imgPhotoChoosed, displayOptions);
		photoUri = uri;
	}

	public void  cropImage(Uri photoUri) {
		// The crop result is written to cropPath with request code 3. It asks for a 1:1 box scaled
		// to 400x400 JPEG and no bitmap in the intent, so onActivityResult reads the file.
		this.cropPath = createPhotoOutputPath();
		new File(cropPath).getParentFile().mkdirs();
		Uri croppedUri = Uri.fromFile(new File(cropPath));
		Intent intent = new Intent( "com.android.camera.action.CROP");//打开系统自带的裁剪图片的intent
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);// 输出图片大小
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra("output", croppedUri);
		intent.putExtra("outputFormat", "JPEG");// 返回格式
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}



	/**
	 * Produces rotating frames on a two-thread pool. Tasks draw into the same frameBitmap one at a
	 * time, and each returns its own copy of it, so a returned frame stays whole while the next
	 * one is drawn.
	 */
	private class FrameRenderer {

		/**
		 * Two threads, but renderFrame is synchronized, so the drawing itself happens one frame at
		 * a time.
		 */
		ExecutorService renderExecutor = Executors.newFixedThreadPool(2);

		Bitmap photoBitmap;
		Bitmap backgroundBitmap;
		List<Future<Bitmap>> pendingFrames;

		Canvas frameCanvas;
		Bitmap frameBitmap;
		float angle = 0f;
		/**
		 * nextFrame queues bufferSize - 1 new frames per call, so with 2 the renderer stays one
		 * frame ahead.
		 */
		int bufferSize = 2;
		public FrameRenderer(Bitmap backgroundBitmap,
		Bitmap  photoBitmap) {
			this.photoBitmap = photoBitmap;
			this.backgroundBitmap = backgroundBitmap;
			initCanvas();
		}

		public void start() {
			submitFrame(0f);
		}

		private void submitFrame(float angle) {
			Future<Bitmap> future = renderExecutor.submit(new RenderTask(angle));
			pendingFrames.add(future);
		}

		public Bitmap nextFrame() {
			Bitmap frame = null;
			try {
				// If the queue is empty or the render failed, the frame stays null, and one new
				// frame is still queued below.
				Future<Bitmap> future = pendingFrames.get(0);
				frame = future.get();
				pendingFrames.remove(0);
			} catch (Exception e) {
				//igone
			}
			for (int i = 0; i < bufferSize - 1; i ++) {
				// Each queued frame turns 0.5 degrees further, so successive frames get 0, -0.5,
				// -1.0 and so on.
				angle -= 0.5;
				submitFrame(angle);
			}
			return frame;
		}

		private void initCanvas() {
			pendingFrames = new ArrayList<Future<Bitmap>>(bufferSize);
			frameBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
			frameCanvas = new Canvas(frameBitmap);
			// The background is drawn once at 0,0. Each frame paints the centered round photo over
			// the previous frame's pixels in the same spot.
			frameCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}

		public synchronized Bitmap renderFrame(Bitmap photoBitmap, float angle) {
			int width = photoBitmap.getWidth();
			int height = photoBitmap.getHeight();
			// The saved layer and restore undo the rotation after each draw, so angles do not
			// accumulate on the canvas.
			frameCanvas.saveLayerAlpha(0, 0, 480, 480, 255, Canvas.ALL_SAVE_FLAG);
			frameCanvas.rotate(angle, 240f, 240f);
			// Centers the photo; a 400x400 photo is drawn at offset 40,40.
			frameCanvas.drawBitmap(photoBitmap, (480 - width) / 2 , (480-height) / 2, null);
			frameCanvas.restore();
			// A separate copy is returned because frameBitmap is drawn over again for the next
			// frame.
			return frameBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}

		private class RenderTask implements Callable {

			/**
			 * Each task keeps its own angle, fixed when it is submitted.
			 */
			float rotation = 0;
			@Override
			public Object call() throws Exception {
				return render();
			}

			public RenderTask(float rotation) {
				this.rotation  = rotation;
			}

			public Bitmap render() throws Exception {
				return renderFrame(photoBitmap, rotation);
			}
		}
	}
}
