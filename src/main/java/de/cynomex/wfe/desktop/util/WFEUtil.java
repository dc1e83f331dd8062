/*
 * Static helpers for comparing dotted version strings numerically and for turning a Date into a
 * LocalDate.
 */
package de.cynomex.wfe.desktop.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class WFEUtil {

	/**
	 * Compares two dotted version numbers (e.g. 1.8.0 and 1.10.0)
	 * 
	 * @param runningVersion
	 *            version of this program
	 * @param offeredVersion
	 *            version offered by the update server
	 * @return &gt; 0 if the offered version is newer, 0 if equal, &lt; 0 if older (or the running
	 *         version is unknown)
	 */
	public static int compareVersion(String runningVersion, String offeredVersion) {
		if (runningVersion == null || offeredVersion == null) {
			// An unknown version on either side counts as not newer.
			return -1;
		}
		String[] running = runningVersion.trim().split("\\.");
		String[] offered = offeredVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(running.length, offered.length); i++) {
			// The offered version is the first argument, so a positive result means newer: "1.8.0"
			// against "1.10.0" ties on 1, then 10 > 8 returns 1.
			int result = Integer.compare(versionPart(offered, i), versionPart(running, i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static int versionPart(String[] parts, int index) {
		try {
			// A missing part counts as 0, so "1.8" equals "1.8.0"; a non-numeric part such as
			// "0-beta" also counts as 0.
			return index < parts.length ? Integer.parseInt(parts[index]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @param date
	 *            date or null
	 * @return the date in the default time zone, or null
	 */
	public static LocalDate date2LocalDateOrNull(Date date) {
		if (date == null) {
			return null;
		}
		// The system time zone decides the day, so one instant can give different dates on
		// machines in different zones.
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
