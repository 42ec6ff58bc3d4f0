package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obrarel.main.LoginActivity;
import com.obrarel.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 首次启动：桌面入口打开引导页，最后一页的按钮进入登录 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsGuideThenLogin() {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Activity splash = Host.launch(launch);
		assertEquals(SplashActivity.class, splash.getClass());
		ViewPager guide = (ViewPager) splash.findViewById(R.id.guid);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.setCurrentItem(guide.getAdapter().getCount() - 1);
		Host.idle(50);
		View enter = splash.findViewById(R.id.enter_app);
		assertNotNull(enter);
		enter.performClick();
		assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}
}
