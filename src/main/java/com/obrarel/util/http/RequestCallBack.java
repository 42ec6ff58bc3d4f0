package com.obrarel.util.http;

/**
 * 下载回调(主线程)
 */
public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(int exceptionCode, String msg);
}
