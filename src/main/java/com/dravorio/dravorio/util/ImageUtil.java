/*
 * Bitmap helpers for saving, compressing, rotating and downsampling photos. Saved files go to an
 * image folder under RecordStorage's base directory and are named with the current millisecond
 * time. decodeSampledBitmap chains readExifRotation, calculateInSampleSize and rotateBitmap, so a
 * large photo loads at roughly 480x800 and upright.
 */
package com.dravorio.dravorio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.dravorio.dravorio.recorder.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtil {
	/**
	 * 把图片以PNG格式保存到存储目录下的image文件夹，返回文件路径
	 * 
	 * @param resizeBitmap
	 */
	public static String saveBitmapAsPng(Bitmap resizeBitmap, Context context) {
		// Creates the image folder on first use so that FileOutputStream can open the new file.
		String imagePicturePath = RecordStorage.getBaseDir(context)
				+ "/image";
		File fileFolder = new File(imagePicturePath);
		if (!fileFolder.exists()) {
			fileFolder.mkdirs();
		}
		String fileName = "image_" + System.currentTimeMillis() + ".jpg";
		File myCaptureFile = new File(fileFolder, fileName);
		String photoPath = myCaptureFile.getAbsolutePath();
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(myCaptureFile);
			// A recycled bitmap is skipped, leaving an empty file behind.
			if (!resizeBitmap.isRecycled()) {
				resizeBitmap.compress(Bitmap.CompressFormat.PNG, 60,
						fileOutputStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The path is returned whether or not the write succeeded.
		return photoPath;
	}

	/**
	 * 压缩图片，直到大小不超过sizeLimit(KB)，质量最低降到0
	 */
	public static Bitmap compressToLimit(Bitmap bitmap, int sizeLimit) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int options = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		// Sizes are in whole KB by integer division, so 102,500 bytes counts as 100 KB and passes
		// a limit of 100. The first pass re-encodes at quality 100, then tries 90, 80 and so on
		// down to 0; after quality 0 the loop ends even if the data is still over the limit.
		while (options >= 0 && bos.toByteArray().length / 1024 > sizeLimit) {
			// 清空缓冲区
			bos.reset();
			// 压缩options%，把压缩后的数据存放到bos中
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
			options -= 10;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
		Bitmap newBitmap = BitmapFactory.decodeStream(bais, null, null);
		return newBitmap;

	}

	public static String saveCompressed(Bitmap bitmap, int sizeLimit,
			Context context) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int options = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

		// Same step-down loop as compressToLimit, but the final JPEG bytes are written to a file
		// instead of being decoded.
		while (options >= 0 && bos.toByteArray().length / 1024 > sizeLimit) {
			// 清空缓冲区
			bos.reset();
			// 压缩options%，把压缩后的数据存放到bos中
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
			options -= 10;
		}

		String photoPath;
		try {
			String imagePicturePath = RecordStorage.getBaseDir(context)
					+ "/image";
			File fileFolder = new File(imagePicturePath);
			if (!fileFolder.exists()) {
				fileFolder.mkdirs();
			}
			String fileName = "image_" + System.currentTimeMillis() + ".jpg";
			File myCaptureFile = new File(fileFolder, fileName);
			photoPath = myCaptureFile.getAbsolutePath();
			FileOutputStream fileOutputStream = new FileOutputStream(myCaptureFile);
			fileOutputStream.write(bos.toByteArray());
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			// Any failure in creating the folder or writing the file is reported as a null path.
			photoPath = null;
		}
		return photoPath;
	}

	/**
	 * 读取图片EXIF信息中的旋转角度
	 * 
	 * @param imagePath
	 */
	public static int readExifRotation(String imagePath) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations map to degrees; normal, flipped or missing
			// orientations, and unreadable files, give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 把图片按一定角度旋转
	 * 
	 * @param degree
	 * @param bitmap
	 * @return
	 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// The rotated result is a new bitmap, filtered because the last argument is true.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return bitmap;
	}

	/**
	 * 计算缩放比例
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// For landscape bounds the requested sizes are swapped, so height is compared with
		// reqWidth and width with reqHeight.
		if (width > height) {
			if (height > reqWidth || width > reqHeight) {
				// The larger of the two rounded ratios wins. A 3264x2448 landscape photo with
				// 480x800 gives round(2448/480)=5 and round(3264/800)=4, so 5.
				inSampleSize = Math.round((float) height / reqWidth);
				final int widthRatio = Math.round((float) width
						/ reqHeight);
				inSampleSize = inSampleSize < widthRatio ? widthRatio
						: inSampleSize;
			}
		} else {
			if (height > reqHeight || width > reqWidth) {
				inSampleSize = Math.round((float) height / reqHeight);
				final int widthRatio = Math
						.round((float) width / reqWidth);
				// Rounding can give 1 for ratios under 1.5, and the result is 1 when neither side
				// exceeds its limit.
				inSampleSize = inSampleSize < widthRatio ? widthRatio
						: inSampleSize;
			}
		}
		return inSampleSize;
	}

	/**
	 * 根据图片文件返回缩小过的图片,可能会返回null
	 * 
	 * @param photoPath
	 * @return
	 */
	public static Bitmap decodeSampledBitmap(String photoPath) {
		int photoDegree = readExifRotation(photoPath);// 获取照片的角度
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight without allocating pixels; the sample
		// size must be known before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoPath, options);
		options.inSampleSize = calculateInSampleSize(options, 480, 800);
		// Must be reset, or the second decode would also return no pixels.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
		// Rotation is applied after sampling, so it works on the smaller bitmap.
		if (photoDegree != 0) {
			bitmap = rotateBitmap(photoDegree, bitmap);
		}
		return bitmap;
	}
}
