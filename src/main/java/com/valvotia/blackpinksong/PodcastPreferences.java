/*
 * Reads the player type from the default shared preferences, with STREAM when none is stored.
 */
package com.valvotia.blackpinksong;

import android.content.Context;
import android.preference.PreferenceManager;

// The user's player settings
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
