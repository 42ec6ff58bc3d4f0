/*
 * This is the fragment counterpart of BaseActivity's in-page loading. onCreateView inflates
 * fragment_base, adds the subclass's getContainerView to the container and then calls initData, so
 * the subclass's views exist before any data loading starts. Progress, failed and content
 * visibility is switched with BaseActivity's static helpers. Dialog calls are forwarded to the
 * hosting BaseActivity, which owns the only dialog.
 */
package com.obrarel.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrarel.R;

/**
 * Fragment 基类: 内容区(base_fragment_container) + 页内加载/失败视图
 */
public abstract class BaseFragment extends Fragment {

	protected Context mContext;
	private ViewGroup mContainer;
	private View mProgress;
	private View mFailed;
	private View mFailedButton;
	private String mProgressId;
	private boolean mProgressCancelable;

	/** 返回页面内容 */
	public abstract View getContainerView();

	/** 页面内容加入后调用 */
	public abstract void initData();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so getContainerView and initData can already use
		// mContext.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base, container, false);
		mContainer = (ViewGroup) view.findViewById(R.id.base_fragment_container);
		mProgress = view.findViewById(R.id.base_fragment_progress);
		mFailed = view.findViewById(R.id.base_fragment_failed);
		mFailedButton = view.findViewById(R.id.base_fragment_failed_button);
		// getContainerView must return a view that has no parent yet, because addView rejects a
		// child that is already attached elsewhere.
		mContainer.addView(getContainerView());
		initData();
		return view;
	}

	public void showProgress(String handlerId, boolean cancelable) {
		mProgressId = handlerId;
		mProgressCancelable = cancelable;
		BaseActivity.showView(mProgress, true);
		BaseActivity.showView(mFailed, false);
		BaseActivity.showView(mContainer, false);
	}

	/** 关闭页内加载; 可取消的加载还在显示时同时取消请求(按键关闭) */
	public void closeProgress() {
		// The check runs before the fields are reset, since the reset clears both the flag and the
		// id it needs; unlike BaseActivity.closeProgress, this method cancels the request itself.
		if (getProgressCancelable()) {
			BaseActivity.cancelRequest(mProgressId);
		}
		mProgressId = null;
		mProgressCancelable = false;
		BaseActivity.showView(mProgress, false);
		BaseActivity.showView(mFailed, false);
		BaseActivity.showView(mContainer, true);
	}

	/** 可取消的加载是否正在显示 */
	public boolean getProgressCancelable() {
		return mProgressCancelable && BaseActivity.isViewShown(mProgress);
	}

	/** 加载失败, 点击重试 */
	public void showFaiedView(View.OnClickListener retry) {
		mProgressId = null;
		mProgressCancelable = false;
		BaseActivity.showView(mProgress, false);
		BaseActivity.showView(mContainer, false);
		// Unlike BaseActivity, the retry listener goes only on the failed button, not on the whole
		// failed view.
		BaseActivity.showView(mFailed, true);
		if (mFailedButton != null) {
			mFailedButton.setOnClickListener(retry);
		}
	}

	/** 加载框由所在的 BaseActivity 显示 */
	public void showProgressDialog(String handlerId, boolean cancelable) {
		// When the host is not a BaseActivity, no dialog is shown and the call does nothing.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showProgressDialog(handlerId, cancelable);
		}
	}

	public void closeProgressDialog() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).closeProgressDialog();
		}
	}
}
