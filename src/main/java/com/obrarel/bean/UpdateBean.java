/*
 * Update check result with two flags, a description and a download URL.
 */
package com.obrarel.bean;

import com.obrarel.base.BaseBean;

public class UpdateBean extends BaseBean {

	private static final long serialVersionUID = 1L;

	public boolean HasUpdate;
	public boolean IsForceUpdate;
	public String Description;
	public String DownloadUrl;

}
