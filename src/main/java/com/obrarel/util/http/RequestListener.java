package com.obrarel.util.http;

/**
 * 请求回调(主线程)
 */
public interface RequestListener<T> {

	void onSuccess(T response);

	/**
	 * @param exceptionCode HTTP 状态码、服务器返回的 Code,或 -1(网络错误/无法解析)
	 * @param msg 原始返回内容或错误说明
	 */
	void onFailure(int exceptionCode, String msg);
}
