package com.obrarel.util.http;

/**
 * 下载结果
 */
public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
