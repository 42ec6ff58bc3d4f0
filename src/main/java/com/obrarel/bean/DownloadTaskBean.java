/*
 * Serializable download task record with an int id, app id, name, icon, price and descriptions.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class DownloadTaskBean extends BaseBean{

	private static final long serialVersionUID = 1948000714470540719L;
	
	public int Id;
	public String AppId;
	public String Name;
	public String IconUrl;
	public double TaskPrice;
	public String TaskDescription;
	public String Description;

}
