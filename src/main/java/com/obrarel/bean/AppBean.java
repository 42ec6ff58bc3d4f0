/*
 * App record that AppBusiness parses from JSON; ScreenShot is a list of PictureBean entries, each
 * carrying one picture URL.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

import java.util.List;

public class AppBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	public String Id;
	public String Name;
	public String AppIntroduce;
	public String TaskDescription;
	public String IconUrl;
	public String TaskPrice;
	public String DownloadUrl;
	public long AppSize;
	public List<PictureBean> ScreenShot;

}
