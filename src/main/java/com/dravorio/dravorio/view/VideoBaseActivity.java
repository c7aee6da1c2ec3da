/*
 * Base activity that removes the window title bar; subclasses must set their content view only
 * after calling this onCreate.
 */
package com.dravorio.dravorio.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class VideoBaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
