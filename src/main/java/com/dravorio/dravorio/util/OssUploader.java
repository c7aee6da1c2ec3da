/*
 * Static variant of the chunked uploader that reports to a Handler with fixed codes: 101 for
 * progress after each part, 102 with the object URL when done, 103 on failure. The flow is an init
 * call for an upload id, 1 MB parts read from the file and uploaded one by one with their eTags
 * collected, then a complete call with all parts.
 */
package com.dravorio.dravorio.util;

import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oss.BucketTask;
import oss.CompleteUploadTask;
import oss.InitUploadTask;
import oss.UploadPartTask;

public class OssUploader {

	/**
	 * Shared across calls, so starting a second upload redirects messages from one still running.
	 */
	private static Handler handler;

	public static void uploadFile(final String filePath, Handler handler){
		OssUploader.handler = handler;

		Thread thread = new Thread(){

			@Override
			public void run() {
				super.run();

				doUpload(filePath);
			}
		};

		thread.start();
	}

	private static void doUpload(String path) {
		int chunkSize = 1024 * 1024; // 1MB

		String name = path.substring(path.lastIndexOf("/") + 1, path.length());

		List<com.aliyun.android.oss.model.Part> partList = Collections.synchronizedList(new ArrayList<com.aliyun.android.oss.model.Part>());

		BucketTask bucketTask = new BucketTask("media-bucket");
		bucketTask.setCredentials("", "");

		InputStream input = null;
		try {
			// 初始化
			InitUploadTask initTask = new InitUploadTask("media-bucket", name);
			initTask.setCredentials("", "");
			// 得到uploadId
			String uploadId = initTask.getResult();

			input = new FileInputStream(path);
			long fileSize = input.available();

			// Rounds up to whole 1 MB parts; an exactly 1,048,576-byte file is one part, one more
			// byte makes two.
			int chunkCount = (int) (fileSize % chunkSize != 0 ? fileSize / chunkSize + 1 : fileSize / chunkSize);

			int offset = 0;

			byte[] data = null;
			input.skip(offset * chunkSize);  
			data = new byte[chunkSize];

			for (int i = offset + 1; i <= chunkCount; i++) {

				// start to read
				int byteRead = input.read(data, 0, chunkSize);
				com.aliyun.android.oss.model.Part part = new com.aliyun.android.oss.model.Part(i);
				if (i != chunkCount) {
					part.setData(data);
				} else if (i == chunkCount) {
					// Only the last part is trimmed to the byte count of its final read.
					part.setData(copyBytes(data, 0, byteRead)); 
				}
				// Integer percent of parts uploaded: part 2 of 4 gives 50.
				int progress = (int) (((float)i/chunkCount)*100);

				// 使用刚才得到的uploadId及分块数据part上传
				UploadPartTask uploadTask = new UploadPartTask(
						"media-bucket", name, uploadId, part);
				uploadTask.setCredentials("", "");
				// 上传结束后得到有效的eTag
				String eTag = uploadTask.getResult();

				// Progress is sent after each part's upload returns, not before it starts.
				Message message = new Message();
				message.what = 101;
				message.arg1 = progress;
				handler.sendMessage(message);

				part.setEtag(eTag);

				partList.add(part);

				if (i == chunkCount) {
					CompleteUploadTask completeTask = new CompleteUploadTask(
							"media-bucket", name, uploadId, partList);
					completeTask.setCredentials("", "");
					completeTask.getResult();
					System.out.println("");
					
					
					Message doneMessage = new Message();
					doneMessage.what = 102;
					// arg1 repeats the last progress value, which is 100 for the final part.
					doneMessage.obj = System.getProperty("dravorio.oss.base", "http://media-bucket.example/") + name;
					doneMessage.arg1 = progress;
					handler.sendMessage(doneMessage);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			// Any exception ends the upload with code 103; parts already uploaded are not
			// completed.
			handler.sendEmptyMessage(103);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private static byte[] copyBytes(byte[] src, int startIndex, int length) {
		byte[] byteData = new byte[length];
		for (int i = startIndex; i < startIndex + length; i++) {

			byteData[i - startIndex] = src[i];
		}
		return byteData;
	}
}
