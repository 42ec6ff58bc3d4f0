/*
 * Wraps the error that stopped an ImageLoader.loadImage call, for its failure callback.
 */
package com.obrarel.util.bitmap;

/**
 * 图片加载失败的原因
 */
public class FailReason {

	private final Throwable mCause;

	public FailReason(Throwable cause) {
		mCause = cause;
	}

	public Throwable getCause() {
		return mCause;
	}
}
