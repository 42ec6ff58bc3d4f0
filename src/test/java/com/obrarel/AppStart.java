/*
 * Runs the app as a program rather than as a test. It starts the stub server, launches the
 * manifest's launcher activity and then loops for start.seconds (15 by default), idling the main
 * looper in 200 ms steps. Each pass prints any new toast and launches the next activity the app
 * asked for if it belongs to this package; otherwise it stops once the current activity is
 * finishing. Every screen that appears has its visible text printed and its drawing saved as a
 * PNG, numbered in launch order.
 */
package com.obrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用的启动入口（README 的启动命令）：Robolectric 是宿主。
 * 起替身服务器，按清单启动桌面入口 Activity，让主线程一直跑，
 * 应用自己请求的 Activity 由宿主启动；每个出现的界面打印名字和可见文字，并存 PNG 到 target/screens/。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Sequence number for the saved screenshots, so file names 01-, 02- and so on keep launch
	 * order.
	 */
	private int mCount;

	@Test
	public void start() throws Exception {
		Host.server();
		long seconds = Long.getLong("start.seconds", 15);
		Intent launch = Host.app().getPackageManager()
				.getLaunchIntentForPackage(Host.app().getPackageName());
		Activity current = Host.launch(launch);
		report(current);
		Toast lastToast = null;
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			Host.idle(200);
			Toast toast = ShadowToast.getLatestToast();
			// Compared by identity, because getLatestToast keeps returning the same toast, which
			// should be printed only once.
			if (toast != null && toast != lastToast) {
				lastToast = toast;
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			Intent next = Host.nextStarted();
			// Intents aimed at other packages, such as browser views, are skipped because there is
			// no class here to launch.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(Host.app().getPackageName())) {
				current = Host.launch(next);
				report(current);
			} else if (current.isFinishing()) {
				System.out.println("[finished] " + current.getClass().getSimpleName());
				break;
			}
		}
	}

	private void report(Activity activity) throws Exception {
		// Lets layout and pending loads settle before the text is read and the view is drawn.
		Host.idle(300);
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		String name = activity.getClass().getSimpleName();
		System.out.println("[screen] " + name + ":" + texts);
		File dir = new File("target/screens");
		dir.mkdirs();
		// Falls back to 480x800 when the decor view was never measured, since a bitmap cannot be
		// created with a zero size.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", ++mCount, name));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[png] " + png.getPath());
	}

	private static void collect(View view, StringBuilder texts) {
		// Hidden subtrees are skipped entirely, so the log only lists text a user could see.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t != null && t.length() > 0) {
				texts.append(" [").append(t).append(']');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
