/*
 * After init, becomes the process-wide default handler for uncaught exceptions. On a crash it
 * appends device details and the stack trace chain to a buffer, writes the buffer to a .cr file
 * under CRASH_CACHE_PATH, and posts every file in that directory. It then waits three seconds,
 * deletes the directory, clears activities through BaseActivity.clearExit, relaunches the app and
 * kills the process. sendPreviousReportsToServer posts leftover files outside a crash, and each
 * file is deleted once its upload succeeds.
 */
package com.obrarel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obrarel.base.BaseActivity;
import com.obrarel.contract.SystemValue;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONObject;

/**
 * 崩溃日志收集
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";

	private static final String CRASH_REPORTER_EXTENSION = ".cr";

	/**
	 * The handler that was in place when init replaced it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static CrashHandler mHandler;
	private Context mContext;
	/**
	 * This buffer is never cleared, so each save writes all text appended since the instance was
	 * created.
	 */
	private StringBuffer mCrashInfo = new StringBuffer();

	private CrashHandler() {
	}

	/**
	 * 获取CrashHandler实例 ,单例模式
	 */
	public static CrashHandler getInstance() {
		// Created on first call and reused by every later call.
		if (mHandler == null) {
			mHandler = new CrashHandler();
		}
		return mHandler;
	}

	/**
	 * init must run before any crash, because every report step and restartApplication use
	 * mContext.
	 */
	public void init(Context ctx) {

		mContext = ctx;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true in every case, so the else branch is the one that runs.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// An interrupt skips the deletion, and the reports stay on disk for a later
				// sendPreviousReportsToServer.
				Thread.sleep(3000);
				FileUtil.deleteDirectory(new File(SystemValue.CRASH_CACHE_PATH));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The order is: clear activities, start the launch intent, then kill the process.
			BaseActivity.clearExit();
			// 重新启动
			restartApplication();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	private void restartApplication() {
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
	}

	/**
	 * A null throwable skips saving and uploading but still returns true, so the app restarts
	 * anyway.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return true;
		}

		// collect device parameters
		collectCrashDeviceInfo(mContext);
		// The returned name is ignored. The upload scans the whole directory, so it picks up the
		// new file if the write succeeded.
		saveCrashInfoToFile(ex);

		sendCrashReportsToServer();

		return true;
	}

	public void sendPreviousReportsToServer() {
		sendCrashReportsToServer();
	}

	/**
	 * 把本地的错误日志发送给服务器
	 */
	private void sendCrashReportsToServer() {

		File dir = new File(SystemValue.CRASH_CACHE_PATH);
		File[] crfiles = dir.listFiles();

		// A missing directory gives null, and that case and an empty directory both send nothing.
		if (crfiles != null && crfiles.length > 0) {

			// The stored UserPhone goes into every upload URL and may be empty.
			String phone = SharedPreferencesUtil.getInstance(mContext).getString(
					"UserPhone", "");

			for (File fileName : crfiles) {

				postReport(phone, fileName);
			}
		}
	}

	private void postReport(String phone, File file) {

		// Subdirectories, and files removed since the listing, are skipped.
		if (file.exists() && file.isFile()) {
			try {
				RequestParams params = new RequestParams();
				// The file is posted under an empty parameter name. Its name and the phone travel,
				// encoded, in the query string.
				params.put("", file);
				String url = "https://api.rewards.example/uploadError?fileName=" + Uri.encode(file.getName()) + "&phone="
						+ Uri.encode(phone);

				HttpUtil.getInstance(mContext).post(url, params, new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						LogUtil.d(TAG, response.toString());
						// 服务器已收到, 删除该报告, 下次启动不再上传
						file.delete();
					}

					@Override
					public void onFailure(int error, String msg) {
						// A failed upload keeps the file, so a later scan posts it again.
						LogUtil.d(TAG, msg);
					}
				});
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称,便于将文件传送到服务器
	 */
	private String saveCrashInfoToFile(Throwable ex) {

		Writer info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Appends the trace of each nested cause after the main trace.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String result = info.toString();
		printWriter.close();
		mCrashInfo.append("\n" + result);
		String fileName = "";
		try {
			long timestamp = System.currentTimeMillis();
			String phone = SharedPreferencesUtil.getInstance(mContext).getString(
					"UserPhone", "");
			// 如果手机号为空 则获取本机号码
			if (TextUtils.isEmpty(phone)) {
				phone = PhoneUtil.getPhoneNum(mContext);
			}
			// Example: CRASH_CACHE_PATH + "name-1700000000000.cr", where the phone comes from the
			// stored UserPhone or, if that is empty, the device number.
			fileName = SystemValue.CRASH_CACHE_PATH + phone + "-" + timestamp + CRASH_REPORTER_EXTENSION;
			// Writes the whole buffer, device details included, not just this trace.
			FileUtil.cacheStringToFile(mCrashInfo.toString(), fileName);
		} catch (Exception e) {
			// On failure the method returns null instead of a name.
			LogUtil.e(TAG, "an error occured while writing report file..." + fileName, e);
			fileName = null;
		}
		return fileName;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	public void collectCrashDeviceInfo(Context ctx) {
		// Reads through mContext, the same as the rest of the class, rather than through ctx.
		String phone = SharedPreferencesUtil.getInstance(mContext).getString(
				"UserPhone", "");
		mCrashInfo.append("PHONE_NUM:" + phone);
		mCrashInfo.append("\nAVAIL_MEMORY:" + PhoneUtil.getAvailMemory(mContext));
		mCrashInfo.append("\nPHONE_NAME:" + PhoneUtil.getPhoneName());
		mCrashInfo.append("\nPHONE_TYPE:" + PhoneUtil.getPhoneType());
		mCrashInfo.append("\nPHONE_SYSTEM:" + PhoneUtil.getSystemVersion());
		mCrashInfo.append("\nVERSION_NAME:" + PhoneUtil.getVersionName(mContext));
		mCrashInfo.append("\nVERSION_CODE:" + PhoneUtil.getVersionCode(mContext));
	}
}
