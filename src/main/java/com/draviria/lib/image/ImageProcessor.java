package com.draviria.lib.image;

public class ImageProcessor {

	static {
		System.loadLibrary("ImageProcessor");
	}

	public static native int[] gray(int[] buffer, int w, int h);
	public static native int[] merge(int[] b1, int[] b2, int w, int h);
	public static native int[] mergeRotate(int[] b1, int[] b2, double angle, int w, int h);
}
