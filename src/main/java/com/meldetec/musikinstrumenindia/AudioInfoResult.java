package com.meldetec.musikinstrumenindia;

/**
 * A live stream's statistics, from the status line of the stream server's 7.html page:
 * current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class AudioInfoResult {
	private static final AudioInfoResult EMPTY = new AudioInfoResult();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int totalListeners;
	public int bitrate;
	String description = "";

	/** The one result that holds nothing; callers compare with it by ==. */
	public static AudioInfoResult empty() {
		return EMPTY;
	}

	/** The status line's fields, or null when the line is not one. */
	static AudioInfoResult parse(String line) {
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		AudioInfoResult result = new AudioInfoResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.totalListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.description = fields[6].trim();
		return result;
	}

	/** The song title; empty when there is none. */
	public String getDescription() {
		return description;
	}
}
