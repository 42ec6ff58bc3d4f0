/*
 * Maps an image type code to display options that carry a placeholder drawable: the banner code
 * gets its own image, and every other code falls back to the normal one.
 */
package com.obrarel.util;

import com.obrarel.R;
import com.obrarel.util.bitmap.DisplayImageOptions;

/**
 * @ClassName: DisplayOptions
 * @Description: 图片显示配置
 */
public class DisplayOptions {

	// 首页广告
	public static final int TYPE_BANNER = 2000;

	/**
	 * @param type 2000 首页广告, 其它为普通图片
	 */
	public static DisplayImageOptions getOptions(int type) {
		if (type == TYPE_BANNER) {
			return new DisplayImageOptions(R.drawable.banner_default);
		}
		return new DisplayImageOptions(R.drawable.normal_default);
	}

}
