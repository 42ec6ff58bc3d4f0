/*
 * Starts DownloadService and then hands the task to its static queue. The queue call sets its own
 * context, so it does not depend on the service's onCreate having run yet.
 */
package com.obrarel.download;

import android.content.Context;
import android.content.Intent;

public class DownloadFactory {
	
	public static void addDownloadTask(Context context, DownloadTask task){
		Intent service = new Intent(context, DownloadService.class);
		context.startService(service);
		DownloadService.addDownloadTask(context, task);
	}

}
