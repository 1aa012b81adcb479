/*
 * Static helpers that turn millisecond timestamps and Date objects into display strings, truncate
 * instants to local midnight, and count whole days between dates. getBeginTimeByDate does most of
 * the day-boundary work: it formats a date with a literal midnight time and parses it back in the
 * default time zone. getTodayTime and getNextDate build on it, and isToday builds on getTodayTime.
 * Display methods read fields from a default-zone Calendar and zero-pad them by hand. The class
 * keeps no state besides the day-length constant, and each call builds its own formatter.
 */
package com.brabevel.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public DateUtil() {
	}

	/**
	 * 86,400,000 ms. The product is computed in int, where it fits, then widens to long. Day
	 * counts below divide by it, so they assume every day lasts 24 hours.
	 */
	public static final long MILLIS_ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * （"yyyy年MM月dd日"）
	 */
	public static String getFullDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		// Stays empty if format throws, since the exception is only printed.
		String str = "";
		try {
			str = formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/** "MM月dd日" */
	public static String getDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日");
		String str = "";
		try {
			str = formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * Returns the start of the local day that contains inputDate. Year, month and day come from
	 * the deprecated Date getters (year offset by 1900, month by 1), are zero-padded, and are
	 * parsed back with a 00:00:00 time in the default zone.
	 */
	public static long getDateTime(long inputDate) {
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
		Date sd = null;
		Date date = new Date(inputDate);
		int yy = date.getYear() + 1900;
		int mm = date.getMonth() + 1;
		int dd = date.getDate();
		String y = String.valueOf(yy);
		String m;
		String d;

		if (mm < 10) {
			m = "0" + mm;
		} else {
			m = mm + "";
		}

		if (dd < 10) {
			d = "0" + dd;
		} else {
			d = dd + "";
		}

		try {
			sd = df.parse(m + "/" + d + "/" + y + " 00:00:00");

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return sd.getTime();
	}

    public static String  getDateString(long planTimeShow, boolean hasHyphen) {
        String dateText = null;
        // Zero or negative timestamps yield null rather than a string, and the wrappers below pass
        // that null on.
        if (planTimeShow > 0) {
            Date planDate = new Date(planTimeShow);
            Calendar pc = Calendar.getInstance();
            pc.setTime(planDate);
            int planYear = pc.get(Calendar.YEAR);
            int planMonth = pc.get(Calendar.MONTH) + 1;
            int planDay = pc.get(Calendar.DATE);
            String m = String.valueOf(planMonth);
            String d = String.valueOf(planDay);

            // Pads to two digits: month 3 and day 5 become "03" and "05", giving "YYYY-03-05" with
            // hyphens or "YYYY0305" without.
            if (m.length() == 1) {
                m = "0" + m;
            }
            if (d.length() == 1) {
                d = "0" + d;
            }
            if (hasHyphen) {
                dateText = planYear + "-" + m + "-" + d;
            } else {
                dateText = planYear + m + d;
            }
        }
        return dateText;
    }

    public static String getDateStringNoHyp(long planTimeShow) {
        return getDateString(planTimeShow, false);
    }

    public static String getDateString(long planTimeShow) {
        return getDateString(planTimeShow, true);
    }

    public static String getDateStringWithTime(long planTimeShow) {
        String date = getDateString(planTimeShow, true);
        if (date != null) {
            Calendar c = Calendar.getInstance();
            // For a timestamp on today's date, the date part is replaced by the literal word, but
            // the time is still appended.
            if (DateUtil.isToday(new Date(planTimeShow))) {
                date = "今天";
            }
            c.setTimeInMillis(planTimeShow);
            // The hour is not padded but the minute is, so 9 h 5 min appends " 9:05".
            date = date + " " + c.get(Calendar.HOUR_OF_DAY);

            date = date + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE);
        }

        return date;
    }

	/**
	 * 换行显示 年 月份
	 */
    public static String  getDateStringPoint(long planTimeShow) {
        String dateText = null;
        if (planTimeShow > 0) {
            Date planDate = new Date(planTimeShow);
            Calendar pc = Calendar.getInstance();
            pc.setTime(planDate);
            int planYear = pc.get(Calendar.YEAR);
            int planMonth = pc.get(Calendar.MONTH) + 1;
            int planDay = pc.get(Calendar.DATE);
            String m = String.valueOf(planMonth);
            String d = String.valueOf(planDay);
            // Calendar.MONTH + 1 keeps the value in 1–12, so exactly one case replaces the number
            // with an English abbreviation.
            int mm=Integer.parseInt(m);
            switch (mm){
                case 1:
                    m="Jan.";
                    break;
                case 2:
                    m="Feb.";
                    break;
                case 3:
                    m="Mar.";
                    break;
                case 4:
                    m="Apr.";
                    break;
                case 5:
                    m="May.";
                    break;
                case 6:
                    m="June.";
                    break;
                case 7:
                    m="July.";
                    break;
                case 8:
                    m="Aug.";
                    break;
                case 9:
                    m="Sept.";
                    break;
                case 10:
                    m="Oct.";
                    break;
                case 11:
                    m="Nov.";
                    break;
                case 12:
                    m="Dec.";
                    break;
            }

            if (d.length() == 1) {
                d = "0" + d;
            }
            // Year, two spaces and a line break, then the month and padded day with no separator:
            // month 9, day 7 gives "Sept.07" on the second line.
            dateText = planYear + "  \n" + m + d;
        }
        return dateText;
    }

	public static String  getTimeString(long second) {
		String mess = "";

		if (second > 0) {
			// Splits seconds into hours, minutes and the remainder: 3725 gives sh=1, sm=2, ss=5.
			long sh = second / 60 / 60;
			long sm = second / 60 % 60;
			long ss = second - sh * 60 * 60 - sm * 60;

			if (sh > 0)
				mess = mess + sh + "小时";
			if (sm > 0)
				mess = mess + sm + "分";
			// Seconds show only when there are no hours, so 3725 renders as hours and minutes
			// alone while 65 renders as 1分5秒. Zero units are omitted.
			if (sh == 0 && ss > 0)
				mess = mess + ss + "秒";
		} else {
			// Zero and negative input both render as zero seconds.
			mess = "0秒";
		}
		return mess;
	}

	// "yyyyMMdd", "yyyy/MM/dd"
	public static String getLocalDateString(String in, String pattern) {
		// The input is always read as yyyyMMdd; pattern controls only the output format.
		Date date = BaseUtil.stringToDate(in, "yyyyMMdd");
		DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT,
				java.util.Locale.getDefault());

		String localPattern = pattern;
		// A null or empty pattern falls back to the default locale's short date pattern in
		// localized form.
		if (pattern == null || pattern.length() == 0) {
			localPattern = ((SimpleDateFormat) formatter).toLocalizedPattern();
		}
		SimpleDateFormat sdf = new SimpleDateFormat(localPattern);
		String str = "";
		try {
			// Any format failure is swallowed and yields the empty string.
			str = sdf.format(date);
		} catch (Exception e) {
		}
		return str;
	}

	public static Date getLongtoDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		long d_long = millis;

		Date dt = new Date(d_long);
		return dt;
	}

	/**
	 * Same result as getLongtoDate: a Date at the given epoch milliseconds.
	 */
	public static Date getLongtoDate1(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		long d_long = millis;

		Date dt = new Date(d_long);
		return dt;
	}

	/**
	 * Local midnight at the start of the current day.
	 */
	public static Date getTodayTime() {
	    Date date = new Date();
		return getBeginTimeByDate(date);
	}

    /**
     * 获取某天的日期(几日)
     *
     * @param date
     * @return
     */
    public static int getDateInMonth(Date date) {
        // A null date yields -1 instead of a day number, so callers must test for it.
        if (date == null) {
            return -1;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取某天的日期(周几)
     *
     * @param date
     * @return
     */
    public static int getDateInWeek(Date date) {
        if (date == null) {
            return -1;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar numbers Sunday as 1, so this returns 0 for Sunday up to 6 for Saturday.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Compares days in a fixed UTC+8 offset, whatever the default time zone. Both instants are
     * shifted by eight hours and rounded down to a multiple of a day. An instant counts as today
     * when it falls in the same UTC+8 day as today's local midnight. The date must be non-null.
     */
    public static boolean isToday(Date date) {
        Date today = DateUtil.getTodayTime();
        long todayStartTimeInMills = today.getTime();
        long dateStartTimeInMills = date.getTime();
        return (todayStartTimeInMills + 8 * 3600 * 1000 - (todayStartTimeInMills + 8 * 3600 * 1000) % DateUtil.MILLIS_ONE_DAY
                == (dateStartTimeInMills + 8 * 3600 * 1000 - (dateStartTimeInMills + 8 * 3600 * 1000) % DateUtil.MILLIS_ONE_DAY));
    }

    public static Date getBeginTimeByDate(Date date) {
        String startTime;
        try {
            // The time part holds no pattern letters, so it is copied literally, giving a midnight
            // string for the date's local day.
            startTime = new SimpleDateFormat("MM/dd/yyyy 00:00:00").format(date);
        } catch (Exception e) {
            Date d = new Date();
            startTime = new SimpleDateFormat("MM/dd/yyyy 00:00:00").format(d);
        }
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss");
        Date ddate = null;
        try {
            // Parsed in the default zone; a parse failure leaves null as the result.
            ddate = df.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ddate;
    }

    public static Date getNextDate(Date date) {
        long timeInMills = date.getTime();
        // Adds 24 hours, then truncates to midnight, so any time on a day maps to the start of the
        // following day.
        long nextDayTimeInMills = timeInMills + DateUtil.MILLIS_ONE_DAY;
        return getBeginTimeByDate(new Date(nextDayTimeInMills));
    }

    public static boolean isInNextWeek(Date weekLastDay, Date targetDay) {
        if (weekLastDay != null && targetDay != null && targetDay.after(weekLastDay)) {
            // Counts whole days after weekLastDay, truncated: 8 days later gives 8 and returns
            // true, while 7.5 days later gives 7 and returns false. Targets on or before
            // weekLastDay, or null arguments, return false.
            long d = (targetDay.getTime() - weekLastDay.getTime()) / MILLIS_ONE_DAY;
            if (d > 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * 换算成中国周
     */
    public static int toChineseWeek(int week) {
        // Maps Calendar's Sunday=1 numbering to Monday=1 through Sunday=7: 2 becomes 1, and 1
        // becomes 7.
        return week == 1 ? 7 : week - 1;
    }

    public static int getPassDays(Date begin, Date end) {
        // Truncates toward zero: 36 hours gives 1, and an end before begin gives zero or a
        // negative count.
        return (int) ((end.getTime() - begin.getTime()) / MILLIS_ONE_DAY);
    }

    public static int getPassDays(Date begin) {
        // Days from begin up to the current moment.
        return getPassDays(begin, new Date());
    }

    /**
     * 计算两个日期之间相差的天数
     */
    public static int getDaysBetweenDates(Date start, Date end) {
        // Same computation as getPassDays(begin, end), including the truncation toward zero.
        return (int) ((end.getTime() - start.getTime()) / MILLIS_ONE_DAY);
    }
}
