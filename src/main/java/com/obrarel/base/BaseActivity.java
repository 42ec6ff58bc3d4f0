/*
 * Every page is built on one shared layout. onCreate sets activity_base, adds the activity to a
 * static list and calls the subclass's addViewIntoContent. onContentChanged looks up the title
 * bar, content area and progress/failed views again each time the content view is set, so a
 * subclass that calls setContentView gets its own copies. Two loading indicators are kept
 * separate: an in-page progress view that swaps with the content and failed views, tracked by
 * mProgressId, and a single modal dialog tracked by mDialogId. Both ids are keys into
 * HttpUtil.mHandlerMap, so the back key or a cancel can stop the matching request.
 */
package com.obrarel.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有页面的基类: 标题栏(app_head) + 内容区(base_content) + 页内加载/失败视图 + 加载对话框
 */
public abstract class BaseActivity extends FragmentActivity {

	// 所有存活的页面, 用于退出程序
	private static final List<BaseActivity> mActivityList = new ArrayList<BaseActivity>();

	protected ViewGroup mBaseContent;
	private View mHead;
	private View mLeftView;
	private TextView mRightView;
	private TextView mMiddleView;
	private ImageView mMiddleImage;
	private View mProgress;
	private View mFailed;

	private String mProgressId;
	private boolean mProgressCancelable;
	private Dialog mProgressDialog;
	private String mDialogId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		mActivityList.add(this);
		// The setContentView call above already ran onContentChanged, so mBaseContent is set
		// before the subclass adds its views.
		addViewIntoContent();
	}

	/** 子类把自己的页面加到 mBaseContent 中 */
	public abstract void addViewIntoContent();

	/** 内容被替换(子类 setContentView)时重新查找, 不存在的视图为 null */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// A layout can lack any of these ids, which leaves that field null, so every helper below
		// checks for null before touching a view.
		mBaseContent = (ViewGroup) findViewById(R.id.base_content);
		mHead = findViewById(R.id.head);
		mLeftView = findViewById(R.id.left_view);
		mRightView = (TextView) findViewById(R.id.right_view);
		mMiddleView = (TextView) findViewById(R.id.middle_view);
		mMiddleImage = (ImageView) findViewById(R.id.middle_image);
		mProgress = findViewById(R.id.base_progress);
		mFailed = findViewById(R.id.base_failed);
	}

	@Override
	protected void onDestroy() {
		// Removing the activity here means clearExit no longer sees it, and closeProgressDialog
		// also clears mDialogId so that a late cancel targets no request.
		mActivityList.remove(this);
		closeProgressDialog();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 可取消的页内加载: 返回键取消请求
		if (keyCode == KeyEvent.KEYCODE_BACK && mProgressCancelable && isViewShown(mProgress)) {
			// The key is used up only when a cancelable in-page load is visible; in every other
			// case it goes to the default handling, which normally finishes the page.
			cancelRequest(mProgressId);
			closeProgress();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mMiddleView != null) {
			mMiddleView.setText(title);
			mMiddleView.setVisibility(View.VISIBLE);
		}
		if (mMiddleImage != null) {
			mMiddleImage.setVisibility(View.GONE);
		}
	}

	/** 图片标题 */
	public void setImageTitle(int drawableRes) {
		if (mMiddleImage != null) {
			mMiddleImage.setImageResource(drawableRes);
			mMiddleImage.setVisibility(View.VISIBLE);
		}
		if (mMiddleView != null) {
			mMiddleView.setVisibility(View.GONE);
		}
	}

	public void setLeftVisibility(int visibility) {
		if (mLeftView != null) {
			mLeftView.setVisibility(visibility);
		}
	}

	public void setRightTxt(int resId) {
		if (mRightView != null) {
			mRightView.setText(resId);
			mRightView.setVisibility(View.VISIBLE);
		}
	}

	public void needHeader(boolean need) {
		if (mHead != null) {
			mHead.setVisibility(need ? View.VISIBLE : View.GONE);
		}
	}

	/** 模态加载框; 再次调用只更新请求id */
	public void showProgressDialog(String handlerId, boolean cancelable) {
		// The cancel listener reads mDialogId only when it fires, so cancelling after a second
		// call stops the newest request, not the one that first created the dialog.
		mDialogId = handlerId;
		if (mProgressDialog == null) {
			// The dialog is created once and reused for the life of the activity, so the style,
			// layout and listener are set only here.
			mProgressDialog = new Dialog(this, R.style.dialog);
			mProgressDialog.setContentView(R.layout.layout_progress);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequest(mDialogId);
					mDialogId = null;
				}
			});
		}
		mProgressDialog.setCancelable(cancelable);
		// The isShowing check avoids showing the dialog twice, and isFinishing avoids showing it
		// on a page that is closing.
		if (!mProgressDialog.isShowing() && !isFinishing()) {
			mProgressDialog.show();
		}
	}

	public void closeProgressDialog() {
		// The id is cleared even when the dialog is not showing, so a finished request is never
		// targeted by a later cancel.
		mDialogId = null;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** 页内加载 */
	public void showProgress(String handlerId, boolean cancelable) {
		// After each of showProgress, closeProgress and showFailedView, exactly one of the
		// progress, failed and content views is visible, or none if the layout lacks them.
		mProgressId = handlerId;
		mProgressCancelable = cancelable;
		showView(mProgress, true);
		showView(mFailed, false);
		showView(mBaseContent, false);
	}

	public void closeProgress() {
		mProgressId = null;
		mProgressCancelable = false;
		showView(mProgress, false);
		showView(mFailed, false);
		showView(mBaseContent, true);
	}

	/** 加载失败, 点击重试 */
	public void showFailedView(View.OnClickListener retry) {
		// Resetting the id and flag here means the back key no longer cancels anything while the
		// failed view is showing.
		mProgressId = null;
		mProgressCancelable = false;
		showView(mProgress, false);
		showView(mBaseContent, false);
		if (mFailed != null) {
			mFailed.setVisibility(View.VISIBLE);
			// The listener goes on the whole failed view, so a tap anywhere on it retries.
			mFailed.setOnClickListener(retry);
		}
	}

	/** 关闭所有页面 */
	public static void clearExit() {
		// The loop walks a copy so the live list can change while pages are being finished.
		for (BaseActivity activity : new ArrayList<BaseActivity>(mActivityList)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 取消还在进行的请求 */
	static void cancelRequest(String handlerId) {
		// A null id, or an id with no entry in the map (a request already done or unknown), does
		// nothing.
		if (handlerId != null && HttpUtil.mHandlerMap.get(handlerId) != null) {
			HttpUtil.mHandlerMap.get(handlerId).cancel();
		}
	}

	/**
	 * These package-level helpers are shared with BaseFragment and BaseTabActivity; both accept a
	 * null view, returning false or doing nothing.
	 */
	static boolean isViewShown(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	static void showView(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
