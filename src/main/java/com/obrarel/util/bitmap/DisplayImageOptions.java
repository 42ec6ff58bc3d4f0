/*
 * Holds the placeholder drawable, which ImageLoader reads directly from this package-private
 * field.
 */
package com.obrarel.util.bitmap;

/**
 * 图片显示选项:加载中和加载失败时显示的默认图
 */
public class DisplayImageOptions {

	// 0 表示没有默认图
	final int mPlaceholder;

	public DisplayImageOptions(int placeholderResId) {
		mPlaceholder = placeholderResId;
	}
}
