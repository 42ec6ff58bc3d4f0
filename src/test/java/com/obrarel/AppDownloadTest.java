/*
 * Drives the download-task and self-update flows end to end against the stub server. Screens are
 * launched by hand from the intents the app queues, and background work is awaited with
 * Host.waitFor, which keeps pumping the main looper. The task test walks through the list, the
 * detail page, the download, the installer intent and the reward, then goes back to the list. It
 * repeats the download on Wi-Fi with a blocked target file and again with expired sessions,
 * counting payments and report calls on the server. The update test plants package signatures in
 * the shadow PackageManager so the downloaded archive either differs from the app's own signature
 * or matches it.
 */
package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrarel.contract.SystemValue;
import com.obrarel.main.MainActivity;
import com.obrarel.task.DownloadTaskActivity;
import com.obrarel.util.http.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** 下载任务（列表、详情、下载、奖励、安装、移出列表）与版本更新（签名一致才安装） */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {

	/**
	 * Runs before every test, so later waits for mHandlerMap to become empty only see requests
	 * made by the current test.
	 */
	@Before
	public void forgetEarlierRequests() {
		// 之前测试的请求，回调已随其主线程丢弃，不会再从 mHandlerMap 移除
		HttpUtil.mHandlerMap.clear();
	}

	@Test
	public void downloadTaskPaysOnceInstallsAndLeavesList() throws Exception {
		// A fresh account starts at a zero balance, which is what makes the exact AccountBalance
		// values checked below (0.8, then 2.0) add up.
		String phone = Host.register();
		Activity main = Host.launch(new Intent(Host.app(), MainActivity.class));
		main.findViewById(R.id.layout_download_task).performClick();
		// The click only queues a start intent; it is popped here and launched with Host.launch.
		Intent started = Host.nextStarted();
		assertEquals(DownloadTaskActivity.class.getName(), started.getComponent().getClassName());
		Activity list = Host.launch(started);
		ListView lv = (ListView) list.findViewById(R.id.pull_to_refresh_list);
		// count leaves out header and footer rows and gives -1 before an adapter exists, so this
		// passes only once both tasks are listed.
		assertTrue(Host.waitFor(() -> count(lv) == 2, 10000));

		// 详情：图标、大小、价格、说明、截图
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		// The intent is kept so its result can be handed back to the list, and so the same detail
		// can be reopened for the expired-session case.
		Intent request = Host.nextStarted();
		Activity detail = Host.launch(request);
		TextView money = (TextView) detail.findViewById(R.id.download_money);
		assertTrue(Host.waitFor(() -> "+0.80元".equals(money.getText().toString()), 10000));
		assertEquals("便签", text(detail, R.id.download_name));
		// The expected size is read from the stub server's copy of the apk, so the formatted size
		// text matches whatever file is served.
		long size = new File("stubs/server/files/apk/notes.apk").length();
		assertEquals(detail.getString(R.string.app_size, Formatter.formatFileSize(detail, size)), text(detail, R.id.download_size));
		assertEquals("下载并安装即可获得0.8元奖励", text(detail, R.id.download_description));
		assertEquals("随手记录，分类整理，支持提醒。", text(detail, R.id.download_app_des));
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.download_pics)).getChildCount());
		ImageView icon = (ImageView) detail.findViewById(R.id.download_image);
		// Passes once the icon's drawable is no longer the one created from normal_default,
		// meaning the real icon has loaded.
		assertTrue(Host.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.normal_default, 10000));

		// 不是 WiFi：先问，选“是”才下载
		TextView btn = (TextView) detail.findViewById(R.id.btn_download);
		// setWifi has not been called yet in this test, so the click only raises the confirmation
		// dialog, which the short idle lets appear.
		btn.performClick();
		Host.idle(50);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.download_tip), ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
		// The right button confirms; the download then runs in the background and ends by asking
		// to start the package installer.
		ask.findViewById(R.id.dialog_right_btn).performClick();
		Intent install = waitInstaller();
		File apk = new File(SystemValue.DOWNLOAD_CACHE, "notes.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// Equal length with the served file shows the download was written out completely under
		// DOWNLOAD_CACHE.
		assertEquals(size, apk.length());
		// mProgress is read from the button by reflection; 100 means the progress reached its end.
		assertEquals(100.0, (double) ReflectionHelpers.getField(btn, "mProgress"), 0);
		assertEquals(detail.getString(R.string.download_finish), btn.getText().toString());
		assertTrue(Host.waitFor(() -> notified("+0.80元"), 10000));
		// 下载结束、队列已空：不再问第二次
		assertSame(ask, ShadowDialog.getLatestDialog());
		// The server balance of 0.8 shows this reward was paid exactly once.
		assertTrue(Host.server().userInfo(phone).contains("\"AccountBalance\":0.8"));

		// 回到列表：已完成的任务移出
		detail.findViewById(R.id.left_view).performClick();
		// The result of the finished detail is delivered to the list by hand with the original
		// request intent; the list then drops the completed task, leaving one row.
		shadowOf(list).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(1, count(lv));

		// WiFi 下直接下载；保存失败时提示，可重试，重试成功只安装一次、只付一次
		setWifi();
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		detail = Host.launch(Host.nextStarted());
		TextView btn2 = (TextView) detail.findViewById(R.id.btn_download);
		TextView money2 = (TextView) detail.findViewById(R.id.download_money);
		assertTrue(Host.waitFor(() -> "+1.20元".equals(money2.getText().toString()), 10000));
		File blocked = new File(SystemValue.DOWNLOAD_CACHE, "weather.apk");
		// A directory at the apk's target path makes saving fail, so the button is re-enabled and
		// shows the failure text.
		assertTrue(blocked.mkdirs());
		btn2.performClick();
		assertTrue(Host.waitFor(() -> btn2.isEnabled(), 10000));
		assertEquals(detail.getString(R.string.download_failed), btn2.getText().toString());
		// Removing the directory lets the retry succeed.
		assertTrue(blocked.delete());
		btn2.performClick();
		assertEquals(blocked.getAbsolutePath(), waitInstaller().getData().getPath());
		assertTrue(Host.waitFor(() -> HttpUtil.mHandlerMap.isEmpty(), 10000));
		// No second installer intent is queued after all requests finish, and the balance is 0.8 +
		// 1.2 = 2.0, so the failed attempt paid nothing.
		assertNull(Host.nextStarted());
		assertTrue(Host.server().userInfo(phone).contains("\"AccountBalance\":2.0"));

		// 会话过期时下完：报告失败只重试一次
		Activity again = Host.launch(request);
		TextView money3 = (TextView) again.findViewById(R.id.download_money);
		assertTrue(Host.waitFor(() -> "+0.80元".equals(money3.getText().toString()), 10000));
		Host.server().expireSessions();
		int calls = Host.server().calls("downloadTask");
		again.findViewById(R.id.btn_download).performClick();
		waitInstaller();
		assertTrue(Host.waitFor(() -> HttpUtil.mHandlerMap.isEmpty(), 10000));
		// calls + 2 is the report rejected for the expired session plus its single retry; a third
		// call would fail here.
		assertEquals(calls + 2, Host.server().calls("downloadTask"));
	}

	@Test
	public void updateInstallsOnlyWhenSignedLikeThisApp() throws Exception {
		// Starts the stub server and sets server.url before the app makes its startup update
		// request.
		Host.server();
		setWifi();
		PackageManager pm = Host.app().getPackageManager();
		// Robolectric 的应用没有签名：给它一个，再登记下载文件解析出的包信息
		shadowOf(pm).getInternalMutablePackageInfo(Host.app().getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		File apk = new File(SystemValue.DOWNLOAD_CACHE, "obrarel-1.1.apk");
		// Deleting any earlier file makes the length check below prove a fresh download.
		apk.delete();
		// Archive info is registered by path, so when the app parses that file it gets a signature
		// different from the app's own.
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive("0c0d"));

		// 启动时的检查：签名不同，下载了也不安装
		Activity main = Host.launch(new Intent(Host.app(), MainActivity.class));
		// Waits for the update dialog raised at startup and taps its update button.
		updateNow(main);
		// The wait needs both a full-length file and no pending requests, so the install decision
		// has already been made before checking that nothing was started.
		assertTrue(Host.waitFor(() -> apk.length() == new File("stubs/server/files/apk/obrarel-1.1.apk").length()
				&& HttpUtil.mHandlerMap.isEmpty(), 10000));
		assertNull(Host.nextStarted());

		// “更多”里的检查：签名相同，交给安装器
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive("0a0b"));
		main.findViewById(R.id.layout_check_update).performClick();
		updateNow(main);
		assertEquals(apk.getAbsolutePath(), waitInstaller().getData().getPath());
	}

	/**
	 * Builds what the shadow PackageManager reports for the downloaded file: the app's package
	 * name and one signature from the given hex string.
	 */
	private static PackageInfo archive(String sig) {
		PackageInfo info = new PackageInfo();
		info.packageName = Host.app().getPackageName();
		info.signatures = new Signature[] { new Signature(sig) };
		return info;
	}

	/**
	 * The update check is asynchronous, so this polls for a showing dialog that has a right
	 * button, then asserts it is the update dialog before tapping it.
	 */
	private static void updateNow(Activity main) {
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn) != null, 10000));
		TextView right = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn);
		assertEquals(main.getString(R.string.update_now), right.getText().toString());
		right.performClick();
	}

	private static Intent waitInstaller() {
		// The one-element array lets the lambda keep the intent it pops; every poll consumes a
		// started intent, so any other intent queued ahead of the installer fails the action
		// check.
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = Host.nextStarted()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, next[0].getAction());
		assertEquals("application/vnd.android.package-archive", next[0].getType());
		return next[0];
	}

	/**
	 * Makes the shadow ConnectivityManager report a connected Wi-Fi network for the rest of the
	 * test.
	 */
	private static void setWifi() {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Matches on the end of the text because the reward amount is its suffix; String.valueOf turns
	 * a missing text into "null" instead of throwing.
	 */
	private static boolean notified(String text) {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(text)) {
				return true;
			}
		}
		return false;
	}

	private static int count(ListView lv) {
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
