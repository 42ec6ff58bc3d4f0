/*
 * Holds every option that ShareSdkUtil.share can pass to OnekeyShare, as public fields read
 * directly. A null string field, or -1 in notifyIconResId, means "leave unset", and share then
 * skips the matching setter.
 */
package com.obrarel.appshare;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.obrarel.base.BaseBean;

public class ShareBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	public int notifyIconResId = -1;
	public String notifyTitle = null;
	/**
	 * Defaults to empty rather than null, so setAddress is always called unless this is set to
	 * null.
	 */
	public String address = "";
	public String title = null;
	public String titleUrl = null;
	public String content = null;
	public String imagePath = null;
	public String imageUrl = null;
	public String clickUrl = null;
	public String filePath = null;
	public String comment = null;
	public String site = null;
	public String siteUrl = null;
	public String venueName = null;
	public String venueDescription = null;
	public float latitude = 0;
	public float longitude = 0;
	public boolean slient = false;
	public String platform = null;
	public ShareContentCustomizeCallback callback = null;
	public PlatformActionListener callbackResult = null;
	
	
}
