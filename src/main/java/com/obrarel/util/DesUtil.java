/*
 * Decrypts Base64 text with DES in CBC mode and PKCS5 padding, then reads the plain bytes as
 * UTF-8. Any failure, from bad Base64 to a wrong key or bad padding, ends as an empty string.
 */
package com.obrarel.util;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @ClassName: DesUtil
 * @Description: DES/CBC 解密(Base64 密文)
 */
public class DesUtil {

	/**
	 * 解密; key 与 iv 取前 8 个字节; 出错返回 ""
	 */
	public static String decrypt(String cipherText, String key, String iv) {
		if (TextUtils.isEmpty(cipherText) || key == null || iv == null) {
			return "";
		}
		try {
			// Arrays.copyOf cuts longer byte arrays to 8 and pads shorter ones with zero bytes, so
			// a 3-byte key becomes those 3 bytes followed by 5 zeros.
			byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 8);
			byte[] ivBytes = Arrays.copyOf(iv.getBytes("UTF-8"), 8);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DES"), new IvParameterSpec(ivBytes));
			byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

}
