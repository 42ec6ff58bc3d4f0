/*
 * Stand-in for the ShareSDK OneKeyShare module, which can't be had here: lets
 * the app adjust the share content per platform.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);

}
