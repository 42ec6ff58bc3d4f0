/*
 * Reports the outcome of a share with a long toast that says it was cancelled, succeeded or
 * failed. All three handlers run the same two steps first, then show their toast through the
 * application context.
 */
package com.obrarel.appshare;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.obrarel.R;
import com.obrarel.util.ToastUtil;

import java.util.HashMap;

public class ShareResultCallback implements PlatformActionListener {

	private Context mContext;

	public ShareResultCallback(Context context) {
		mContext = context;
	}

	@Override
	public void onCancel(Platform plat, int action) {
		// Showing a Toast needs a Looper on the calling thread, so one is prepared if this thread
		// has none.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		// removeAccount is called only when plat.isValid() is true, and all three outcomes do
		// this.
		if (plat.isValid()) {
			plat.removeAccount();
		}
		ToastUtil.showToast(mContext.getApplicationContext(), R.string.share_cancel, Toast.LENGTH_LONG);
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (plat.isValid()) {
			plat.removeAccount();
		}
		ToastUtil.showToast(mContext.getApplicationContext(), R.string.share_success, Toast.LENGTH_LONG);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		if (plat.isValid()) {
			plat.removeAccount();
		}
		ToastUtil.showToast(mContext.getApplicationContext(), R.string.share_failed, Toast.LENGTH_LONG);
	}

}
