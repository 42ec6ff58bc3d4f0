package com.obrarel.widget.pull;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrarel.R;

/**
 * 列表底部“加载更多”视图
 * 
 */
public class ListViewFooter {
	private View mFooterView;
	private ProgressBar mProgress;
	private TextView mText;

	public ListViewFooter(LayoutInflater inflater) {
		mFooterView = inflater.inflate(R.layout.footer_wait, null);
		mProgress = (ProgressBar) mFooterView.findViewById(R.id.wait);
		mText = (TextView) mFooterView.findViewById(R.id.textView1);
	}

	public View getFooterView() {
		return mFooterView;
	}

	public void hideFooterView() {
		mProgress.setVisibility(View.GONE);
		mText.setVisibility(View.GONE);
		setClick(null);
	}

	/** 正在加载 */
	public void showFooterViewWaiting() {
		show(true, R.string.loading_data);
		setClick(null);
	}

	/** 没有更多数据 */
	public void showFooterEmpty() {
		show(false, R.string.no_data_any_more);
		setClick(null);
	}

	/** 加载失败，点击重试 */
	public void showFooterViewError(final View.OnClickListener retry) {
		show(false, R.string.load_failed_click_again);
		setClick(retry);
	}

	private void show(boolean waiting, int textId) {
		mProgress.setVisibility(waiting ? View.VISIBLE : View.GONE);
		mText.setVisibility(View.VISIBLE);
		mText.setText(textId);
	}

	private void setClick(View.OnClickListener l) {
		mFooterView.setOnClickListener(l);
		mFooterView.setClickable(l != null);
	}
}
