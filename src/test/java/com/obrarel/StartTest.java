/*
 * Robolectric test of the app's start path, which starts the app through the package's launch
 * intent each time. The first start must show the guide pager on the splash screen, and the button
 * on the last page must open the login screen. Later starts use the same intent. With no saved
 * account, or with a wrong saved password, they end on the login screen. With the right password
 * they end on the main screen, once. Time moves only by advancing the main looper's clock, and
 * Host.nextStarted shows which screen was opened.
 */
package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obrarel.main.LoginActivity;
import com.obrarel.main.MainActivity;
import com.obrarel.main.SplashActivity;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.http.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 首次启动：引导页、快捷方式只发一次、最后一页的按钮进入登录；之后的启动按保存的账号自动登录 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsGuideThenLaterStartsLogInByThemselves() {
		// Called only for its side effect, before the first launch; the return value is discarded.
		Host.server();
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Activity splash = Host.launch(launch);
		assertEquals(SplashActivity.class, splash.getClass());
		ViewPager guide = (ViewPager) splash.findViewById(R.id.guid);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// The enter button is on the last guide page, so the pager is moved there and the looper
		// idled before the button is looked up.
		guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		Host.idle(50);
		View enter = splash.findViewById(R.id.enter_app);
		assertNotNull(enter);
		enter.performClick();
		assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// 之后的启动：没有保存的账号 → 倒计时后登录页；快捷方式不再发
		assertEquals(LoginActivity.class.getName(), startAgain(launch));
		// There have been two starts but only one broadcast: the shortcut install request goes out
		// on the first start only.
		assertEquals(1, shadowOf(Host.app()).getBroadcastIntents().size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(Host.app());
		prefs.putString("UserPhone", "13800000001");
		prefs.putString("UserPwd", "wrong1");
		assertEquals(LoginActivity.class.getName(), startAgain(launch));
		assertEquals(Host.app().getString(R.string.auto_login_failed), ShadowToast.getTextOfLatestToast());
		prefs.putString("UserPwd", "123456");
		// 登录回复在倒计时中先到：倒计时照常走完（5 秒）才进入，且只进入一次
		int pending = HttpUtil.mHandlerMap.size();
		Host.launch(launch);
		assertTrue(Host.waitFor(() -> HttpUtil.mHandlerMap.size() == pending, 10000));
		// Waiting 4 s and then 1.1 s brackets the 5 s countdown: nothing has started at 4 s even
		// though the login reply is already in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(Host.nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(Host.nextStarted()); // 只打开一次
	}

	/** 再次启动，推进时钟直到应用打开下一个页面，返回它的类名 */
	private static String startAgain(Intent launch) {
		// Each pass moves the looper clock 200 ms, so a 5 s countdown takes about 25 passes; after
		// 10 s of real time it gives up and returns null.
		Host.launch(launch);
		long end = System.currentTimeMillis() + 10000;
		Intent next;
		while ((next = Host.nextStarted()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Host.idle(20);
		}
		return next == null ? null : next.getComponent().getClassName();
	}
}
