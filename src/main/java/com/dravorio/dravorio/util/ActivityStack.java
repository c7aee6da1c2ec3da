package com.dravorio.dravorio.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's open screens in start order; DravorioBaseActivity adds each one on create and
 * unlists it on destroy.
 */
public class ActivityStack {

	private static final List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Unlists the destroyed screens of this class without finishing anything. */
	public static void removeActivity(Class<?> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (activity.getClass() == cls && activity.isDestroyed()) {
				activities.remove(i);
			}
		}
	}

	public static void finishAll() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.remove(i).finish();
		}
	}
}
