/*
 * Pixel helpers based on the Context's display metrics.
 */
package com.obrarel.util;

import android.content.Context;

/**
 * @ClassName: ScreenUtil
 * @Description: 屏幕尺寸
 */
public class ScreenUtil {

	public static int dip2px(Context ctx, float dp) {
		float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds instead of truncating: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
		return (int) (dp * density + 0.5f);
	}

	// 屏幕宽度(像素)
	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

}
