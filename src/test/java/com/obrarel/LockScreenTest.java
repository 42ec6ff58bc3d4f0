/*
 * Exercises the lock-screen feature: ScreenService fetches ads and pictures, a screen-off
 * broadcast starts LockActivity, and sliding the lock view either pays and opens the ad or only
 * closes the screen. Tests register through Host and fake a network location with fix(). They then
 * drive the service through a ServiceController and the screen state through the shadow
 * PowerManager plus broadcasts. Drawn text is read back from the canvas record of LEGACY graphics
 * mode, and the slide() coordinates depend on the fixed 320x470 mdpi qualifier. Ads are kept in
 * the app database, reached through AdBusiness, and closed after every test.
 */
package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrarel.bean.AdBean;
import com.obrarel.business.AdBusiness;
import com.obrarel.main.LoginActivity;
import com.obrarel.main.MainActivity;
import com.obrarel.main.WebViewActivity;
import com.obrarel.more.SettingActivity;
import com.obrarel.screenlock.LockActivity;
import com.obrarel.screenlock.ScreenService;
import com.obrarel.util.DbHelper;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.TimeUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/** 锁屏：ScreenService 取广告和图片，熄屏弹出 LockActivity，左滑领奖，右滑解锁，设置里关闭 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // 画出的文字从 Canvas 记录里读
@Config(qualifiers = "w320dp-h470dp-mdpi") // slide() 的坐标按这块屏算
public class LockScreenTest {

	private final Context mApp = Host.app();
	private final SharedPreferencesUtil mSp = SharedPreferencesUtil.getInstance(mApp);
	/**
	 * Kept so a test can send further start commands to the same running service.
	 */
	private ServiceController<ScreenService> mService;

	@After
	public void closeDb() {
		// Closes the database the ads were stored in after every test.
		DbHelper.closeDb();
	}

	/** 1 + 4：登录后服务启动，401 时重新登录，带位置取广告入库；下载开关打开时不取图，关掉后取图并标记 */
	@Test
	public void serviceFetchesAdsWithLocationAndPictures() throws Exception {
		String phone = Host.register();
		fix();
		mSp.putBoolean("downloadStatus", true);
		// Logging in through the screen is what starts MainActivity, and launching MainActivity in
		// turn starts ScreenService.
		Activity login = Host.launch(new Intent(mApp, LoginActivity.class));
		((EditText) login.findViewById(R.id.et_edit_account)).setText(phone);
		((EditText) login.findViewById(R.id.et_edit_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		Intent main = started();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Host.launch(main);
		Intent service = shadowOf(Host.app()).getNextStartedService();
		assertEquals(ScreenService.class.getName(), service.getComponent().getClassName());
		// With sessions expired, the service's first ad request is rejected and has to pass
		// through the re-login path.
		Host.server().expireSessions();
		// Built from the intent MainActivity queued, using start id 1.
		Robolectric.buildService(ScreenService.class, service).create().startCommand(0, 1);
		// The service copies the faked location into preferences as strings.
		assertEquals("31.23", mSp.getString("lat", ""));
		assertEquals("121.47", mSp.getString("lng", ""));
		// idleFor advances the looper clock by two seconds, firing any delayed work the service
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Host.waitFor(() -> AdBusiness.getAdById(mApp, "s4") != null, 10000));
		Host.idle(500);
		// All four ads stay without pictures, because the download switch was on when they
		// arrived.
		assertEquals(4, AdBusiness.getUnDownloadAd(mApp).size());

		Activity setting = Host.launch(new Intent(mApp, SettingActivity.class));
		setting.findViewById(R.id.download_status).performClick();
		// After the switch is toggled in settings, a screen-on broadcast makes the service fetch
		// every picture and mark each ad as downloaded.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(Host.waitFor(() -> AdBusiness.getUnDownloadAd(mApp).isEmpty(), 10000));
		assertTrue(AdBusiness.getAdById(mApp, "s1").HasDownload);
	}

	/** 2 + 3 + 4：熄屏弹出权重最高的广告，画出时间日期星期；左滑（会话过期也）领奖、标为已读、通知、打开广告 */
	@Test
	public void screenOffShowsBestAdAndLeftSlidePays() throws Exception {
		String phone = running();
		long t0 = System.currentTimeMillis();
		Activity lock = screenOff();
		AdBean bean = (AdBean) lock.getIntent().getSerializableExtra(ScreenService.SCREEN_BEAN);
		assertEquals("s1", bean.Id);
		View v = lockView(lock);
		// The clock can tick over between t0 and the draw, so the time text of either moment is
		// accepted.
		assertTrue(Host.waitFor(() -> shows(v, t0) || shows(v, System.currentTimeMillis()), 10000));
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// 别的应用发来同样的解锁广播：不领奖
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// Installing a fake package lets createPackageContext return a context whose broadcast
		// comes from another package; the ad must stay unread afterwards.
		shadowOf(mApp.getPackageManager()).installPackage(other);
		mApp.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(ScreenService.ACTION_MONEY_LOCK).putExtra(ScreenService.SCREEN_BEAN, bean));
		Host.idle(500);
		assertFalse(AdBusiness.getAdById(mApp, "s1").IsRead);
		Host.server().expireSessions();
		// x=60 is the left target; the reward must still be paid even though sessions have just
		// been expired.
		slide(v, 60);
		assertTrue(lock.isFinishing());
		Intent web = started();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(bean.TargetUrl, web.getStringExtra(WebViewActivity.URL_KEY));
		assertTrue(Host.waitFor(() -> AdBusiness.getAdById(mApp, "s1").IsRead, 10000));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// A loose substring check for the 0.1 reward in the user info.
		assertTrue(Host.server().userInfo(phone).contains("0.1"));

		// 通知开关关掉：下一条（权重 5，浏览器打开）照样领奖，但不再通知
		nm.cancelAll();
		mSp.putBoolean("notifyStatus", false);
		lock = screenOff();
		bean = (AdBean) lock.getIntent().getSerializableExtra(ScreenService.SCREEN_BEAN);
		// With s1 already read, the best remaining unread ad has weight 5.
		assertEquals(5, bean.Weight);
		slide(waitReady(lock), 60);
		Intent view = started();
		// This ad opens in the browser, so the start is a VIEW intent on the target URL instead of
		// WebViewActivity.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(bean.TargetUrl, view.getDataString());
		String id = bean.Id;
		assertTrue(Host.waitFor(() -> AdBusiness.getAdById(mApp, id).IsRead, 10000));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	/** 2 + 3：没有下好的广告时用默认图；返回键和菜单键无效，右滑只关闭锁屏 */
	@Test
	public void defaultLockScreenIgnoresKeysAndRightSlideCloses() throws Exception {
		// With the download switch on, no picture is ever fetched, so the lock screen gets no bean
		// and falls back to the default image.
		mSp.putBoolean("downloadStatus", true);
		running();
		mService.startCommand(0, 2); // 服务每分钟被时间广播再次启动：熄屏仍只弹一次锁屏
		Activity lock = screenOff();
		assertNull(lock.getIntent().getSerializableExtra(ScreenService.SCREEN_BEAN));
		View v = waitReady(lock);
		// Each key gets a full press, down then up; the activity must not finish from either of
		// them.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
			lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertFalse(lock.isFinishing());
		// x=288 is the right target: the lock screen closes and nothing is started.
		slide(v, 288);
		assertTrue(lock.isFinishing());
		assertNull(Host.nextStarted());
		// 锁屏销毁后默认背景图仍可用（它与资源缓存和别的锁屏共用）
		Bitmap shared = ((BitmapDrawable) mApp.getResources().getDrawable(R.drawable.lock_default)).getBitmap();
		Robolectric.buildActivity(LockActivity.class, lock.getIntent()).setup().pause().stop().destroy();
		assertFalse(shared.isRecycled());
	}

	/** 5：设置里关掉锁屏，服务停止且不再重启，熄屏不再弹出锁屏 */
	@Test
	public void lockSwitchOffStopsServiceAndLockScreen() throws Exception {
		ServiceController<ScreenService> sc = start();
		Activity setting = Host.launch(new Intent(mApp, SettingActivity.class));
		// Turning the switch off stops the service; destroying it afterwards must not queue a
		// restart.
		setting.findViewById(R.id.tb_screen).performClick();
		assertEquals(ScreenService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
		sc.destroy();
		assertNull(shadowOf(Host.app()).getNextStartedService());
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		// The shadow PowerManager reports the screen as non-interactive before the broadcast, just
		// as screenOff() does.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle(200);
		assertNull(Host.nextStarted());
	}

	/** 选广告的规则：未读里权重最高，全部同权重时随机，没有未读时取已读，未下载的不选 */
	@Test
	public void bestAdRules() {
		// d has the highest weight but is never marked downloaded, so the best pick among
		// downloaded ads has weight 5.
		AdBusiness.saveAdIntoDb(mApp, Arrays.asList(ad("a", 5), ad("b", 5), ad("c", 1), ad("d", 9)));
		for (String id : new String[] { "a", "b", "c" }) {
			AdBusiness.updateDownload(mApp, id);
		}
		assertEquals(5, AdBusiness.getAvaibleScreenAd(mApp).Weight);
		AdBusiness.updateIsRead(mApp, "c");
		Set<String> seen = new HashSet<String>();
		// With c read, a and b are the only unread ads and both have weight 5; the chance that 60
		// random picks all land on one of them is 2 in 2^60.
		for (int i = 0; i < 60; i++) {
			seen.add(AdBusiness.getAvaibleScreenAd(mApp).Id);
		}
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), seen);
		AdBusiness.updateIsRead(mApp, "a");
		assertEquals("b", AdBusiness.getAvaibleScreenAd(mApp).Id);
		AdBusiness.updateIsRead(mApp, "b");
		// Once a and b are read no unread downloaded ad remains, so the best pick is null while
		// getReadAd still finds one.
		assertNull(AdBusiness.getAvaibleScreenAd(mApp));
		assertNotNull(AdBusiness.getReadAd(mApp));
	}

	private static AdBean ad(String id, int weight) {
		AdBean b = new AdBean();
		b.Id = id;
		b.Weight = weight;
		b.PictureUrl = "http://www.app-host.example/img/lock1.png";
		// StartTime and EndTime bracket any time at which the test would run.
		b.StartTime = "2024-01-01 00:00:00";
		b.EndTime = "2099-12-31 23:59:59";
		return b;
	}

	/** 已登录（新注册的号）并有定位时启动服务 */
	private ServiceController<ScreenService> start() throws Exception {
		Host.register();
		fix();
		mService = Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return mService;
	}

	/** 服务跑起来并且广告入库（下载开关关闭时图片也下好） */
	private String running() throws Exception {
		start();
		// downloadStatus defaults to false, meaning pictures are fetched; in that case the wait
		// also requires every ad to be downloaded.
		boolean download = !mSp.getBoolean("downloadStatus", false);
		assertTrue(Host.waitFor(() -> AdBusiness.getAdById(mApp, "s4") != null
				&& (!download || AdBusiness.getUnDownloadAd(mApp).isEmpty()), 10000));
		return mSp.getString("UserPhone", "");
	}

	private static Activity screenOff() {
		// The shadow PowerManager is made to report a non-interactive screen before the broadcast,
		// matching a real screen-off.
		shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Intent lock = started();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		return Host.launch(lock);
	}

	private static View lockView(Activity lock) {
		// The first child of the content frame is the lock view that draws the picture and handles
		// the slide.
		return ((ViewGroup) lock.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** 等锁屏图片就绪（画出了文字） */
	private static View waitReady(Activity lock) {
		View v = lockView(lock);
		// Three distinct texts, the time, date and weekday, mean the picture has been drawn.
		assertTrue(Host.waitFor(() -> drawn(v).size() >= 3, 10000));
		return v;
	}

	/** 画出了 t 时刻的时间、日期和星期 */
	private static boolean shows(View v, long t) {
		return drawn(v).containsAll(Arrays.asList(TimeUtil.formatDate(t, "HH:mm"), TimeUtil.formatDate(t, "yyyy/MM/dd"), TimeUtil.getWeak(t)));
	}

	private static Set<String> drawn(View v) {
		// A fresh canvas on every call, so its text history holds only this one draw.
		Canvas c = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		v.draw(c);
		Set<String> texts = new HashSet<String>();
		for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++) {
			texts.add(shadowOf(c).getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/** 按住中间的滑块拖到 x 处松手（320x470 mdpi：滑块中心 y=470-40-48，左靶 x=60，右靶 x=288） */
	private static void slide(View v, int x) {
		// from=160 is the middle of the 320-wide screen; the moves step in quarters, e.g. for x=60
		// they go to 135, 110, 85 and 60, and for x=288 to 192, 224, 256 and 288.
		int y = 382, from = 160;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (x - from) * i / 4, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		Host.idle(100);
	}

	private static Intent started() {
		Intent[] next = new Intent[1];
		// Waits for the next start intent and fails the test if none arrives within ten seconds.
		assertTrue(Host.waitFor(() -> (next[0] = Host.nextStarted()) != null, 10000));
		return next[0];
	}

	/** 设备定位（Robolectric 的 LocationManager 代替） */
	private static void fix() {
		// Enables the network provider and gives it a last known location stamped with the current
		// time; the service later writes 31.23 and 121.47 into preferences as lat and lng.
		ShadowLocationManager lm = shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(31.23);
		l.setLongitude(121.47);
		l.setTime(System.currentTimeMillis());
		lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}
}
