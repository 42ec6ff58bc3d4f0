/*
 * These are stateless static helpers shared across pages. They check phone and email input, read
 * Msg, Code and Value from server JSON, start or stop ScreenService from the lock switch, share
 * through ShareSdkUtil, post the reward notification, add a scheme to bare links, and fetch the
 * account info into a cache file. The switches and the stored phone number come from
 * SharedPreferencesUtil.
 */
package com.obrarel.business;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obrarel.R;
import com.obrarel.appshare.ShareBean;
import com.obrarel.appshare.SharePlatformCallback;
import com.obrarel.appshare.ShareResultCallback;
import com.obrarel.appshare.ShareSdkUtil;
import com.obrarel.bean.UpdateBean;
import com.obrarel.contract.SystemValue;
import com.obrarel.main.MainFragment;
import com.obrarel.screenlock.ScreenService;
import com.obrarel.util.FileUtil;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * @ClassName: BaseBusiness
 * @Description: 通用业务
 */
public class BaseBusiness {

	/**
	 * The pattern is 1, then a digit from 3 to 9, then nine more digits, 11 in total:
	 * "13900000000" matches and "12900000000" does not.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final String CHANNEL_ID = "reward";
	private static final int NOTIFY_ID = 1000;

	// 手机号(大陆 11 位)
	public static boolean checkPhoneNum(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean checkEmailAddr(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 失败信息: 服务器返回的 Msg, 否则为通用错误提示
	 */
	public static String getReponseMsg(Context ctx, String msg) {
		try {
			// Input that is null or not JSON is caught, and a missing or empty Msg gives "", so
			// all of these fall back to the generic error string.
			String str = new JSONObject(msg).optString("Msg");
			if (!TextUtils.isEmpty(str)) {
				return str;
			}
		} catch (Exception e) {
			// 不是 JSON
		}
		return ctx.getString(R.string.get_data_error);
	}

	// 成功返回的 Msg
	public static String getReponseMsg(Context ctx, JSONObject response) {
		// Unlike the String overload, this one has no fallback text: a missing Msg gives an empty
		// string.
		return response == null ? "" : response.optString("Msg", "");
	}

	// 失败信息中的 Code, 无法解析时为 -1
	public static int getResponseCode(String msg) {
		try {
			// A Code that is missing or cannot be read as a number also gives -1.
			return new JSONObject(msg).optInt("Code", -1);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 解析版本更新, 不返回 null
	 */
	public static UpdateBean parseUpdate(JSONObject response) {
		UpdateBean bean = null;
		JSONObject value = response == null ? null : response.optJSONObject("Value");
		if (value != null) {
			try {
				bean = new Gson().fromJson(value.toString(), UpdateBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A missing Value or a Gson failure gives a fresh UpdateBean with default fields, so
		// callers never need a null check.
		return bean != null ? bean : new UpdateBean();
	}

	/**
	 * 根据锁屏开关启动或停止锁屏服务
	 */
	public static void screenServiceControl(Context ctx) {
		// The switch defaults to true, so the lock service runs until the user turns it off.
		boolean status = SharedPreferencesUtil.getInstance(ctx).getBoolean("ScreenLockStatus", true);
		Intent intent = new Intent(ctx, ScreenService.class);
		if (status) {
			ctx.startService(intent);
		} else {
			ctx.stopService(intent);
		}
	}

	/**
	 * 分享(邀请好友)
	 */
	public static void share(Context ctx, ShareResultCallback callback) {
		ShareBean bean = new ShareBean();
		bean.title = ctx.getString(R.string.share_title);
		bean.content = ctx.getString(R.string.share_content);
		bean.titleUrl = ctx.getString(R.string.share_url);
		bean.clickUrl = ctx.getString(R.string.share_url);
		// The image path is built from the app root; this code does not check whether the file
		// exists.
		bean.imagePath = SystemValue.APP_CACHE_PATH + "/icon.png";
		bean.callback = new SharePlatformCallback(ctx);
		bean.callbackResult = callback;
		new ShareSdkUtil(ctx, bean).share();
	}

	/**
	 * 奖励到账通知, 受"接收通知"开关控制
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context ctx, String value) {
		// The notification switch also defaults to on.
		if (!SharedPreferencesUtil.getInstance(ctx).getBoolean("notifyStatus", true)) {
			return;
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		String title = ctx.getString(R.string.app_name);
		// 如 "已完成 +0.5元"
		String text = ctx.getString(R.string.has_finish);
		if (!TextUtils.isEmpty(value)) {
			// With value "0.5" the text is the has_finish string + " +0.5" + the yuan string; an
			// empty value leaves just has_finish.
			text += " +" + value + ctx.getString(R.string.yuan);
		}
		Notification.Builder builder;
		// From Android O a channel is required; creating it again with the same id on every call
		// does not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(ctx, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(ctx);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
				.setTicker(text).setAutoCancel(true).setWhen(System.currentTimeMillis());
		// The fixed id makes each new reward notification replace the previous one instead of
		// stacking.
		nm.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 补全链接协议
	 */
	public static String urlCheck(String url) {
		// Null, empty and whitespace-only input is returned unchanged, without trimming.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
			return url;
		}
		String str = url.trim();
		if (!str.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
			str = "http://" + str;
		}
		return str;
	}

	/**
	 * 获取最新余额并缓存
	 */
	public static void getAccount(Context ctx) {
		if (ctx == null) {
			return;
		}
		// The callback holds the application context, so a pending request does not keep the
		// calling page alive.
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		HttpUtil.getInstance(ctx).get("http://api.app-host.example/personnalInfo",
				new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						String path = MainFragment.CACHE_ACCOUNT;
						// MainFragment 未创建视图时路径尚未补全, 按相同规则计算
						if (path == null || !path.startsWith(SystemValue.DATA_CACHE_PATH)) {
							String phone = SharedPreferencesUtil.getInstance(app).getString("UserPhone", "");
							// The fallback joins without a separator: stored phone 13900000000
							// gives DATA_CACHE_PATH + "13900000000personInfo", and no stored phone
							// gives just "personInfo".
							path = SystemValue.DATA_CACHE_PATH + phone + "personInfo";
						}
						FileUtil.cacheStringToFile(response.toString(), path);
					}

					// Failures are ignored, so the cache file keeps whatever it held before.
					@Override
					public void onFailure(int exceptionCode, String msg) {
					}
				});
	}

}
