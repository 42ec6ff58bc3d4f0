/*
 * Stand-in for the ShareSDK OneKeyShare module, which can't be had here: the
 * share content is collected as the module does, the title, text and link go
 * to Android's own share sheet, and the result is reported from a worker
 * thread, as the SDK does.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {

	private HashMap<String, Object> mParams = new HashMap<String, Object>();
	private PlatformActionListener mCallback;
	private ShareContentCustomizeCallback mCustomizeCallback;

	public void setNotification(int icon, String title) {
		mParams.put("notifyIcon", icon);
		mParams.put("notifyTitle", title);
	}

	public void setAddress(String address) {
		mParams.put("address", address);
	}

	public void setTitle(String title) {
		mParams.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		mParams.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		mParams.put("text", text);
	}

	public void setImagePath(String imagePath) {
		mParams.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		mParams.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		mParams.put("url", url);
	}

	public void setFilePath(String filePath) {
		mParams.put("filePath", filePath);
	}

	public void setComment(String comment) {
		mParams.put("comment", comment);
	}

	public void setSite(String site) {
		mParams.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		mParams.put("siteUrl", siteUrl);
	}

	public void setVenueName(String venueName) {
		mParams.put("venueName", venueName);
	}

	public void setVenueDescription(String venueDescription) {
		mParams.put("venueDescription", venueDescription);
	}

	public void setSilent(boolean silent) {
		mParams.put("silent", silent);
	}

	public void setPlatform(String platform) {
		mParams.put("platform", platform);
	}

	public void setCallback(PlatformActionListener callback) {
		mCallback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		mCustomizeCallback = callback;
	}

	public void show(Context context) {
		final Platform platform = new SystemShare();
		String title = (String) mParams.get("title");
		String text = (String) mParams.get("text");
		String url = (String) mParams.get("url");
		if (url == null) {
			url = (String) mParams.get("titleUrl");
		}
		// 链接附在正文后（正文里已有则不重复）
		if (url != null && (text == null || !text.contains(url))) {
			text = text == null ? url : text + " " + url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Throwable error = null;
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			error = e;
		}
		// The customizer runs after the chooser has started, so nothing it does reaches the shared
		// text; the SDK calls it before a platform shares.
		if (mCustomizeCallback != null) {
			mCustomizeCallback.onShare(platform, new Platform.ShareParams(mParams));
		}
		if (mCallback == null) {
			return;
		}
		// 与 SDK 一样在工作线程里回调结果
		final PlatformActionListener callback = mCallback;
		final Throwable t = error;
		// onComplete fires as soon as the chooser opens, whatever the user then does, and onCancel
		// is never called. The SDK reports completion only after the platform's share finishes.
		new Thread("OnekeyShare") {
			@Override
			public void run() {
				if (t == null) {
					callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
				} else {
					callback.onError(platform, Platform.ACTION_SHARE, t);
				}
			}
		}.start();
	}

	// 唯一的分享平台：系统分享面板
	private static class SystemShare extends Platform {

		// 不与 SDK 各平台的编号重叠
		private static final int ID = 100;

		@Override
		public int getId() {
			return ID;
		}

	}

}
