/*
 * Defines repeat-interval units as distinct bit values and converts a single unit into its length
 * in milliseconds.
 */
package jp.co.cyvitec.plugin;

public class CalendarUnit {
	public static final int NONE = 0x00;
	public static final int DAY = 0x10;
	public static final int HOUR = 0x20;
	public static final int MINUTE = 0x40;
	public static final int SECOND = 0x80;
	public static final int WEEK = 0x0100;
			
	public static final long UNDEFINED = 0L;
	
	/**
	 * Return the interval time on the millisecond by intervalUnit.
	 */
	public static long getRepeatIntervalMillis(int calendarUnit){
		// Only exact single units match; a combined value such as DAY | HOUR, or NONE, falls to
		// UNDEFINED (0). WEEK gives 604,800,000 ms.
		switch(calendarUnit){
		case DAY:
			return 1000L * 60L * 60L * 24L;
		case HOUR:
			return 1000L * 60L * 60L;
		case MINUTE:
			return 1000L * 60L;
		case SECOND:
			return 1000L;
		case WEEK:
			return 1000L * 60L * 60L * 24L * 7L;
		default:
			return CalendarUnit.UNDEFINED;
		}
	}
}
