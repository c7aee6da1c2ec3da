/*
 * Single-method callback that hands one AlbumVideo result to its implementer.
 */
package app.callback;

import app.model2.AlbumVideo;

public interface ItemCallback {

	void onResult(AlbumVideo video);
}
