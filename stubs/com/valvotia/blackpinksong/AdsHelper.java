package com.valvotia.blackpinksong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads and shows no ad, so the ad area stays
 * hidden.
 */
public final class AdsHelper {

	private AdsHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
