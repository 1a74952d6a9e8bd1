package com.valvotia.blackpinksong;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

// Looks up the app's screens in the activity list
public final class ActivityHelper {

	private ActivityHelper() {
	}

	// The label of the screen at the given index of the activity list, else the app's label
	public static String getTitle(Context context, int activityIndex) {
		PackageManager pm = context.getPackageManager();
		// Entries are class names relative to the app's package; the package name and a dot are
		// put in front of each.
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

		// An index out of range, or a class the package manager cannot find, falls through to the
		// app's own label.
		if (activityIndex >= 0 && activityIndex < classNames.length) {
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[activityIndex]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
