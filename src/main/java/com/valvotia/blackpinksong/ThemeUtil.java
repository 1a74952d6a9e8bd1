/*
 * Resolves theme attributes to colour values or resource ids. It also builds a new theme by laying
 * a style over a context's current one. Unresolved lookups return 0, or the caller's default
 * colour.
 */
package com.valvotia.blackpinksong;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

// Reads colours and resources from themes
public final class ThemeUtil {

	private ThemeUtil() {
	}

	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so data holds the final colour rather than a resource
		// id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.data;
		}
		return 0;
	}

	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing false keeps a reference unresolved, so its data is the referenced resource id; a
		// literal value returns 0.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
			return value.data;
		}
		return 0;
	}

	public static Resources.Theme getTheme(Context context, int themeId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first, then applying with force true, lets the style override the context's
		// values while keeping the rest.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeId, true);
		return theme;
	}

	public static int getTextColor(Resources.Theme theme) {
		return getThemeColor(theme, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
		return getThemeColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, defaultColor);
		}
		finally {
			// The TypedArray is recycled even if getColor throws.
			array.recycle();
		}
	}
}
