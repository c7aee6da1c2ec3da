package com.dravorio.dravorio.util;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oss.CompleteUploadTask;
import oss.InitUploadTask;
import oss.UploadPartTask;

/**
 * Uploads several files to the media bucket, one after another, in the way OssUploader uploads
 * one. When all are stored, what 102 is sent with obj = their URLs joined by commas, in the order
 * of the paths. A file that fails stops the run and nothing is sent.
 */
public class OssUploader2 {

	public static void uploadAndReportUrls(final ArrayList<String> localPaths, final Handler handler) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				StringBuilder urls = new StringBuilder();
				try {
					for (String path : localPaths) {
						String name = path.substring(path.lastIndexOf("/") + 1);
						upload(path, name);
						if (urls.length() > 0) {
							urls.append(",");
						}
						urls.append(System.getProperty("dravorio.oss.base", "http://media-bucket.example/") + name);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Message.obtain(handler, 102, urls.toString()).sendToTarget();
			}
		};
		thread.start();
	}

	private static void upload(String path, String name) throws Exception {
		int chunkSize = 1024 * 1024;
		InitUploadTask initTask = new InitUploadTask("media-bucket", name);
		initTask.setCredentials("", "");
		String uploadId = initTask.getResult();

		List<com.aliyun.android.oss.model.Part> partList = new ArrayList<com.aliyun.android.oss.model.Part>();
		InputStream input = new FileInputStream(path);
		try {
			byte[] data = new byte[chunkSize];
			int partNo = 1;
			for (int read; (read = input.read(data, 0, chunkSize)) > 0; partNo++) {
				com.aliyun.android.oss.model.Part part = new com.aliyun.android.oss.model.Part(partNo);
				part.setData(Arrays.copyOf(data, read));
				UploadPartTask uploadTask = new UploadPartTask("media-bucket", name, uploadId, part);
				uploadTask.setCredentials("", "");
				part.setEtag(uploadTask.getResult());
				partList.add(part);
			}
		} finally {
			input.close();
		}

		CompleteUploadTask completeTask = new CompleteUploadTask("media-bucket", name, uploadId, partList);
		completeTask.setCredentials("", "");
		completeTask.getResult();
	}
}
