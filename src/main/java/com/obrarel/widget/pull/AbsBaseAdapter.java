/*
 * Paged list adapter that loads JSON pages over HTTP into a PullToRefreshListView and shows load,
 * empty and error states through a footer and the pull header. The main constructor sets a
 * pageSize, wires the list through initListView and starts the first request; request() and
 * doRequest() send pageIndex and advance mCurrentPage, and doRequest(String) performs the GET. A
 * non-empty "Value" field goes through mHandler to the subclass's onSuccess as text. addListData
 * appends rows and moves the status to pending, which re-enables auto-loading. mCurrentStatus is
 * the shared state that blocks overlapping loads and chooses what the footer and header show.
 */
package com.obrarel.widget.pull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.obrarel.util.LogUtil;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List数据显示Adapter
 * 
 *
 * @param <B> 数据bean对象
 * @param <H> Item的holder对象
 */
public abstract class AbsBaseAdapter<B, H> extends BaseAdapter implements AbsListView.OnScrollListener {
	/**
	 * Backing rows for getCount, getItem and the click index checks; clear() sets it to null.
	 */
	protected List<B> mBeanList = new ArrayList<B>();
	/** 状态：正在加载 */
	public static final int STATUS_LOADING = 0;
	/** 状态：列表数据为空,加载更多 */
	public static final int STATUS_LIST_ISNULL = 1;
	/** 状态：加载出错 */
	public static final int STATUS_ERROR = 2;
	/** 状态：刷新加载 */
	public static final int STATUS_PULL_LOADING = 3;
	/** 状态：等待加载 */
	public static final int STATUS_PENDDING = -1;
	/** 状态：准备加载 */
	public static final int STATUS_READY = -2;

	/** 当前状态 */
	int mCurrentStatus = STATUS_READY;
	/** 当前页数 */
	protected int mCurrentPage = 0;
	/** 请求每页数量 */
	protected final int PAGE_SIZE = 20;
	/** 是否是最後一页 */
	protected boolean isLastPage = false;
	/**
	 * Set by both constructors.
	 */
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * Assigned only once, by the first initListView call.
	 */
	protected PullToRefreshListView mListView;
	public LinearLayout headView;
	protected ImageLoader mImageLoader;
	/** 是否在自动加载数据 当向底部滚动到倒数第2条的数据后自动加载数据 默认： true */
	protected boolean isAutoRequestButtom = true;
	/** 滑动的时候停止加载数据 */
	protected boolean mOnScrolleFilpping = false;
	/**
	 * Records whether the footer is attached, so it is never added twice or removed when absent.
	 */
	protected boolean mAddFooter = false;

	protected String mUrl;
	protected RequestParams mParams;
	protected ListViewFooter mFootView;
	protected String tag = "AbsListViewAdapter";

	/**
	 * Sets only the context and inflater; the list view, URL and params stay null.
	 */
	public AbsBaseAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Fails before any set-up when listView is null; otherwise ensures a pageSize and, through
	 * initListView, sends the first request.
	 */
	public AbsBaseAdapter(Context context, PullToRefreshListView listView, String url, RequestParams params) {
		this(context);
		if (listView == null) {
			throw new NullPointerException("listview is null");
		}
		mUrl = url;
		mImageLoader = ImageLoader.getInstance(mContext);
		if (params != null) {
			mParams = params;
			// A caller-supplied pageSize such as 10 is kept; without one, PAGE_SIZE (20) is added.
			if (params.get("pageSize") == null) {
				mParams.put("pageSize", PAGE_SIZE);
			}
		} else {
			mParams = new RequestParams();
			mParams.put("pageSize", PAGE_SIZE);
		}
		initListView(listView);
	}

	/**
	 * Status becomes READY before notifyDataSetChanged, so the override does not see PENDDING with
	 * an empty list and loop back through STATUS_LIST_ISNULL, which itself calls reset.
	 */
	public void reset() {
		mBeanList.clear();
		mCurrentPage = 0;
		isLastPage = false;
		mCurrentStatus = STATUS_READY;
		AbsBaseAdapter.this.notifyDataSetChanged();
	}

	/**
	 * A Handler made with no Looper argument runs handleMessage on the thread that built the
	 * adapter. After a pull refresh it drops the old rows and sets the page to 1, because the
	 * refresh fetched pageIndex 0 without advancing mCurrentPage. After a normal load it sets
	 * READY. Either way the subclass then gets the JSON text of "Value".
	 */
	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mCurrentStatus == STATUS_PULL_LOADING) {
				mBeanList.clear();
				mCurrentPage = 1;
				isLastPage = false;
				mCurrentStatus = STATUS_PENDDING;
			} else {
				mCurrentStatus = STATUS_READY;
			}
			onSuccess(msg.obj.toString());
		}
	};

	/**
	 * 处理请求数据
	 * 
	 * @param data
	 */
	protected abstract void onSuccess(String data);

	/**
	 * The error footer retries through request(), which again checks the last-page and in-progress
	 * guard.
	 */
	private View.OnClickListener mErrorClickLisenter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			request();
		}
	};

	/**
	 * 添加底部
	 */
	protected void addFooterView() {
		// The footer is created once, then attached hidden, so a state switch must show its
		// content.
		if (!mAddFooter) {
			if (mFootView == null) {
				mFootView = new ListViewFooter(mInflater);
			}
			mFootView.hideFooterView();
			mListView.addFooterView(mFootView.getFooterView());
			mAddFooter = true;
		}
	}

	/**
	 * 移除FootView
	 */
	public void removeFootView() {
		if (mAddFooter && null != mFootView && null != mFootView.getFooterView()) {
			mListView.removeFooterView(mFootView.getFooterView());
			mAddFooter = false;
		}
	}

	/**
	 * 初始化ListView
	 * 
	 * @param listView
	 */
	public void initListView(PullToRefreshListView listView) {
		// Calls after the first are ignored; headView is attached only if it is already set at
		// this point.
		if (mListView == null) {
			mListView = listView;
			if (null != headView) {
				mListView.addHeaderView(headView);
			}
			if (mListView instanceof PullToRefreshListView) {
				mListView.setAdapter(this);
				// Pull gestures are routed to onListViewStateChanged, which starts a refresh on
				// release.
				mListView.setListener(new PullToRefreshListView.StateChangeListener() {
					@Override
					public void onStateChanged(int state) {
						onListViewStateChanged(state);
					}
				});
			} else {
				mListView.setAdapter(this);
			}
			mListView.setOnScrollListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View view, int position, long id) {
					// List positions count header rows first; with one header, position 3 becomes
					// data index 2.
					int pos = position;
					if (mListView.getHeaderViewsCount() > 0 || mListView.getFooterViewsCount() > 0) {
						pos = position - mListView.getHeaderViewsCount();
					}
					// Taps on header or footer rows fall outside 0..size-1 and are dropped.
					if (pos >= 0 && pos < mBeanList.size()) {
						onDataItemClick(view, pos);
					}
				}
			});
			mListView.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves every touch to the list's own handling.
					return false;
				}
			});
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					int pos = position;
					if (mListView.getHeaderViewsCount() > 0 || mListView.getFooterViewsCount() > 0) {
						pos = position - mListView.getHeaderViewsCount();
					}
					if (pos >= 0 && pos < mBeanList.size()) {
						onDataItemLongClick(view, pos);
					}
					return false;
				}
			});
			// The first page is requested as soon as the list is wired up.
			request();
		}

	}

	/**
	 * 请求
	 */
	public void request() {
		if (!isLastPage && mCurrentStatus != STATUS_LOADING && mCurrentStatus != STATUS_PULL_LOADING) {
			changeRequestStatus(STATUS_LOADING);
			doRequest();
		}
	}

	/**
	 * 请求
	 * 
	 * @param url
	 */
	public void request(String url) {
		// An empty URL is ignored; any other URL clears the data and starts again from page 0.
		if (!TextUtils.isEmpty(url)) {
			mUrl = url;
			reset();
			request();
		}
	}

	/**
	 * 请求数据
	 */
	protected void doRequest() {
		// Without a URL the request fails at once through the error state, which shows the retry
		// footer.
		if (TextUtils.isEmpty(mUrl)) {
			changeRequestStatus(STATUS_ERROR);
		} else {
			// Sends the current page, then advances it: the first call sends pageIndex 0 and
			// leaves mCurrentPage at 1. An error later steps it back, so a retry sends the same
			// index again.
			mParams.put("pageIndex", mCurrentPage);
			mCurrentPage += 1;
			doRequest(mUrl);
		}

	}

	/**
	 * 刷新数据
	 */
	public void doRefreshRequest() {
		// A refresh always asks for pageIndex 0 and leaves mCurrentPage unchanged; mHandler sets
		// it to 1 on success. With no URL, or while a page load is running, the status falls to
		// PENDDING.
		if (!TextUtils.isEmpty(mUrl) && mCurrentStatus != STATUS_LOADING) {
			mParams.put("pageIndex", 0);
			changeRequestStatus(STATUS_PULL_LOADING);
			doRequest(mUrl);
		} else {
			changeRequestStatus(STATUS_PENDDING);
		}
	}

	/**
	 * A failed refresh first restores the pull header, then shows the error state.
	 */
	public void notifyRequestError() {
		if (STATUS_PULL_LOADING == mCurrentStatus) {
			mListView.setRecover();
		}
		changeRequestStatus(STATUS_ERROR);
	}

	/**
	 * 切换请求状态
	 * 
	 * @param statusLoading
	 */
	protected void changeRequestStatus(final int statusLoading) {
		// Two passes: the first attaches or detaches the footer by status, the second fills in
		// what the footer or header shows. PENDDING and READY only hide the footer.
		mCurrentStatus = statusLoading;
		switch (mCurrentStatus) {
		case STATUS_LOADING:
		case STATUS_LIST_ISNULL:
		case STATUS_ERROR:
			addFooterView();
			break;
		case STATUS_PULL_LOADING:
			removeFootView();
			break;
		default:
			mFootView.hideFooterView();
			break;

		}
		switch (mCurrentStatus) {
		case STATUS_LOADING:
			// With no rows yet, the pull header's refreshing state replaces the footer spinner.
			if (mBeanList.isEmpty()) {
				removeFootView();
				mListView.setRefreshState(PullToRefreshListView.REFRESHING);
				mListView.changeHeaderViewState();

			} else {
				mFootView.showFooterViewWaiting();
			}
			break;
		case STATUS_LIST_ISNULL:
			// Steps back the page just advanced, e.g. 3 becomes 2, and never goes below 0.
			mCurrentPage -= 1;
			if (mCurrentPage < 0) {
				mCurrentPage = 0;
			}
			if (mBeanList == null || mBeanList.isEmpty()) {
				mFootView.showFooterEmpty();
			}
			// reset sets the page to 0 and the status to READY, so STATUS_LIST_ISNULL does not
			// remain the current status after this call.
			reset();
			break;
		case STATUS_ERROR: // 网络请求出错
			// Example: a load of index 2 moved mCurrentPage to 3; the error puts it back to 2 so
			// the retry asks for index 2.
			mCurrentPage -= 1;
			if (mCurrentPage < 0) {
				mCurrentPage = 0;
			}
			mFootView.showFooterViewError(mErrorClickLisenter);
			// With nothing loaded, reset returns the status to READY while the error footer stays
			// visible.
			if (mBeanList.isEmpty() && mCurrentPage == 0) {
				reset();
			}
			break;
		case STATUS_PULL_LOADING: // 下拉刷新
			mListView.setRefreshState(PullToRefreshListView.REFRESHING);
			mListView.changeHeaderViewState();
			break;
		default:
			break;
		}
	}

	public void setButtomAutoRequest(boolean autoRequest) {
		this.isAutoRequestButtom = autoRequest;
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes to it change what the list shows.
	 */
	public List<B> getListData() {
		return mBeanList;
	}

	/**
	 * 追加数据
	 * 
	 * @param list
	 * @param lastPage
	 */
	public void addListData(List<B> list, boolean lastPage) {
		// A null list is treated as the end of the data and goes through the empty state, which
		// resets the adapter.
		if (list == null) {
			isLastPage = true;
			changeRequestStatus(STATUS_LIST_ISNULL);
		} else {
			// The last page removes the footer. An empty total calls onDataEmpty and then the
			// empty state. Otherwise the status becomes PENDDING, which lets onScroll auto-load
			// again.
			isLastPage = lastPage;
			if (!list.isEmpty()) {
				mBeanList.addAll(list);
				notifyDataSetChanged();
			}
			if (isLastPage) {
				removeFootView();
			}
			if (mBeanList.isEmpty()) {
				onDataEmpty();
			}

			if (null == mBeanList || mBeanList.size() == 0) {
				changeRequestStatus(STATUS_LIST_ISNULL);
			} else {
				changeRequestStatus(STATUS_PENDDING);
			}
		}
	}

	/**
	 * 重置数据
	 * 
	 * @param list
	 * @param lastPage
	 */
	public void setListData(List<B> list, boolean lastPage) {
		// Replaces all rows without changing the status or page counter; a null list is ignored.
		if (list != null) {
			mBeanList.clear();
			isLastPage = lastPage;
			mBeanList.addAll(list);
			notifyDataSetChanged();
		}
	}

	protected void onDataEmpty() {

	}

	@Override
	public int getCount() {
		return mBeanList.size();
	}

	@Override
	public B getItem(int position) {
		return mBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so they change when rows are removed.
		return position;
	}

	/**
	 * 删除指定条目
	 * 
	 * @param position
	 */
	public void removeItem(int position) {
		// Positions after the removed one shift down by one.
		mBeanList.remove(position);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycles rows: createItem and initHolder run only for new views, and the holder lives in
		// the view tag. A recycled view's tag is cast back to H.
		View view = null;
		H holder = null;
		if (convertView == null) {
			view = createItem();
			holder = initHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			@SuppressWarnings("unchecked")
			H temp = (H) view.getTag();
			holder = temp;
		}
		// Content is always bound; after that the cheap idle variant runs when the list is at
		// rest, and the scrolling variant runs while it moves.
		setViewContent(holder, this.getItem(position), position);
		if (!mOnScrolleFilpping) {
			setOnScrollIdleView(holder, this.getItem(position), position);
		} else {
			setOnScrollViewContent(holder, this.getItem(position), position);
		}

		return view;
	}

	/**
	 * 初始化View
	 * 
	 * @return
	 */
	protected abstract View createItem();

	/**
	 * 创建holder对象
	 * 
	 * @param view
	 * @return
	 */
	protected abstract H initHolder(final View view);

	/**
	 * 设置View显示
	 * 
	 * @param holder
	 * @param item
	 * @param position
	 */
	protected abstract void setViewContent(H holder, B item, final int position);

	/**
	 * 滚动空闲业务处理（不耗性能）
	 * 
	 * @param holder
	 * @param item
	 * @param position
	 */
	protected void setOnScrollIdleView(H holder, B item, final int position) {
	};

	/** 耗性能 会导致滚动的卡顿 */
	protected void setOnScrollViewContent(H holder, B item, final int position) {
	}

	/**
	 * Item click监听
	 * 
	 * @param view
	 * @param position
	 */
	protected void onDataItemClick(final View view, final int position) {
	}

	/**
	 * Item long click监听
	 * 
	 * @param view
	 * @param position
	 */
	protected void onDataItemLongClick(final View view, final int position) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The listener gets counts with header and footer rows removed, never below 0: 8 visible
		// with one header and one footer gives 6, and a total of 42 gives 40. firstVisibleItem is
		// passed on unchanged.
		if (mVisibleItemListener != null) {
			int headFoot = mListView.getHeaderViewsCount() + mListView.getFooterViewsCount();
			int count = visibleItemCount;
			if (visibleItemCount - headFoot > 0) {
				count = visibleItemCount - headFoot;
			} else {
				count = 0;
			}
			mVisibleItemListener.firstVisibleItem(firstVisibleItem, count, totalItemCount - headFoot);
		}
		// Loads the next page once the view reaches the second-to-last row: first 14, 7 visible
		// and total 22 gives 21 >= 21. READY is excluded, so after mHandler sets READY nothing
		// auto-loads until addListData moves the status on.
		if (mCurrentStatus != STATUS_LOADING && STATUS_PULL_LOADING != mCurrentStatus && mCurrentStatus != STATUS_READY //
				&& totalItemCount != 0 && isAutoRequestButtom && firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
			request();
		}
	}

	/**
	 * Half a second after scrolling stops, rows are rebound so the idle variant runs; nothing
	 * happens if scrolling has already resumed.
	 */
	Handler mOnScrollChangedHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mOnScrolleFilpping) {
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mOnScrolleFilpping = true;
		} else {
			mOnScrolleFilpping = false;
			mOnScrollChangedHandle.sendEmptyMessageDelayed(0, 500);
		}
	}

	public int getRequestState() {
		return mCurrentStatus;
	}

	public void setUrl(String url) {
		// Ignored while a page load or refresh is running; otherwise it restarts from page 0 with
		// the new URL.
		if (mCurrentStatus != STATUS_LOADING && mCurrentStatus != STATUS_PULL_LOADING) {
			reset();
			mUrl = url;
			request();
		}
	}

	/**
	 * params must be non-null, and its pageSize is always set to PAGE_SIZE, replacing any caller
	 * value.
	 */
	public void setRequestParam(RequestParams params) {
		if (mCurrentStatus != STATUS_LOADING && mCurrentStatus != STATUS_PULL_LOADING) {
			reset();
			mParams = params;
			mParams.put("pageSize", PAGE_SIZE);
			request();
		}
	}

	public void setUrlAndParam(String url, RequestParams params) {
		if (mCurrentStatus != STATUS_LOADING && mCurrentStatus != STATUS_PULL_LOADING) {
			reset();
			mUrl = url;
			mParams = params;
			mParams.put("pageSize", PAGE_SIZE);
			request();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// An empty list while PENDDING switches to the empty state before the base notification.
		if (mCurrentStatus == STATUS_PENDDING && mBeanList.isEmpty()) {
			changeRequestStatus(STATUS_LIST_ISNULL);
		}
		super.notifyDataSetChanged();
	}

	protected void onListViewStateChanged(final int state) {
		switch (state) {
		case PullToRefreshListView.RELEASE_TO_REFRESH:
			// Releasing the pull starts a refresh only if no load is running.
			if (mCurrentStatus != STATUS_LOADING && STATUS_PULL_LOADING != mCurrentStatus) {
				changeRequestStatus(STATUS_PULL_LOADING);
				doRefreshRequest();
			}
			break;
		default:
			break;
		}
	}

	protected void doRequest(String url) {
		// With no network the header is restored and the error state shown, with no HTTP call.
		if (!PhoneUtil.isNetworkAvaliable(mContext)) {
			mListView.setRecover();
			notifyRequestError();
		} else {
			HttpUtil.getInstance(mContext).get(url, mParams, new RequestListener<JSONObject>() {

				@Override
				public void onSuccess(final JSONObject response) {
					// Runs the onResponse hook and restores the header before the body is
					// examined.
					onResponse();
					mListView.setRecover();
					// opt returns null when "Value" is missing, which falls to the final branch.
					Object valueObj = response.opt("Value");
					if (valueObj instanceof JSONArray) {
						if (valueObj == null || ((JSONArray) valueObj).length() == 0) {
							isLastPage = true;
							onDataEmpty();
							changeRequestStatus(STATUS_LIST_ISNULL);
							reset();
						} else {
							// A non-empty array or object is passed to mHandler, which calls
							// onSuccess on the handler's thread.
							Message msg = Message.obtain();
							msg.obj = valueObj;
							mHandler.sendMessage(msg);
						}
					} else if (valueObj instanceof JSONObject) {
						if (valueObj == null || ((JSONObject) valueObj).length() == 0) {
							isLastPage = true;
							onDataEmpty();
							changeRequestStatus(STATUS_LIST_ISNULL);
							reset();
						} else {
							Message msg = Message.obtain();
							msg.obj = valueObj;
							mHandler.sendMessage(msg);
						}
					} else {
						// A missing value or any other kind of value, such as a string or number,
						// is handled as an empty last page.
						isLastPage = true;
						onDataEmpty();
						changeRequestStatus(STATUS_LIST_ISNULL);
						reset();
					}
				}

				@Override
				public void onFailure(int exceptionCode, String exception) {
					// Failures log the message, restore the header and show the retry footer.
					LogUtil.e(tag, exception);
					onResponse();
					mListView.setRecover();
					notifyRequestError();
				}

			});
		}
	}

	protected void onResponse() {

	}

	/**
	 * 释放资源
	 */
	public void clear() {
		// Afterwards mBeanList and mListView are null and most methods dereference them, so the
		// adapter cannot be used again.
		mListView.setAdapter(null);
		mBeanList.clear();
		mBeanList = null;
		mListView = null;
	}

	// --------------------------------------------------------------------
	// VisibleItemListener
	// --------------------------------------------------------------------

	/** 滚动Listener */
	public VisibleItemListener mVisibleItemListener;

	public void setVisibleItemListener(final VisibleItemListener visibleItemListener) {
		this.mVisibleItemListener = visibleItemListener;
	}

	/**
	 * 滚动Listener对象
	 */
	public interface VisibleItemListener {
		/**
		 * Receives counts that already exclude header and footer rows, as computed in onScroll.
		 */
		void firstVisibleItem(int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

}
