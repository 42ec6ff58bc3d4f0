/*
 * Robolectric tests for the newer-task list, sharing, feedback, update checks, the about and FAQ
 * screens, and the in-app web page. Most tests register a fresh account through Host and check
 * both the screen and the server's record. They use Host.waitFor wherever a reply or a
 * worker-thread callback arrives later. Tests that change the server's version restore it in
 * finally, which leaves version 2 as a non-forced update. Small helpers find the showing
 * ScreenDialog, switch bottom tabs and read TextView text.
 */
package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obrarel.dialog.ScreenDialog;
import com.obrarel.main.MainActivity;
import com.obrarel.main.WebViewActivity;
import com.obrarel.more.FeedBackActivity;
import com.obrarel.screenlock.LockActivity;
import com.obrarel.task.NewerTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 新手任务、分享、意见反馈、检查更新、关于、常见问题 */
@RunWith(RobolectricTestRunner.class)
public class TaskMoreTest {

	/** 新手任务：状态来自服务器；"了解应用"只奖励一次，行显示已完成；锁屏任务打开锁屏 */
	@Test
	public void newerTasks() {
		String phone = Host.register();
		// A task is marked done on the server before the list opens, so the rows must come from
		// the server's reply: the lock row ends up finished while the know-the-app row does not.
		assertNotNull(Host.post("newerTask", "AdId", "1001"));
		Activity list = Host.launch(new Intent(Host.app(), NewerTaskActivity.class));
		String done = list.getString(R.string.has_finish);
		assertTrue(Host.waitFor(() -> done.equals(text(list, R.id.task_lock_price)), 10000));
		assertFalse(done.equals(text(list, R.id.task_know_price)));

		list.findViewById(R.id.layout_task_know).performClick();
		Intent intent = Host.nextStarted();
		Activity detail = Host.launch(intent);
		detail.findViewById(R.id.newer_task_option).performClick();
		assertTrue(detail.isFinishing());
		// The detail's result code is handed to the list by hand, as onActivityResult would
		// receive it; the row must read finished right after.
		shadowOf(list).receiveResult(intent, shadowOf(detail).getResultCode(), null);
		assertEquals(done, text(list, R.id.task_know_price));
		// A balance of exactly 1.0 shows the reward was credited once.
		assertTrue(Host.waitFor(() -> Host.server().userInfo(phone).contains("\"AccountBalance\":1.0,"), 10000));

		list.findViewById(R.id.layout_task_know).performClick();
		detail = Host.launch(Host.nextStarted());
		assertEquals(View.GONE, detail.findViewById(R.id.newer_task_option).getVisibility());

		list.findViewById(R.id.layout_task_lock).performClick();
		detail = Host.launch(Host.nextStarted());
		detail.findViewById(R.id.newer_task_option).performClick();
		Intent lock = Host.nextStarted();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		assertNotNull(Host.launch(lock));

		// 分享任务：详情的"马上试试"关掉列表，回主页去分享
		list.findViewById(R.id.layout_task_share).performClick();
		intent = Host.nextStarted();
		detail = Host.launch(intent);
		detail.findViewById(R.id.newer_task_option).performClick();
		// The share task's result must make the list finish itself.
		shadowOf(list).receiveResult(intent, shadowOf(detail).getResultCode(), null);
		assertTrue(list.isFinishing());
	}

	/** 分享：主页的分享任务和"更多"的邀请好友都走系统分享面板；分享成功时未完成的分享任务得奖励 */
	@Test
	public void sharing() {
		String done = Host.app().getString(R.string.has_finish);
		// Tab 0 holds the share task and tab 3 the invite-friend row; each round uses its own
		// account, so the 1.0 balance check applies per account.
		for (int tab : new int[] { 0, 3 }) {
			String phone = Host.register();
			Activity main = launchMain();
			tab(main, tab);
			// The empty loop drains intents started by the launch and the tab switch, so the next
			// one read is the share chooser.
			while (Host.nextStarted() != null) {
			}
			main.findViewById(tab == 0 ? R.id.layout_share_task : R.id.layout_invite_friend).performClick();
			Intent chooser = Host.nextStarted();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser carries the actual ACTION_SEND intent under EXTRA_INTENT.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.share_url)));
			// These are waited for rather than checked at once, because the share result is
			// reported from a worker thread.
			assertTrue(Host.waitFor(() -> Host.server().userInfo(phone).contains("\"AccountBalance\":1.0,"), 10000));
			assertTrue(Host.waitFor(() -> main.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
		}
		Activity list = Host.launch(new Intent(Host.app(), NewerTaskActivity.class));
		assertTrue(Host.waitFor(() -> done.equals(text(list, R.id.task_share_price)), 10000));
	}

	/** 意见反馈：空内容被拒；内容交给服务器保存，显示服务器的 Msg */
	@Test
	public void feedback() {
		String phone = Host.register();
		Activity feedback = Host.launch(new Intent(Host.app(), FeedBackActivity.class));
		feedback.findViewById(R.id.right_view).performClick();
		assertEquals(feedback.getString(R.string.send_empty_tip), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feed_back)).setText(" 锁屏图片太少 ");
		feedback.findViewById(R.id.right_view).performClick();
		assertTrue(Host.waitFor(feedback::isFinishing, 10000));
		assertEquals(Arrays.asList("锁屏图片太少"), Host.server().feedbacks(phone));
		assertEquals("感谢您的反馈，我们会尽快处理", ShadowToast.getTextOfLatestToast());
	}

	/** 启动时发现可选更新（点外面可关）；"更多"里检查更新，已是最新时显示服务器的 Msg；关于显示版本；常见问题打开网页 */
	@Test
	public void updateAboutFaq() {
		Host.register();
		Activity main = launchMain();
		// Launching main raises the optional update dialog, whose left button reads update-later.
		Dialog dialog = update(main, R.string.update_after);
		assertTrue(text(dialog, R.id.dialog_content).contains("锁屏广告更丰富"));
		// An outside touch closes the optional dialog, unlike the forced one in forcedUpdate.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(dialog.isShowing());

		tab(main, 3);
		// With version 1 on the server there is no update. The expected message is fetched from
		// the server instead of being written into the test, and finally puts back version 2 even
		// if an assertion fails.
		Host.server().setVersion(1, false);
		try {
			String msg = Host.post("checkUpdate", "VersionCode", "1", "VersionName", "1.0").optString("Msg");
			main.findViewById(R.id.layout_check_update).performClick();
			assertTrue(Host.waitFor(() -> shown() != null && shown() != dialog && msg.equals(text(shown(), R.id.dialog_content)), 10000));
		} finally {
			Host.server().setVersion(2, false);
		}

		main.findViewById(R.id.layout_app_about).performClick();
		assertEquals("V1.0", text(Host.launch(Host.nextStarted()), R.id.app_version));
		main.findViewById(R.id.layout_normal_question).performClick();
		Activity web = Host.launch(Host.nextStarted());
		assertEquals(WebViewActivity.class, web.getClass());
		String url = shadowOf((WebView) web.findViewById(R.id.webview_content)).getLastLoadedUrl();
		// Only the page and the start of its query are fixed; the value after p= is not checked.
		assertTrue(url, url.startsWith("http://www.app-host.example/clientquestions.html?p="));
	}

	/** 网页：拍照上传把拍下的文件交给网页；要位置时先问用户且不保留授权；没有应用能打开的电话链接不崩 */
	@Test
	public void webPageTakesPhotoAndAsksForLocation() throws Exception {
		Activity web = Host.launch(new Intent(Host.app(), WebViewActivity.class)
				.putExtra(WebViewActivity.URL_KEY, "http://www.app-host.example/clientquestions.html"));
		WebView view = (WebView) web.findViewById(R.id.webview_content);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		// 两个拍照应用；网页不限类型，相机返回不带地址的结果
		for (String pkg : new String[] { "cam.one", "cam.two" }) {
			ComponentName camera = new ComponentName(pkg, pkg + ".Camera");
			shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(camera);
			shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		}
		// Puts the provider below under the media store authority, so the photo path comes back
		// unchanged.
		Robolectric.setupContentProvider(NoMediaStore.class, MediaStore.AUTHORITY);
		Uri[] page = new Uri[1];
		// openFileChooser with this signature is not in WebChromeClient's public API, so it is
		// looked up on the runtime class by reflection. setAccessible allows the call when that
		// class isn't public.
		Method chooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
		chooser.setAccessible(true);
		chooser.invoke(chrome, (ValueCallback<Uri>) uri -> page[0] = uri, "");
		Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
		Parcelable[] cameras = pick.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(2, cameras.length);
		Uri photo = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Bytes are written to the camera's output file before the result arrives. The result
		// intent carries no data, so the page must be given the EXTRA_OUTPUT Uri.
		Files.write(new File(photo.getPath()).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(photo, page[0]);

		List<String> grants = new ArrayList<String>();
		chrome.onGeolocationPermissionsShowPrompt("http://www.app-host.example/", (origin, allow, retain) -> grants.add(origin + " " + allow + " " + retain));
		// Nothing is granted until the user answers the dialog; the right button then allows this
		// origin without retaining the grant.
		assertTrue(grants.isEmpty());
		shown().findViewById(R.id.dialog_right_btn).performClick();
		assertEquals(Arrays.asList("http://www.app-host.example/ true false"), grants);

		// With activity checks on, starting an intent that no app resolves throws
		// ActivityNotFoundException; the client must still handle the tel: link and return true.
		shadowOf(Host.app()).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
	}

	/** Robolectric 没有媒体库：MediaStore.scanFile 原样得回 file:// 地址，拍照地址不变 */
	public static class NoMediaStore extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** 强制更新：启动时和"更多"里都只能更新或退出，点外面、按返回都关不掉 */
	@Test
	public void forcedUpdate() {
		Host.register();
		// Version 2 is marked forced here; finally restores the non-forced setting.
		Host.server().setVersion(2, true);
		try {
			Activity main = launchMain();
			Dialog atStart = update(main, R.string.exit_app);
			tab(main, 3);
			main.findViewById(R.id.layout_check_update).performClick();
			assertTrue(Host.waitFor(() -> shown() != null && shown() != atStart, 10000));
			Dialog fromMore = update(main, R.string.exit_app);
			for (Dialog d : new Dialog[] { atStart, fromMore }) {
				d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
				d.onBackPressed();
				assertTrue(d.isShowing());
			}
			// The left button is exit, so it must finish the main activity.
			fromMore.findViewById(R.id.dialog_left_btn).performClick();
			assertTrue(main.isFinishing());
		} finally {
			Host.server().setVersion(2, false);
		}
	}

	/** 等更新对话框出现，左键为 left，右键"立即更新" */
	private static Dialog update(Activity main, int left) {
		// Fails the test if no ScreenDialog shows within 10 s, then checks both button labels.
		assertTrue(Host.waitFor(() -> shown() != null, 10000));
		Dialog dialog = shown();
		assertEquals(main.getString(left), text(dialog, R.id.dialog_left_btn));
		assertEquals(main.getString(R.string.update_now), text(dialog, R.id.dialog_right_btn));
		return dialog;
	}

	/** 正显示的 ScreenDialog */
	private static Dialog shown() {
		// The latest dialog counts only while it is a ScreenDialog that is still showing; anything
		// else gives null, which the waits treat as not shown yet.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ScreenDialog && d.isShowing() ? d : null;
	}

	private static Activity launchMain() {
		// The cache file is deleted before launch and waited for afterwards; its reappearance is
		// the sign that main has loaded the task state.
		new File(NewerTaskActivity.NEWER_TASK_CACHE).delete();
		Activity main = Host.launch(new Intent(Host.app(), MainActivity.class));
		assertTrue(Host.waitFor(() -> new File(NewerTaskActivity.NEWER_TASK_CACHE).exists(), 10000));
		return main;
	}

	private static void tab(Activity main, int index) {
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.buttom_tab_content);
		((RadioButton) tabs.getChildAt(index)).setChecked(true);
		Host.idle(100);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
