/*
 * Ad record whose upper fields come from server JSON; IsReadable, IsRead and LastSyncTime are
 * stored or derived locally by AdBusiness.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class AdBean extends BaseBean {

	private static final long serialVersionUID = 7155869966189539808L;

	public String Id;
	public String Name;
	public String AppId;
	public String PictureUrl;
	public int Type;
	public String TargetUrl;
	public String StartTime;
	public String EndTime;
	public double Price;
	public int Weight;
	public boolean HasDownload;
	
	
	//非后台数据
	public boolean IsReadable;
	public boolean IsRead;
	public long LastSyncTime;

}
