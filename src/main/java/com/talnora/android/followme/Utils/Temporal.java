/*
 * Time helpers: millisecond unit constants, localized formats whose patterns come from
 * SyncEngine.localizeString with English defaults, relative and duration phrases, day counts and
 * Joda time zone conversion. The format getters return a new SimpleDateFormat on each call and
 * pick the 24-hour pattern when the device uses 24-hour time. getDaysBetween compares calendar
 * dates by rounded milliseconds, while daysBetweenInclusive steps a Calendar one day at a time.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.talnora.android.followme.FMDatabase;
import com.talnora.android.followme.SyncEngine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class Temporal {
    /**
     * ONE_* values are milliseconds per unit, while SECONDS, MINUTES and HOURS count the next
     * smaller unit in a minute, hour and day.
     */
    public static final long ONE_SECOND = 1000;
    public static final long SECONDS = 60;

    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long MINUTES = 60;

    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long HOURS = 24;
    
    public static final long ONE_DAY = ONE_HOUR * 24;
    
    public static SimpleDateFormat getDateFormat(Context context) {
        return new SimpleDateFormat(SyncEngine.localizeString(context, "dateFormatString", "EEEE, MMMM d, yyyy"));
    }

    public static SimpleDateFormat getDayFormat(Context context) {
        return new SimpleDateFormat(SyncEngine.localizeString(context, "dayFormatString", "EEE d"));
    }

    public static SimpleDateFormat getTimeFormat(Context context) {
        if (DateFormat.is24HourFormat(context)) {
            return new SimpleDateFormat(SyncEngine.localizeString(context, "timeFormatString24", "HH:mm"));
        } else {
            return new SimpleDateFormat(SyncEngine.localizeString(context, "timeFormatString", "h:mm a"));
        }
    }
    
    public static SimpleDateFormat getDateTimeFormat(Context context) {
        if (DateFormat.is24HourFormat(context)) {
            return new SimpleDateFormat(SyncEngine.localizeString(context, "dateTimeFormatString24", "EEEE, MMMM d HH:mm"));
        } else {
            return new SimpleDateFormat(SyncEngine.localizeString(context, "dateTimeFormatString", "EEEE, MMMM d h:mm a"));
        }
    }

    /**
     * Picks a phrase from whole days between the start of from's day and now. From 23:00 yesterday
     * at 01:00 today gives 25 hours, so diffday 1 and "1 day ago". Within the same day, 10:00 seen
     * at 12:30 gives "2 hours ago". Seven or more days falls back to the full date format.
     */
    public static String formatDateRelativeToNow(Context c, Date from) {
        Date now = new Date();
        Date dayFrom = FMDatabase.floorDateToDay(c, from);

        long diffday = (now.getTime() - dayFrom.getTime()) / ONE_DAY;
        if (diffday == 0) {
            long diff = (now.getTime() - from.getTime());
            long hours = diff / ONE_HOUR;
            long minutes = (diff - hours) / ONE_MINUTE;
            if (hours > 0) {
                return hours + " " + SyncEngine.localizeString(c, "hours ago");
            } else {
                return minutes + " " + SyncEngine.localizeString(c, "minutes ago");
            }
        } else if (diffday <= 6) {
            if (diffday == 1) {
                return diffday + " " + SyncEngine.localizeString(c, "day ago");
            } else {
                return diffday + " " + SyncEngine.localizeString(c, "days ago");
            }
        } else {
            return getDateFormat(c).format(from);
        }
    }

    /**
     * Works in the default time zone and ignores time of day, so 23:59 one day to 00:01 the next
     * gives 1. The result is negative when dateTo precedes dateFrom, and a null argument gives 0.
     */
    public static int getDaysBetween(Date dateFrom, Date dateTo) {
        if (dateFrom == null || dateTo == null) {
            return 0;
        }

        Calendar startDate = Calendar.getInstance();
        startDate.setTime(dateFrom);
        int fromYear = startDate.get(Calendar.YEAR);
        int fromMonth = startDate.get(Calendar.MONTH);
        int fromDay = startDate.get(Calendar.DAY_OF_MONTH);

        // clear then set keeps only year, month and day, with the time fields at zero.
        startDate.clear();
        startDate.set(fromYear, fromMonth, fromDay);

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(dateTo);
        int toYear = endDate.get(Calendar.YEAR);
        int toMonth = endDate.get(Calendar.MONTH);
        int toDay = endDate.get(Calendar.DAY_OF_MONTH);

        endDate.clear();
        endDate.set(toYear, toMonth, toDay);

        // rounded, as days around a daylight saving change are not 24 hours long
        return Math.round((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 86400000f);
    }

    /**
     * Takes units largest first, subtracting each and skipping zero counts, and drops leftover
     * milliseconds. With showSeconds, 90061000 gives "1 day, 1 hour, 1 minute and 1 second". Under
     * one second it returns defaultIfBlank, while a duration under a minute with showSeconds false
     * gives "".
     */
    public static String millisToLongDHMS(long duration, boolean showSeconds, String defaultIfBlank) {
        StringBuffer res = new StringBuffer();
        if (duration >= ONE_SECOND) {
            long count = 0;

            if (duration >= ONE_DAY) { // if at least 24 hours
                count = duration / ONE_DAY;
                if (count > 0) {
                    duration -= count * ONE_DAY;
                    res.append(count).append(" day").append((count > 1) ? "s" : "").append((duration >= ONE_MINUTE) ? ", " : "");
                }
            }

            if (duration >= ONE_HOUR) {
                count = duration / ONE_HOUR;
                if (count > 0) {
                    duration -= count * ONE_HOUR;
                    res.append(count).append(" hour").append((count > 1) ? "s" : "").append((duration < ONE_MINUTE) ? "" : ", ");
                }
            }

            if (duration >= ONE_MINUTE) {
                count = duration / ONE_MINUTE;
                if (count > 0) {
                    duration -= count * ONE_MINUTE;
                    res.append(count).append(" minute").append((count > 1) ? "s" : "");
                }
            }

            if (showSeconds) {
                // only show the "and" if we've shown a part for minutes, hours, or days
                if (!res.toString().equals("") && duration >= ONE_SECOND) {
                    res.append(" and ");
                }

                if (duration >= ONE_SECOND) {
                    count = duration / ONE_SECOND;
                    if (count > 0) {
                        res.append(count).append(" second").append((count > 1) ? "s" : "");
                    }
                }
            }

            return res.toString();
        }

        return defaultIfBlank;
    }

    /**
     * Takes the wall-clock time in the device's default zone and returns it as the wall-clock time
     * in desiredTimeZone.
     */
    public static Date getCurrentTimeInTimezone(String desiredTimeZone) {
        final LocalDateTime currentTime = new LocalDateTime();
        String currentTimeZoneId = TimeZone.getDefault().getID();
        return convertJodaTimezone(currentTime, currentTimeZoneId, desiredTimeZone);
    }

    /**
     * Reads ldt as local time in fromTimezone and moves that instant to toTimezone. It then
     * re-anchors that zone's wall-clock reading in the default zone, so 12:00 in a UTC+1 zone
     * converted to UTC yields a Date that shows 11:00 locally. An unknown zone id makes forID
     * throw IllegalArgumentException.
     */
    public static Date convertJodaTimezone(LocalDateTime ldt, String fromTimezone, String toTimezone) {
            return ldt.toDateTime(DateTimeZone.forID(fromTimezone))
                    .withZone(DateTimeZone.forID(toTimezone))
                    .toLocalDateTime()
                    .toDateTime()
                    .toDate();
    }

    /**
     * Steps a clone, so startDate is untouched, and then adds one for the start day. Equal times
     * give 1, an end before the start also gives 1, and times of day count, so noon to 13:00 the
     * next day gives 3.
     */
    public static long daysBetweenInclusive(Calendar startDate, Calendar endDate) {
        long numDaysSinceStart = 0;
        Calendar cal = (Calendar) startDate.clone();
        while (cal.before(endDate)) {
            numDaysSinceStart++;
            cal.add(Calendar.DATE, 1);
        }
        numDaysSinceStart++;

        return numDaysSinceStart;
    }

    /**
     * Under 60 minutes the result is "45 minutes" or "1 minute", and exact hours give "2 hours" or
     * "1 hour". Otherwise hours and the rest are combined, so 61 gives "1 hour, 1 minute" and 135
     * gives "2 hours, 15 minutes", using localized unit words.
     */
    public static String getDurationAsString(Context context, int minutes) {

        String hour = SyncEngine.localizeString(context, "hour");
        String hours = SyncEngine.localizeString(context, "hours");
        String minute = SyncEngine.localizeString(context, "minute");
        String minutes_text = SyncEngine.localizeString(context, "minutes");

        StringBuilder toAppend = new StringBuilder();

        // when less than 60 minutes we want to show just minutes
        if (minutes < 60) {
            if (minutes == 1) {
                toAppend.append(minutes + " " + minute);
            } else {
                toAppend.append(minutes + " " + minutes_text);
            }

            // otherwise = "# hours, ## mins"
        } else {
            int minsLeft = minutes % 60;
            if (minsLeft == 0) {
                if (minutes == 60) {
                    toAppend.append("1 " + hour);
                } else {
                    toAppend.append(minutes / 60 + " " + hours);
                }
            } else {
                String minutesLeft;
                if (minsLeft == 1) {
                    minutesLeft = +minsLeft + " " + minute;
                } else {
                    minutesLeft = minsLeft + " " + minutes_text;
                }
                if (minutes / 60 == 1) {
                    toAppend.append((minutes / 60) + " " + hour + ", " + minutesLeft);
                } else {
                    toAppend.append((minutes / 60) + " " + hours + ", " + minutesLeft);
                }
            }
        }

        return toAppend.toString();
    }
}
