/*
 * Turns a ShareBean into a OnekeyShare share. The constructor initializes ShareSDK and turns off
 * its debug mode. share then copies each set field onto a new OnekeyShare, attaches the result and
 * content callbacks, and opens it with the stored context.
 */
package com.obrarel.appshare;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

public class ShareSdkUtil {

	private ShareBean mParams;
	private Context mContext;

	public ShareSdkUtil(Context context, ShareBean params) {
		ShareSDK.initSDK(context);
		ShareSDK.closeDebug();
		mParams = params;
		mContext = context;
	}

	public void share() {
		// Nothing happens when either the bean or the context is null.
		if (mParams != null && mContext != null) {
			OnekeyShare oks = new OnekeyShare();
			// A notification is set only when there is both an icon id other than -1 and a title;
			// either one alone is ignored.
			if (mParams.notifyIconResId != -1 && mParams.notifyTitle != null)
				oks.setNotification(mParams.notifyIconResId, mParams.notifyTitle);

			if (mParams.address != null)
				oks.setAddress(mParams.address);

			if (mParams.title != null)
				oks.setTitle(mParams.title);

			if (mParams.titleUrl != null)
				oks.setTitleUrl(mParams.titleUrl);

			if (mParams.content != null)
				oks.setText(mParams.content);

			if (mParams.imagePath != null)
				oks.setImagePath(mParams.imagePath);

			if (mParams.imageUrl != null)
				oks.setImageUrl(mParams.imageUrl);

			if (mParams.clickUrl != null)
				oks.setUrl(mParams.clickUrl);

			if (mParams.filePath != null)
				oks.setFilePath(mParams.filePath);

			if (mParams.comment != null)
				oks.setComment(mParams.comment);

			if (mParams.site != null)
				oks.setSite(mParams.site);

			if (mParams.siteUrl != null)
				oks.setSiteUrl(mParams.siteUrl);

			if (mParams.venueName != null)
				oks.setVenueName(mParams.venueName);

			if (mParams.venueDescription != null)
				oks.setVenueDescription(mParams.venueDescription);

			// The silent flag is always passed, because a boolean has no unset value; it stays
			// false unless changed.
			oks.setSilent(mParams.slient);

			if (mParams.platform != null)
				oks.setPlatform(mParams.platform);

			if (mParams.callbackResult != null)
				oks.setCallback(mParams.callbackResult);

			if (mParams.callback != null)
				oks.setShareContentCustomizeCallback(mParams.callback);

			oks.show(mContext);
		}
	}

}
