package com.dravorio.dravorio.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.model2.ChatMessage;
import app.model2.UserInfo;

import com.dravorio.dravorio.widget.SubtitleTextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MiscUtils {

	/** The VIP badge shows while the user's VIP end time (ms) is still ahead. */
	public static void updateExpiryVisibility(UserInfo user, ImageView badge) {
		boolean vip = user != null && user.getVipEndDate() > System.currentTimeMillis();
		badge.setVisibility(vip ? View.VISIBLE : View.GONE);
	}

	/** The record permission is granted and the microphone can start recording. */
	public static boolean isMicrophoneAvailable(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 1024);
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			record.startRecording();
			boolean recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
			record.stop();
			return recording;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (record != null) {
				record.release();
			}
		}
	}

	/** Scrolls a non-empty subtitle; an empty one hides the view. */
	public static void showSubtitle(SubtitleTextView view, String subtitle) {
		if (TextUtils.isEmpty(subtitle)) {
			view.stopScrolling();
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(subtitle);
			view.startScrolling();
		}
	}

	/** Null when the asset is missing or not an image. */
	public static Bitmap loadAssetBitmap(Context context, String assetPath) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean copyFile(String srcPath, String dstPath) {
		try {
			InputStream in = new FileInputStream(srcPath);
			try {
				OutputStream out = new FileOutputStream(dstPath);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Bitmap loadBitmapFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The text shown for a message in the lists: a voice (type 2) or scene (type 15) message gets a
	 * label, any other type its extra field.
	 */
	public static String getMessageText(ChatMessage message) {
		switch (message.getMsgType()) {
		case 2:
			return "[语音]";
		case 15:
			return "[场景互动]";
		default:
			return message.getMsgExtra();
		}
	}
}
