/*
 * Wraps one private preferences file behind a singleton whose every write commits synchronously.
 * getInstance rebuilds the wrapper whenever it receives a different application Context, so reads
 * always go through the current one.
 */
package com.obrarel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @ClassName: SharedPreferencesUtil
 * @Description: 配置存储(同步提交)
 */
public class SharedPreferencesUtil {

	private static final String PREFS_NAME = "obrarel_prefs";
	private static SharedPreferencesUtil mInstance;

	private Context mContext;
	private SharedPreferences mPrefs;

	private SharedPreferencesUtil(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		// The application Context is kept so the singleton holds no activity.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Application 变化(如进程内重新创建)时重新获取
		if (mInstance == null || mInstance.mContext != app) {
			mInstance = new SharedPreferencesUtil(app);
		}
		return mInstance;
	}

	public String getString(String key, String def) {
		return mPrefs.getString(key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		return mPrefs.getBoolean(key, def);
	}

	public long getLong(String key, long def) {
		return mPrefs.getLong(key, def);
	}

	public void putString(String key, String value) {
		// commit blocks until the value is written to disk, so each of these puts costs a disk
		// write on the calling thread.
		mPrefs.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

}
