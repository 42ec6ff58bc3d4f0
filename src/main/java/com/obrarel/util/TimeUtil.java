/*
 * Reformats date strings by trying a fixed list of input patterns in turn. Millis and weekday
 * names are formatted in the default locale and time zone.
 */
package com.obrarel.util;

import android.text.TextUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * @ClassName: TimeUtil
 * @Description: 时间格式化
 */
public class TimeUtil {

	// 服务器及控件可能给出的日期格式(长的在前)
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd" };
	private static final String[] WEEKS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * 把日期字符串转为 pattern 格式; null 返回 "", 无法识别时原样返回
	 */
	public static String formatDate(String date, String pattern) {
		if (TextUtils.isEmpty(date)) {
			return "";
		}
		String str = date.trim();
		for (String p : PATTERNS) {
			// A fresh strict formatter per pattern rejects out-of-range fields such as month 13.
			SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.getDefault());
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			// parse stops where its pattern ends and ignores the rest of the text, so order
			// matters: a value with seconds tried first against the date-only pattern would lose
			// its time.
			Date d = sdf.parse(str, pos);
			if (d != null) {
				return formatDate(d.getTime(), pattern);
			}
		}
		return date;
	}

	public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * 星期几, 如 "星期一"
	 */
	public static String getWeak(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// DAY_OF_WEEK starts at SUNDAY = 1, so Monday (2) maps to index 1.
		return WEEKS[c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
	}

}
