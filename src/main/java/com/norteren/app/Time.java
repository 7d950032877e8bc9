package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

// Takes a date, an optional time and an optional zone, produces 
// a timestamp in epoch milliseconds.
public class Time extends AppObject implements Action {
	private LazyField<Action> date;
	private LazyField<Action> time;
	private LazyField<Action> zone;

	public Object execute(Scope scope) {
		String theDate = evalToString(date, null, scope);
		if (theDate == null)
			throw new AppError("The date field evaluated to null");
		String theTime = null;
		if (time != null)
			theTime = evalToString(time, null, scope);
		String theZone = null;
		if (zone != null)
			theZone = evalToString(zone, null, scope);
		long result = parseToEpoch(theDate, theTime, theZone);
		scope.putResult(result);
		if (debug())
			debug("date=" + theDate + ", time=" + theTime + ", zone=" + theZone
					+ ", result=" + result);
		return scope.result();
	}

	/**
	 * The date is "yyyy-MM-dd" or "MMM d, yyyy". The time defaults to midnight and may be 24-hour
	 * or 12-hour. The zone defaults to the system zone, and parse failures propagate as
	 * exceptions.
	 */
	public static long parseToEpoch(String dateStr, String timeStr,
			String zoneStr) {
		// Parse date
		LocalDate date;
		// Month names and AM/PM markers are matched in the default locale, so input in another
		// language may fail to parse.
		try {
			// Try ISO format first
			date = LocalDate.parse(dateStr,
					DateTimeFormatter.ofPattern("yyyy-MM-dd",
							Locale.getDefault()));
		} catch (Exception e) {
			// Fallback: Month name format (Nov 29, 2025)
			date = LocalDate.parse(dateStr,
					DateTimeFormatter.ofPattern("MMM d, yyyy",
							Locale.getDefault()));
		}

		// Parse time
		if (timeStr == null || timeStr.isEmpty())
			timeStr = "00:00";
		// For example, "9:30pm" becomes "9:30 pm", and the next line turns "9pm" into "9:00 pm". A
		// value already containing a space is untouched.
		timeStr = timeStr.replaceAll("(?i)(\\d+):(\\d+)([APM]+)", "$1:$2 $3"); // insert space if missing
		timeStr = timeStr.replaceAll("(?i)(\\d+)([APM]+)", "$1:00 $2"); // if only hour
		DateTimeFormatter timeFormatter;
		// Any A, P or M letter, in either case, selects the 12-hour pattern.
		if (timeStr.matches(".*(?i)[APM].*")) {
			// AM/PM exists
			timeFormatter = DateTimeFormatter.ofPattern("h:mm a",
					Locale.getDefault());
		} else {
			// 24-hour format
			timeFormatter = DateTimeFormatter.ofPattern("H:mm",
					Locale.getDefault());
		}
		// Uppercasing lets "pm" match the AM/PM field.
		LocalTime time = LocalTime.parse(timeStr.toUpperCase(), timeFormatter);

		// Parse timezone
		ZoneId zone;
		if (zoneStr != null && !zoneStr.isEmpty()) {
			zone = ZoneId.of(zoneStr); // e.g., "America/New_York"
		} else {
			zone = ZoneId.systemDefault();
		}

		// Combine
		ZonedDateTime dateTime = ZonedDateTime
				.of(LocalDateTime.of(date, time), zone);

		// Return epoch time
		return dateTime.toInstant().toEpochMilli();
	}
}
