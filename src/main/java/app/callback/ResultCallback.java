/*
 * Single-method callback that hands one UserInfo result to its implementer.
 */
package app.callback;

import app.model2.UserInfo;

public interface ResultCallback {

	void onResult(UserInfo user);
}
