/*
 * Holds one scene icon row for the scene-switch list; the adapter in SceneChartActivity creates it
 * and then assigns photoView itself.
 */
package com.dravorio.dravorio.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

class PeerSceneViewHolder extends RecyclerView.ViewHolder {
	
	final SceneChartActivity activity;
	ImageView photoView;
	
	public PeerSceneViewHolder(SceneChartActivity activity,View itemView) {
		super(itemView);
		this.activity = activity;
	}

}
