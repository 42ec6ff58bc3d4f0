/*
 * One page of ExchangeRecordActivity's pager, showing a single record list. The caller sets the
 * URL and type through setUrlAndType before the fragment is shown. onCreateView reads them back
 * from the arguments, and setList builds the adapter that matches the type.
 */
package com.obrarel.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrarel.R;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.pull.PullToRefreshListView;

public class ExRecordFragment extends Fragment {

	/**
	 * setList uses these two values to choose ExRecordAdapter or AliRecordAdapter.
	 */
	public static final int TYPE_EXCHANGE_RECORD = 2001;
	public static final int TYPE_ALIPAY_RECORD = 2002;
	@ViewInject(R.id.pull_to_refresh_list)
	private PullToRefreshListView mListView;
	private String mUrl;
	private int mType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.activity_list, null);
		ViewUtils.inject(this, view);
		// Only the arguments bundle survives when the system re-creates the fragment; the plain
		// fields are lost.
		if (getArguments() != null) {// 重建后由保存的参数恢复
			mUrl = getArguments().getString("url");
			mType = getArguments().getInt("type");
		}
		setList();
		return view;
	}

	/**
	 * The values go into the fields and also into the arguments, so onCreateView can restore them
	 * after re-creation.
	 */
	public void setUrlAndType(String url, int type) {
		mUrl = url;
		mType = type;
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putInt("type", type);
		setArguments(args);
	}

	/**
	 * 设置list
	 */
	private void setList() {
		// An empty URL or an unknown type leaves the list without an adapter.
		if (!TextUtils.isEmpty(mUrl)) {
			switch (mType) {
			case TYPE_EXCHANGE_RECORD:
				// The adapter is not kept in a field; it receives the list view in its
				// constructor.
				new ExRecordAdapter(getActivity(), mListView, mUrl, null);
				break;
			case TYPE_ALIPAY_RECORD:
				new AliRecordAdapter(getActivity(), mListView, mUrl, null);
				break;
			default:
				break;
			}
		}
	}

}
