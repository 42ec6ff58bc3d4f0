/*
 * Runs a single download through HttpUtil. It builds the target file path from the URL and keeps
 * the returned handler id so stopDownload can cancel the transfer. It tracks a status code and
 * forwards each transfer event to the bean's StatusListener and then to the service's
 * ServiceStatus. onStart goes only to the bean's listener.
 */
package com.obrarel.download;

import android.content.Context;
import android.text.TextUtils;

import com.obrarel.contract.SystemValue;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestCallBack;
import com.obrarel.util.http.ResponseInfo;

import java.io.File;

public class DownloadTask {

	/**
	 * mCurrentStatus moves from WAIT to CONNECT to DOWNLOADING, and ends at SUCCESS or FAILED.
	 */
	public static final int STATUS_WAIT = 3001;
	public static final int STATUS_CONNECT = 3002;
	public static final int STATUS_DOWNLOADING = 3003;
	public static final int STATUS_FAILED = 3004;
	public static final int STATUS_SUCCESS = 3005;
	
	/**
	 * This becomes true only in the transfer's onStart callback, and false on success, on failure
	 * or in stopDownload. startDownload does nothing while it is true.
	 */
	private boolean isDownloading = false;
	protected int mCurrentStatus = STATUS_WAIT;
	protected DownloadBean mBean;
	private String mHandlerId;
	
	public DownloadTask(DownloadBean bean){
		this.mBean = bean;
	}
	
	public boolean getDownloading(){
		return isDownloading;
	}
	
	/**
	 * Looks up the handler in HttpUtil.mHandlerMap by the id saved when the download began. Before
	 * any start, mHandlerId is empty, so only the flag changes.
	 */
	protected void stopDownload(Context context){
		isDownloading = false;
		if(!TextUtils.isEmpty(mHandlerId)){
			if(HttpUtil.mHandlerMap.get(mHandlerId) != null){
				HttpUtil.mHandlerMap.get(mHandlerId).cancel();
			}
		}
	}
	
	protected void startDownload(Context context, final DownloadService.ServiceStatus status){
		if(!isDownloading){
			// A missing bean or URL returns without any callback, so neither listener hears about
			// this task.
			if(mBean == null || TextUtils.isEmpty(mBean.DownloadUrl)){
				isDownloading = false;
				return;
			}
			
			mCurrentStatus = STATUS_CONNECT;
			
			final String target = SystemValue.DOWNLOAD_CACHE + mBean.DownloadUrl.substring(mBean.DownloadUrl.lastIndexOf("/"), mBean.DownloadUrl.length());
			// The returned id is stored so stopDownload can find and cancel this transfer.
			mHandlerId = HttpUtil.getInstance(context).download(mBean.DownloadUrl, target, new RequestCallBack<File>() {

				@Override
				public void onStart() {
					isDownloading = true;
					if(mBean.StatusListener != null){
						mBean.StatusListener.onStart();
					}
				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
					mCurrentStatus = STATUS_DOWNLOADING;
					if(mBean.StatusListener != null){
						mBean.StatusListener.onProgress(total, current);
					}
					if(status != null){
						status.onProgress(total, current);
					}
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// Both listeners receive the target path built above as the file location.
					mCurrentStatus = STATUS_SUCCESS;
					isDownloading = false;
					if(mBean.StatusListener != null){
						mBean.StatusListener.onSuccess(target);
					}
					if(status != null){
						status.onSuccess(target);
					}
				}

				@Override
				public void onFailure(int exceptionCode, String msg) {
					mCurrentStatus = STATUS_FAILED;
					isDownloading = false;
					if(mBean.StatusListener != null){
						mBean.StatusListener.onFailed(msg);
					}
					if(status != null){
						status.onFailed(msg);
					}
				}
			});
		}
	}

	/**
	 * Listener a caller places on DownloadBean to follow one download, including its start, which
	 * ServiceStatus does not receive.
	 */
	public interface DownloadStatus{
		public void onStart();
		
		public void onSuccess(String filePath);
		
		public void onProgress(long total, long current);

		public void onFailed(String msg);
	}
}
