/*
 * Shared utility for formatting elapsed time.
 */
package com.lanvevel.tellenia;

/**
 * App-wide helpers.
 */
public class TelleNia {
	/**
	 * How long ago an epoch-seconds stamp was, e.g. "5 mins ago"; "" for 0 (unknown).
	 */
	public static String timesince(int time) {
		if (time == 0)
			return "";
		long seconds = Math.max(0, System.currentTimeMillis() / 1000 - time);
		long[] units = { 31536000, 2592000, 604800, 86400, 3600, 60, 1 };
		String[] names = { "year", "month", "week", "day", "hour", "min", "sec" };
		// Takes the largest unit whose count is nonzero, truncating: 150 seconds gives "2 mins
		// ago". Future stamps clamp to 0 and give "just now".
		for (int i = 0; i < units.length; i++) {
			long count = seconds / units[i];
			if (count > 0)
				return count + " " + names[i] + (count == 1 ? "" : "s") + " ago";
		}
		return "just now";
	}
}
