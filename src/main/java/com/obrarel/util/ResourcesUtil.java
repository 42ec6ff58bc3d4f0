/*
 * Holds one process-wide Context so resource strings can be read without passing one. init must
 * run before getString, or getString throws NullPointerException.
 */
package com.obrarel.util;

import android.content.Context;

/**
 * @ClassName: ResourcesUtil
 * @Description: 无需 Context 读取资源, 由 ScreenApplication 初始化
 */
public class ResourcesUtil {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static String getString(int resId) {
		return mContext.getString(resId);
	}

}
