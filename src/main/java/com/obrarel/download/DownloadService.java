/*
 * Runs downloads from two static lists shared by every caller. mDownloadQueue holds every
 * unfinished task, with the active ones at its front. mCurrentDownload holds the active ones, up
 * to MAX_DOWNLOAD. addDownloadTask appends a task and calls startDownload. startDownload checks
 * capacity and Wi-Fi, then calls doDownload, which starts the first waiting task. On success the
 * task id is posted to the server, the task leaves both lists and startDownload fills the freed
 * slot. On failure the task leaves both lists but no next task is started.
 */
package com.obrarel.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.obrarel.R;
import com.obrarel.business.BaseBusiness;
import com.obrarel.dialog.DialogBean;
import com.obrarel.dialog.ScreenDialog;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 主要用于执行下载功能 -- 执行在主进程线程中
 *
 */
public class DownloadService extends Service {

	//最大下载个数--队列下载
	private final static int MAX_DOWNLOAD = 2;
	//下载队列
	private static List<DownloadTask> mDownloadQueue = new LinkedList<DownloadTask>();
	//正在下载列表
	private static List<DownloadTask> mCurrentDownload = new LinkedList<DownloadTask>();
	//Context 资源
	private static Context mContext;
	
	/**
	 * Binding is not supported; callers use the static methods instead.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// addDownloadTask also sets mContext, because static calls can arrive before this runs.
		mContext = getApplicationContext();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Emptying both lists drops every queued and active task reference, so a later start
		// begins with an empty queue.
		mDownloadQueue.clear();
		mCurrentDownload.clear();
	}
	
	/**
	 * 向队列中添加任务
	 */
	public static void addDownloadTask(Context context, DownloadTask task){
		mContext = context.getApplicationContext();
		mDownloadQueue.add(task);
		startDownload();
	}
	
	/**
	 * Finds the first task in the queue whose URL equals url. Active tasks are in the queue too,
	 * so they can be found. The method cancels that task's transfer and drops it from both lists.
	 */
	public static void removeDownloadTask(String url){
		for (int i = 0; i < mDownloadQueue.size(); i++) {
			if(mDownloadQueue.get(i).mBean.DownloadUrl.equals(url)){
				mDownloadQueue.get(i).stopDownload(mContext);
				// Removal from mCurrentDownload is by object and must come before remove(i),
				// because get(i) is still needed here.
				mCurrentDownload.remove(mDownloadQueue.get(i));
				mDownloadQueue.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Acts only while fewer than MAX_DOWNLOAD tasks are active and a queued task waits. Off Wi-Fi the
	 * user is asked first, and only the yes button starts the download. Choosing no leaves the task queued.
	 */
	public static void startDownload(){
		// Example: with 1 active task and 2 queued (the active one plus one waiting), 1 < 2 and 2
		// > 1, so it proceeds. With 1 active and 1 queued, nothing is waiting and it stops.
		if(mCurrentDownload.size() < MAX_DOWNLOAD && mDownloadQueue.size() > mCurrentDownload.size()){
			if(!PhoneUtil.isConnectWIFI(mContext)){
				final DialogBean bean = new DialogBean();
				final ScreenDialog dialog = new ScreenDialog(mContext, bean);
				bean.TitleRes = R.string.download_tip_title;
				bean.ContentRes = R.string.download_tip;
				bean.LeftRes = R.string.no;
				bean.LeftListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
				bean.RightRes = R.string.yes;
				bean.RightListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// doDownload rechecks that a waiting task still exists, since the queue
						// may have changed while the dialog was open.
						doDownload();
						dialog.dismiss();
					}
				};
				dialog.show();
			} else {
				doDownload();
			}
		}
	}

	/**
	 * Example: with queue [A, B, C] and current [A], the method gets index 1, which is B. B then
	 * becomes active.
	 */
	private static void doDownload(){
		// Requiring more queued than active tasks keeps the index below the queue size.
		if(mDownloadQueue != null && mDownloadQueue.size() > mCurrentDownload.size()){
			synchronized (mDownloadQueue) {
				// 正在下载的任务排在队列最前面，取其后第一个等待的任务；任务留在队列中直到下载结束或按 URL 移除
				final DownloadTask task = mDownloadQueue.get(mCurrentDownload.size());
				mCurrentDownload.add(task);
				task.startDownload(mContext, new ServiceStatus() {
					@Override
					public void onSuccess(String filePath) {
						// The task id is reported first, with one retry allowed. The task then
						// frees its slot and leaves the queue, and startDownload pulls in the next
						// waiting task.
						getDownloadMoney(task.mBean.TaskId, true);
						mCurrentDownload.remove(task);
						mDownloadQueue.remove(task);
						startDownload();
					}

					@Override
					public void onProgress(long total, long current) {
					}

					@Override
					public void onFailed(String msg) {
						// No startDownload call follows here. The next waiting task starts only on
						// a later add or on another task's success.
						mCurrentDownload.remove(task);
						mDownloadQueue.remove(task);
					}
				});
			}
		}
	}
	
	//下载成功后的回调
	private static void getDownloadMoney(final String taskId, final boolean retry){
		if(!TextUtils.isEmpty(taskId)){
			RequestParams params = new RequestParams();
			params.put("taskId", taskId);
			
			HttpUtil.getInstance(mContext).post("http://api.app-host.example/downloadTask", params, new RequestListener<JSONObject>() {

				@Override
				public void onSuccess(JSONObject response) {
					// If Value is missing, null is passed to showNotification.
					String value = response.optString("Value", null);
					BaseBusiness.showNotification(mContext, value);
				}

				@Override
				public void onFailure(int exceptionCode, String msg) {
					int code = BaseBusiness.getResponseCode(msg);
					// 除错误码11外重试一次
					if(code != 11 && retry){
						getDownloadMoney(taskId, false);
					}
				}
			});
		}
	}
	
	/**
	 * Internal callback that DownloadTask calls after the bean's own listener. The service uses
	 * success and failure to move its queue forward.
	 */
	public interface ServiceStatus{
		public void onSuccess(String filePath);
		
		public void onProgress(long total, long current);

		public void onFailed(String msg);
	}
}
