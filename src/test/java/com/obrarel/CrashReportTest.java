/*
 * Checks the app's crash handling against the stub server. The first test calls the installed
 * default uncaught-exception handler directly and blocks System.exit with a SecurityManager so the
 * JVM survives. It then inspects the uploaded report, the crash directory, the restart intent and
 * the killed process. The second test plants a report file as if left from an earlier run and
 * restarts the application, expecting one upload followed by deletion.
 */
package com.obrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.obrarel.contract.SystemValue;
import com.obrarel.main.SplashActivity;
import com.obrarel.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;
import java.security.Permission;
import java.util.Random;

import stub.server.StubServer;

/** 崩溃日志：未捕获异常写报告、上传、重启应用；上次留下的报告在下次启动时上传 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/**
	 * Only stores a random phone in preferences and opens no session; the phone is what picks this
	 * test's report out of everything the shared server holds.
	 */
	private static String login() {
		Host.server();
		String phone = "139" + (10000000 + new Random().nextInt(90000000));
		SharedPreferencesUtil.getInstance(Host.app()).putString("UserPhone", phone);
		return phone;
	}

	private static StubServer.Report report(String phone) {
		for (StubServer.Report r : Host.server().reports()) {
			if (r.phone.equals(phone)) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void uncaughtExceptionWritesUploadsAndRestarts() {
		String phone = login();
		// 运行时把未捕获异常交给默认处理器；测试 JVM 不能真的 System.exit
		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, so the handler's other work and restoring the old
		// manager go through; only exiting is turned into an exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// If the handler returns without trying to exit, the next line fails the test.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom", new ArithmeticException("root cause")));
			throw new AssertionError("System.exit not reached");
		} catch (SecurityException expected) {
			// The message carries the status passed to System.exit, so the handler is required to
			// exit with 0.
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		// 退出之前报告已上传，崩溃目录已删除，启动页被重新打开，进程被杀
		StubServer.Report r = report(phone);
		// The uploaded name is the phone, a dash, digits and the .cr suffix.
		assertTrue(r.fileName, r.fileName.matches(phone + "-\\d+\\.cr"));
		assertTrue(r.text, r.text.contains("PHONE_NUM:" + phone) && r.text.contains("VERSION_CODE:")
				&& r.text.contains("IllegalStateException: boom") && r.text.contains("ArithmeticException: root cause"));
		assertFalse(new File(SystemValue.CRASH_CACHE_PATH).exists());
		assertEquals(SplashActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void reportLeftFromBeforeIsSentAtStart() throws Exception {
		String phone = login();
		File dir = new File(SystemValue.CRASH_CACHE_PATH);
		dir.mkdirs();
		String name = "+86" + phone + "-1700000000000.cr"; // 未登录时写下的报告以本机号码命名
		FileWriter w = new FileWriter(new File(dir, name));
		w.write("PHONE_NUM:" + phone + "\njava.lang.RuntimeException: last time");
		w.close();
		// Calling onCreate again stands in for a new start of the application, which finds the
		// waiting report.
		Host.app().onCreate();
		assertTrue(Host.waitFor(() -> report(phone) != null, 10000));
		assertEquals(name, report(phone).fileName);
		assertTrue(report(phone).text.endsWith("RuntimeException: last time"));
		// 服务器收下后文件删除，再启动不再上传
		File left = new File(dir, name);
		assertTrue(Host.waitFor(() -> !left.exists(), 10000));
		// A second start after the file is gone must not upload again, so the count for this phone
		// stays at one.
		Host.app().onCreate();
		Host.idle(1000);
		assertEquals(1, Host.server().reports().stream().filter(r -> r.phone.equals(phone)).count());
	}
}
