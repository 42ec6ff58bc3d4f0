/*
 * Hooks ShareSDK's per-platform content step: onShare receives the chosen platform and the
 * outgoing parameters, reads the platform id and leaves paramsToShare unchanged.
 */
package com.obrarel.appshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class SharePlatformCallback implements ShareContentCustomizeCallback {

	private Context mContext;

	public SharePlatformCallback(Context context) {
		mContext = context;
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		platform.getId();
	}

}
