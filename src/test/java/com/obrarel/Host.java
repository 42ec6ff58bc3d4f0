/*
 * Shared by the tests and by AppStart. It lazily starts one stub server per JVM and publishes its
 * address in the server.url property. It launches activities from the intents the app queues, and
 * pumps the main looper while background threads run. post and register go through HttpUtil, so
 * the session they create is the one the app's own later requests use.
 */
package com.obrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obrarel.util.Md5Util;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * 测试和启动共用的宿主：起替身服务器、设置 server.url，
 * 像 Android 一样启动被请求的 Activity，并让主线程和后台线程跑起来。
 */
public class Host {

	/**
	 * Created once and kept for the whole JVM, so all tests share its accounts, reports and call
	 * counters.
	 */
	private static StubServer mServer;

	/**
	 * Synchronized so two first callers cannot start two servers; port 0 lets the server take any
	 * free port.
	 */
	public static synchronized StubServer server() {
		if (mServer == null) {
			mServer = StubServer.start(0);
			System.setProperty("server.url", mServer.url());
		}
		return mServer;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** 按 Intent 启动 Activity，走完 create/start/resume */
	public static Activity launch(Intent intent) {
		try {
			// Only intents with an explicit component can be launched this way.
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 应用请求启动的下一个 Activity，没有则为 null */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** 运行主线程消息，给后台线程 ms 毫秒 */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			// Runs every queued main-thread message, then sleeps 10 ms so background threads can
			// post more; the loop runs at least once even when ms is 0.
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** 直到条件成立（最多 ms 毫秒），返回条件最后的值 */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			// A condition that is already true costs no idling; false is returned only after the
			// deadline has passed.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(20);
		}
		return true;
	}

	/** 经 HttpUtil 发一个 POST（主机无所谓，替身服务器只看路径），成功返回回复，失败返回 null */
	public static JSONObject post(String path, String... kv) {
		server();
		RequestParams params = new RequestParams();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		// The slot receives either the response or the failure message, and the final instanceof
		// check tells the two apart.
		final Object[] reply = new Object[1];
		HttpUtil.getInstance(app()).post("http://api.sample-server.example/" + path, params, new RequestListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				reply[0] = response;
			}

			@Override
			public void onFailure(int code, String msg) {
				reply[0] = msg;
			}
		});
		if (!waitFor(() -> reply[0] != null, 10000)) {
			throw new AssertionError("no reply to " + path);
		}
		return reply[0] instanceof JSONObject ? (JSONObject) reply[0] : null;
	}

	/** 注册一个新号（验证码取自替身服务器，密码 123456），会话留在 HttpUtil 里，并像登录那样记下账号 */
	public static String register() {
		// The prefix plus eight zero-padded random digits gives an eleven-digit number, so
		// separate runs rarely hit an existing account.
		String phone = "139" + String.format("%08d", new Random().nextInt(100000000));
		if (post("getCode", "Phone", phone, "Type", "101") == null
				|| post("register", "Phone", phone, "Code", server().lastCode(phone), "UserPwd", Md5Util.md5("123456")) == null) {
			throw new AssertionError("cannot register " + phone);
		}
		SharedPreferencesUtil.getInstance(app()).putString("UserPhone", phone);
		SharedPreferencesUtil.getInstance(app()).putString("UserPwd", "123456");
		return phone;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
