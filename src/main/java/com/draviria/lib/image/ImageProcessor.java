/*
 * Static bindings to the ImageProcessor native library, loaded at class initialization; each
 * routine takes int pixel buffers with a width and height and returns an int array.
 */
package com.draviria.lib.image;

public class ImageProcessor {

	static {
		System.loadLibrary("ImageProcessor");
	}

	public static native int[] gray(int[] buffer, int w, int h);
	public static native int[] merge(int[] base, int[] overlay, int w, int h);
	public static native int[] mergeRotate(int[] base, int[] overlay, double angle, int w, int h);
}
