/*
 * Shows the exchange item list in a pull-to-refresh list. Loading and binding are left to
 * ExchangeAdapter, which gets the list view and the list URL.
 */
package com.obrarel.main;

import android.view.View;

import com.obrarel.R;
import com.obrarel.adapter.ExchangeAdapter;
import com.obrarel.base.BaseFragment;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.pull.PullToRefreshListView;

public class ExchangeFragment extends BaseFragment {

	@ViewInject(R.id.pull_to_refresh_list)
	private PullToRefreshListView mPullList;
	
	@Override
	public View getContainerView() {
		View content = View.inflate(getActivity(), R.layout.activity_list, null);
		ViewUtils.inject(this, content);
		return content;
	}

	@Override
	public void initData() {
		// setPadding takes pixels, so this gap does not scale with screen density.
		mPullList.setPadding(10, 10, 10, 10);
		// The adapter instance is not kept here; it is handed the list view at construction.
		new ExchangeAdapter(getActivity(), mPullList, "http://api.app-host.example/exchangeList", null);
	}

}
