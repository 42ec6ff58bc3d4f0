/*
 * List pages inflate activity_list into the base content area, keep its pull-to-refresh list in
 * mListView, and then call init, so mListView is ready when subclasses attach adapters.
 */
package com.obrarel.base;

import android.view.View;

import com.obrarel.R;
import com.obrarel.widget.pull.PullToRefreshListView;

/**
 * 列表页面基类, 子类在 init() 中给 mListView 设置适配器
 */
public abstract class BaseListActivity extends BaseActivity {

	protected PullToRefreshListView mListView;

	@Override
	public void addViewIntoContent() {
		View view = getLayoutInflater().inflate(R.layout.activity_list, null);
		mBaseContent.addView(view);
		mListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
		init();
	}

	public abstract void init();
}
