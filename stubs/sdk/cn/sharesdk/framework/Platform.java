/*
 * Stand-in for the ShareSDK core jar, which can't be had here: a share target.
 * Its authorised account is kept in a preferences file, as the SDK keeps it
 * on disk; the only target here (Android's share sheet) needs no login.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public abstract class Platform {

	// 回调里的 action：分享
	public static final int ACTION_SHARE = 9;

	public abstract int getId();

	public boolean isValid() {
		return !TextUtils.isEmpty(getDb().getString("token", null));
	}

	public void removeAccount() {
		getDb().edit().clear().commit();
		if (ShareSDK.sDebug) {
			Log.d("ShareSDK", "removeAccount " + getId());
		}
	}

	private SharedPreferences getDb() {
		return ShareSDK.sContext.getSharedPreferences("ShareSDK_" + getId(), Context.MODE_PRIVATE);
	}

	// 分享内容
	public static class ShareParams {

		/**
		 * Unlike the SDK's ShareParams, which has setters such as setText, this one only holds the
		 * map.
		 */
		private HashMap<String, Object> mParams;

		public ShareParams(HashMap<String, Object> params) {
			mParams = params;
		}

	}

}
