package com.meldetec.musikinstrumenindia;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
