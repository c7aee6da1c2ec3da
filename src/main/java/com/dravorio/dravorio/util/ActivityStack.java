package com.dravorio.dravorio.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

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

	/** Finishes and unlists every open screen of this class. */
	public static void finishActivity(Class<?> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i);
			if (activity.getClass() == cls) {
				activities.remove(i);
				activity.finish();
			}
		}
	}

	public static void finishAll() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.remove(i).finish();
		}
	}

	public static int size() {
		return activities.size();
	}

	public static boolean isAppForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (context.getPackageName().equals(process.processName)) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	public static boolean isChatActivityTop(Context context) {
		return isTop("com.dravorio.dravorio.view.MessageChatActivity");
	}

	public static boolean isHomeActivityTop(Context context) {
		return isTop("com.dravorio.dravorio.view.HomeActivity");
	}

	/** Whether the last listed screen that is not finishing is of the named class. */
	private static boolean isTop(String className) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i).getClass().getName().equals(className);
			}
		}
		return false;
	}
}
