/*
 * Reports the pixel size of the default display using the call each platform level supports, and
 * requests a title-less, full-screen window on platforms older than Honeycomb.
 */
package app.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class DisplayUtils {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static Point getScreenSize( Context ctx ) {
		Point size = new Point();
		
		// From API 13 on, Display.getSize fills the Point that was passed in.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			WindowManager wm = (WindowManager)ctx.getSystemService( Context.WINDOW_SERVICE );
			Display display = wm.getDefaultDisplay();
			display.getSize(size);
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 
				&&  Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ) {
			WindowManager wm = (WindowManager)ctx.getSystemService( Context.WINDOW_SERVICE );
			Display display = wm.getDefaultDisplay();
			size.set( display.getWidth(), display.getHeight());
		} else if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ) {
			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			size.set( metrics.widthPixels, metrics.heightPixels );
		}
		
		return size;
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setFullScreen(Activity activity) {
	    // On API 11 and above nothing happens. Below it, requestWindowFeature must run before the
	    // activity sets its content view, or Android throws.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        }
	    }
	}
}
