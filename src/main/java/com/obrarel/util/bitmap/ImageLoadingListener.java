/*
 * Receives loadImage progress on the main thread: onLoadingStarted first, then exactly one of
 * onLoadingFailed or onLoadingComplete, because all of them are posted in order to the main
 * looper.
 */
package com.obrarel.util.bitmap;

import android.graphics.Bitmap;
import android.view.View;

/**
 * loadImage 的回调(主线程),view 为 null
 */
public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
