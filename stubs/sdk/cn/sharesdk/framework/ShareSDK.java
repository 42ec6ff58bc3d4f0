/*
 * Stand-in for the ShareSDK core jar, which can't be had here: keeps the
 * application context (for the platforms' account store) and the debug switch.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	static Context sContext;
	static boolean sDebug = true;

	public static void initSDK(Context context) {
		sContext = context.getApplicationContext();
	}

	// 关闭调试日志
	public static void closeDebug() {
		sDebug = false;
	}

}
