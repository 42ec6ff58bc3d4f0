/*
 * Static lookups of device, app and network state, plus soft-keyboard control, each resolving a
 * system service or package info from the given Context on every call. Lookups that can fail fall
 * back to an empty string, zero or false. The memory and keyboard helpers need a non-null Context
 * and View.
 */
package com.obrarel.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * @ClassName: PhoneUtil
 * @Description: 设备信息、网络、软键盘
 */
public class PhoneUtil {

	/**
	 * 本机号码, 取不到时返回 ""
	 */
	public static String getPhoneNum(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Reading the number can throw without the phone-state permission and may return null;
			// both cases end as an empty string.
			String num = tm == null ? null : tm.getLine1Number();
			return num == null ? "" : num;
		} catch (Exception e) {
			// 无权限
			return "";
		}
	}

	/**
	 * 可用内存
	 */
	public static String getAvailMemory(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// Turns the byte count into a short human-readable size with units for the device locale.
		return Formatter.formatFileSize(ctx, info.availMem);
	}

	// 厂商
	public static String getPhoneName() {
		return Build.MANUFACTURER;
	}

	// 型号
	public static String getPhoneType() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getVersionName(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		// Empty when the package info cannot be read or has no version name.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context ctx) {
		PackageInfo info = getPackageInfo(ctx);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 显示软键盘
	 */
	public static void showIMM(Context ctx, View view) {
		// Focus is taken first so the input method is attached to this view before it is asked to
		// show.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, 0);
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideIMM(Context ctx, IBinder token) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(token, 0);
		}
	}

	public static boolean isNetworkAvaliable(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		// False when there is no active network at all.
		return info != null && info.isConnected();
	}

	public static boolean isConnectWIFI(Context ctx) {
		NetworkInfo info = getActiveNetwork(ctx);
		// Only a connected active network of Wi-Fi type counts; a Wi-Fi link that is still
		// connecting returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

}
