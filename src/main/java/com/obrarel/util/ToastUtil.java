/*
 * Shows a toast, running it at once on the main thread or posting it to the main looper from any
 * other thread. The application Context is used so a pending toast keeps no activity alive.
 */
package com.obrarel.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * @ClassName: ToastUtil
 * @Description: 提示, 任意线程调用都在主线程显示
 */
public class ToastUtil {

	public static void showToast(Context ctx, int resId, int duration) {
		// The string is resolved on the calling thread before any hand-off.
		showToast(ctx, ctx.getString(resId), duration);
	}

	public static void showToast(Context ctx, final String msg, final int duration) {
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		Runnable show = new Runnable() {

			@Override
			public void run() {
				Toast.makeText(app, msg, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

}
