/*
 * Turns a server JSON string into the UserInfoBean under its Value field, using a TypeToken so
 * Gson fills the generic BaseResponse with the right type.
 */
package com.obrarel.business;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.bean.BaseResponse;
import com.obrarel.bean.UserInfoBean;

/**
 * @ClassName: UserBusiness
 * @Description: 用户信息解析
 */
public class UserBusiness {

	/**
	 * 解析个人信息, 无效时返回 null
	 */
	public static UserInfoBean parseBean(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			BaseResponse<UserInfoBean> bean = new Gson().fromJson(json,
					new TypeToken<BaseResponse<UserInfoBean>>() {
					}.getType());
			// A response that parses but has no Value also gives null.
			return bean == null ? null : bean.Value;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
