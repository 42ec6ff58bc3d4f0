package com.obrarel.util.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数:字符串值,或一个上传的文件
 */
public class RequestParams {

	final Map<String, Object> mParams = new LinkedHashMap<String, Object>();

	/** value 为 null 时不发送该参数 */
	public void put(String key, String value) {
		if (value == null) {
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
	}

	public void put(String key, int value) {
		mParams.put(key, String.valueOf(value));
	}

	public void put(String key, double value) {
		mParams.put(key, String.valueOf(value));
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		mParams.put(key, file);
	}

	public Object get(String key) {
		return mParams.get(key);
	}

	// a=1&b=2 形式(文件不参与)
	static String encode(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getValue() instanceof File) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		return sb.toString();
	}
}
