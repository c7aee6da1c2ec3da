/*
 * Enlarges a view's touch area by the given number of pixels on every side by installing a
 * TouchDelegate on its parent.
 */
package app.media;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

public class TouchAreaExpander {
	
	public static void expandTouchArea(final View button, final int size) {
		  final View parent = (View) button.getParent(); 
		  // Posting defers the work until the parent has laid out its children, so the hit
		  // rectangle has real bounds.
		  parent.post( new Runnable() {
		        public void run() {
		            Rect bounds = new Rect();
		            button.getHitRect(bounds);

		            // For example, a 40x40 button with size 10 gets a 60x60 touch area. A parent
		            // holds only one delegate, so a later call replaces it.
		            bounds.top -= size;
		            bounds.bottom += size;
		            bounds.left -= size;
		            bounds.right += size;

		            parent.setTouchDelegate( new TouchDelegate( bounds , button));
		          }
		       });
	}

}
