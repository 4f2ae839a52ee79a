package com.meldetec.musikinstrumenindia;

import android.content.Context;

public final class PodcastPreferences {

	/** The player the audio screens use: tracks are streamed (played as they are read). */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
