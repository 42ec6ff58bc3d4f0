/*
 * Describes one download: the task id sent to the server after success, a display name, the source
 * URL and an optional status listener.
 */
package com.obrarel.download;

import com.obrarel.base.BaseBean;

public class DownloadBean extends BaseBean{

	private static final long serialVersionUID = 8710112956632102210L;
	
	public String TaskId;
	
	public String Name;
	
	public String DownloadUrl;

	//下载状态回调
	public DownloadTask.DownloadStatus StatusListener;
}
