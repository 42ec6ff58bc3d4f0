package com.obrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * 测试和启动共用的宿主：起替身服务器、设置 server.url，
 * 像 Android 一样启动被请求的 Activity，并让主线程和后台线程跑起来。
 */
public class Host {

	private static StubServer mServer;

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
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** 直到条件成立（最多 ms 毫秒），返回条件最后的值 */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle(20);
		}
		return true;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
