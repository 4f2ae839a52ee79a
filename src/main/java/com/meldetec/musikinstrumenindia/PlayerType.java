package com.meldetec.musikinstrumenindia;

/** How the audio screens play their tracks. */
public enum PlayerType {
	STREAM
}
