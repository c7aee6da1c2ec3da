/*
 * A modal dialog that shows a frame animation. The constructor loads the layout and takes the
 * AnimationDrawable from its image. The animation runs only between onStart and onStop, so it
 * plays only while the dialog is shown.
 */
package com.dravorio.dravorio.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.dravorio.dravorio.R;

/**
 * Shows the recording animation while a voice message is recorded.
 */
public class RecordingDialog extends Dialog {

	private AnimationDrawable animation;

	public RecordingDialog(Context context) {
		super(context, R.style.loading_dialog);
		setContentView(R.layout.common_view_loadingdailog);
		ImageView imageView = (ImageView) findViewById(R.id.img);
		imageView.setImageResource(R.drawable.recording_anim);
		animation = (AnimationDrawable) imageView.getDrawable();
	}

	@Override
	protected void onStart() {
		super.onStart();
		animation.start();
	}

	@Override
	protected void onStop() {
		// Stopping the animation here keeps it from going on to run after the dialog is hidden.
		animation.stop();
		super.onStop();
	}
}
