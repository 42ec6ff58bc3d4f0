/*
 * Parses a JSON body wrapped in BaseResponse and returns its Value as an AppBean, or null when
 * parsing throws or yields nothing.
 */
package com.obrarel.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AppBusiness {

	public static AppBean parseBean(String json) {
		AppBean info = null;
		try {
			Gson gson = new Gson();
		
			BaseResponse<AppBean> bean = gson.fromJson(json,
					new TypeToken<BaseResponse<AppBean>>() {
					}.getType());

			if (bean != null)
				info = bean.Value;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

}
