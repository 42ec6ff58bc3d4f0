/*
 * Thin wrappers over android.util.Log that print only in debug builds. A null tag becomes an empty
 * one, and a null message becomes the text "null".
 */
package com.obrarel.util;

import android.util.Log;

import com.obrarel.BuildConfig;

/**
 * @ClassName: LogUtil
 * @Description: 日志, 仅 DEBUG 时输出
 */
public class LogUtil {

	/**
	 * Taken from the generated build constant, so release builds skip every call body.
	 */
	private static final boolean DEBUG = BuildConfig.DEBUG;

	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d(tag(tag), String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DEBUG)
			Log.i(tag(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (DEBUG)
			Log.w(tag(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (DEBUG)
			Log.e(tag(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (DEBUG)
			Log.e(tag(tag), String.valueOf(msg), tr);
	}

	private static String tag(String tag) {
		return tag == null ? "" : tag;
	}

}
