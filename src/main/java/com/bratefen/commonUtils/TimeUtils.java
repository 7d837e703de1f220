/*
 * Turns a duration into readable text. Milliseconds are split into years, months, days, hours,
 * minutes, seconds and milliseconds, using fixed 365-day years and 30-day months.
 */
package com.bratefen.commonUtils;

public class TimeUtils
{

	public static String prettyDuration(long durationMs)
	{
		StringBuilder sb = new StringBuilder();
		long ms = durationMs % 1000;
		long allS = (durationMs - ms) / 1000;
		long s = allS % 60;
		long allM = (allS - s) / 60;
		long m = allM % 60;
		long allH = (allM - m) / 60;
		long h = allH % 24;
		long allD = (allH - h) / 24;
		long daysMinusYears = allD % 365;
		long years = (allD - daysMinusYears) / 365;
		// The days left within a year split into 30-day months: 400 days is 1 year, then 35 days,
		// which is 1 month and 5 days.
		long days = daysMinusYears % 30;
		long months = (daysMinusYears - days) / 30;

		// Once any larger unit has been appended, sb is non-empty, so every smaller unit prints
		// even when zero: 3,600,000 ms gives "1hours 0min 0sec 0ms".
		sb.append(years == 0 ? "" : years + "years ")
				.append((sb.length() == 0 && months == 0) ? "" : months + "months ")
				.append((sb.length() == 0 && days == 0) ? "" : days + "days ")
				.append((sb.length() == 0 && h == 0) ? "" : h + "hours ")
				.append((sb.length() == 0 && m == 0) ? "" : m + "min ")
				.append((sb.length() == 0 && s == 0) ? "" : s + "sec ")
				.append(ms + "ms");

		return sb.toString();
	}
	
	public static String prettyDurationNano(long durationNs)
	{
		// 1,500,000 ns splits into 1 ms and 500000 ns, giving "1ms 500000ns".
		long ns = durationNs % 1000000;
		long ms = (durationNs - ns) / 1000000;
		
		return prettyDuration(ms) + " " + ns + "ns";
	}
	
}
