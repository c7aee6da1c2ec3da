/*
 * Shows a progress dialog whose content is a looping frame animation. onCreate sets up the layout
 * and drawable, and onStart, which runs after it, starts the animation.
 */
package com.dravorio.dravorio.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.dravorio.dravorio.R;

public class LoadingDialog extends ProgressDialog {
	private AnimationDrawable animation;
	ImageView imageView;
	public LoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_view_loadingdailog);
		imageView = (ImageView) this.findViewById(R.id.img);
		imageView.setImageResource(R.drawable.recording_anim);
		animation = (AnimationDrawable)imageView.getDrawable();
		// Back cannot close it, so callers must dismiss it themselves.
		setCancelable(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		animation.start();
	}
}
