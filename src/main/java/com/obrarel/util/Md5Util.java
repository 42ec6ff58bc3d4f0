/*
 * Returns the 32-character lowercase hex MD5 of a string's UTF-8 bytes, hashing null as the empty
 * string.
 */
package com.obrarel.util;

import java.security.MessageDigest;

/**
 * @ClassName: Md5Util
 * @Description: MD5(小写十六进制)
 */
public class Md5Util {

	public static String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((str == null ? "" : str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// The mask removes sign extension: byte 0xF3 gives digit f, then 3.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 与 UTF-8 总是可用
			throw new IllegalStateException(e);
		}
	}

}
