/*
 * Builds the home screen: an endlessly looping, auto-scrolling ad banner, the account balance with
 * any amount still being exchanged, and shortcuts to the task screens. Ads and account data follow
 * the same cache-then-network path. getContainerView sets per-phone cache file paths, and initData
 * shows whatever is cached. It then requests fresh JSON, writes it to the cache file and reads it
 * back through setMainAd or setAccount. The banner's touch listener and the lifecycle methods
 * share the pager, starting and stopping its auto scroll, while ad taps and completed shares call
 * the ad business methods to claim rewards.
 */
package com.obrarel.main;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.appshare.ShareResultCallback;
import com.obrarel.base.BaseFragment;
import com.obrarel.bean.AdBean;
import com.obrarel.bean.BaseResponse;
import com.obrarel.bean.UserInfoBean;
import com.obrarel.business.AdBusiness;
import com.obrarel.business.BaseBusiness;
import com.obrarel.business.UserBusiness;
import com.obrarel.contract.SystemValue;
import com.obrarel.task.DownloadTaskActivity;
import com.obrarel.task.NewerTaskActivity;
import com.obrarel.task.NewerTaskBean;
import com.obrarel.util.DisplayOptions;
import com.obrarel.util.FileUtil;
import com.obrarel.util.NumberUtil;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.bitmap.DisplayImageOptions;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.CustomViewPager;
import com.obrarel.widget.IndicateView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @ClassName: MainFragment
 * @Description: 主页
 */
public class MainFragment extends BaseFragment implements CustomViewPager.onSimpleClickListener {

	@ViewInject(R.id.main_banner)
	private CustomViewPager mPager;
	@ViewInject(R.id.main_point)
	private IndicateView mIndicator;
	@ViewInject(R.id.main_middle_content)
	private RelativeLayout mMiddleContent;
	@ViewInject(R.id.tv_account_balanc)
	private TextView mTvBalance;
	@ViewInject(R.id.tv_freezen_txt)
	private TextView mTvFreezen;
	/**
	 * Last list parsed from the ad cache. The banner adapter and the click handler both index into
	 * it with position modulo its size, so it must hold at least one entry once an adapter is set.
	 */
	private List<AdBean> mAdList;
	// 缓存文件
	public static String CACHE_MAIN_AD = "mainAd";
	/**
	 * Both cache names are static. getContainerView overwrites them with a path that includes the
	 * stored phone number, and onDestroy resets them to the bare names, so every instance shares
	 * whichever values were set last.
	 */
	public static String CACHE_ACCOUNT = "personInfo";
	
	/** 发生移动后的x坐标 */
    private float mLastMotionX;
    /** 发生移动后的y坐标 */
    private float mLastMotionY;
    /** x轴上的距离总和 */
    private float xDistance;
    /** y轴上的距离总和 */
    private float yDistance;
    /** 是否是拖拽游览 */
    private boolean mIsBeingDragged = false;

	/**
	 * @Title setBanner
	 * @param list 广告数据
	 */
	private void setBanner(List<AdBean> list) {
		int mAdSize = list.size();
		/**
		 * 设置广告头图的点击事件
		 */
		mPager.setOnSimpleClickListener(this);
		/**
		 * 设置滑动到尽头时的行为
		 */
		mPager.setSlideBorderMode(1);
		// Decides per gesture whether the banner or its parent owns the touch. Distances moved on
		// each axis are summed from the down event. While the horizontal total is larger, or the
		// two are equal, the parent is asked not to intercept, so horizontal swipes page the
		// banner and vertical ones reach the parent.
		mPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the gesture detector first so the pager's simple-click
                // detection still sees taps; returning false at the end leaves normal pager
                // handling in place.
                mPager.getGestureDetector().onTouchEvent(event);

                float curX = event.getRawX();
                float curY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 按下
                            // There is no break after this case, so a down event also runs the
                            // move branch: both diffs are 0, the totals are equal, and the pager
                            // claims the gesture from the start.
                            xDistance = yDistance = 0F;
                            mLastMotionX = curX;
                            mLastMotionY = curY;
                       case MotionEvent.ACTION_MOVE:
                            final float xDiff = Math.abs(curX - mLastMotionX);
                            final float yDiff = Math.abs(curY - mLastMotionY);
                            xDistance += xDiff;
                            yDistance += yDiff;

                            // 当在x轴表现大于y轴，或者两者相当时都进行拦截
                            if (xDistance > yDistance || Math.abs(xDistance - yDistance) < 0.00001f) {
                                mIsBeingDragged = true;
                                // The reference point moves only while the horizontal total leads,
                                // so later diffs are measured from the last such point. Example:
                                // down at (0,0), then a move to (2,10) gives totals 2 and 10 and
                                // lets the parent intercept; a move to (4,12) adds 4 and 12 more,
                                // for totals of 6 and 22.
                                mLastMotionX = curX;
                                mLastMotionY = curY;
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                mIsBeingDragged = false;
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                        // A cancelled gesture releases the parent again only if the last decision
                        // had kept it from intercepting.
                        case MotionEvent.ACTION_CANCEL: // 事件取消
                                if(mIsBeingDragged) {
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                        break;
                    case MotionEvent.ACTION_UP:
                }
                return false;
			}
		});
		/**
		 * 设置广告指示器
		 */
		mIndicator.setViewPager(mPager, mAdSize, 0, true, new IndicateView.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Creates one full-size image view per page and loads the ad picture into it; with more than
	 * one ad the page count is effectively unbounded and positions wrap around the list.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		// 图片加载类
		private ImageLoader mDownloader;
		// 所有广告数据集合
		public List<AdBean> mData;
		// 图片显示项
		private DisplayImageOptions mOptions;

		/**
		 * @param list
		 */
		public ViewPagerAdapter(List<AdBean> list) {
			mData = list;
			mOptions = DisplayOptions.getOptions(DisplayOptions.TYPE_BANNER);
			mDownloader = ImageLoader.getInstance(mContext);
		}

		/*
		 * （非 Javadoc）
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(mContext);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			image.setLayoutParams(params);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			// Position wraps with modulo, so with 3 ads page 301 shows ad 1. The same view is
			// added to the pager and returned as the page key, which isViewFromObject compares by
			// identity.
			mDownloader.displayImage(mData.get(position % mData.size()).PictureUrl, image, mOptions);
			((CustomViewPager)container).addView(image, 0);
			return image;
		}

		/*
		 * （非 Javadoc）
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object removed here is the view instantiateItem returned as the page key.
			if (container != null){
				((CustomViewPager)container).removeView((View)object);
			}
		}

		/*
		 * （非 Javadoc）
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Integer.MAX_VALUE turns the banner into an endless loop for two or more ads; a
			// single ad gives one page that cannot wrap.
			if (mData != null && mData.size() > 1) {
				return Integer.MAX_VALUE;
			} else if (mData != null && mData.size() <= 1) {
				return mData.size();
			} else {
				return 0;
			}
		}

		/*
		 * （非 Javadoc）
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
		 * java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
	@Override
	public void setOnSimpleClickListenr(int index) {
		// The index is the pager position, so it wraps the same way the adapter does: with 4 ads,
		// position 402 opens ad 2.
		AdBean temp = mAdList.get(index % mAdList.size());
		if (temp != null) {
			MobclickAgent.onEvent(getActivity(), "bannerClick");
			// The click is reported for a reward before any navigation, whatever the ad's type.
			AdBusiness.getMoney(getActivity(), 100, temp.Id);
			Intent intent = null;
			// Type 1 opens the target in the app's own WebViewActivity, and type 2 hands it to any
			// app that can view the URI. Other types and empty targets only record the click.
			switch (temp.Type) {
			case 1:
				if (!TextUtils.isEmpty(temp.TargetUrl)) {
					intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra(WebViewActivity.URL_KEY, BaseBusiness.urlCheck(temp.TargetUrl));
					startActivity(intent);
				}
				break;
			case 2:
				if (!TextUtils.isEmpty(temp.TargetUrl)) {
					intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(BaseBusiness.urlCheck(temp.TargetUrl));
					intent.setData(uri);
					startActivity(intent);
				}
				break;
			default:
				break;
			}
		}
	}

	/*
	 * （非 Javadoc）
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Auto scroll is started both here and in onResume; onPause is the only place that stops
		// it.
		mPager.startAutoScroll();
	}

	/*
	 * （非 Javadoc）
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		mPager.startAutoScroll();// onPause 停了自动滚动, 这里恢复
		// The balance is redrawn from the cache each time the screen returns, so a result cached
		// by getAccount while away shows up without a new request.
		setAccount();
	}

	/*
	 * （非 Javadoc）
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		mPager.stopAutoScroll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resetting drops the phone-specific prefix; the next call to getContainerView builds it
		// again.
		CACHE_MAIN_AD = "mainAd";
		CACHE_ACCOUNT = "personInfo";
	}

	/*
	 * （非 Javadoc）
	 * @see com.obrarel.base.BaseFragment#getContainerView()
	 */
	@Override
	public View getContainerView() {
		// setMainAd and setAccount read from these paths, so they must be built before either
		// runs; each stored phone number gets its own cache files.
		String phone = SharedPreferencesUtil.getInstance(getActivity()).getString("UserPhone", "");
		CACHE_MAIN_AD = SystemValue.DATA_CACHE_PATH + phone + "mainAd";
		CACHE_ACCOUNT = SystemValue.DATA_CACHE_PATH + phone + "personInfo";
		View view = View.inflate(getActivity(), R.layout.fragment_main, null);
		ViewUtils.inject(this, view);
		return view;
	}

	/*
	 * （非 Javadoc）
	 * @see com.obrarel.base.BaseFragment#initData()
	 */
	@Override
	public void initData() {
		// The frozen-amount line starts at 0 until setAccount fills it or hides it.
		mTvFreezen.setText(Html.fromHtml(getString(R.string.alipay_ing, "0")));
		// Cached ads appear at once; the two requests that follow refresh the cache and the views
		// when they answer.
		setMainAd();
		getAccount();
		getMainAd();
	}
	
	/**
	 * @Title setMainAd
	 * @Description 读取缓存的广告并显示
	 */
	private void setMainAd() {
		// The file holds the raw JSON written by getMainAd. An empty file, or a parse that yields
		// no ads, leaves the banner as it was.
		String str = FileUtil.readFileByLines(CACHE_MAIN_AD);
		if (!TextUtils.isEmpty(str)) {
			mAdList = AdBusiness.parseBean(str);
			if (mAdList != null && mAdList.size() != 0) {
				setBanner(mAdList);
				// A new adapter is set on every call, so a refreshed list replaces the cached one
				// even when the sizes match.
				mPager.setAdapter(new ViewPagerAdapter(mAdList));
				if (mAdList.size() > 1) {
					// Starting at size times 100 leaves room to swipe backwards and lands on the
					// first ad: with 3 ads the pager opens at page 300, and 300 % 3 is 0.
					mPager.setCurrentItem(mAdList.size() * 100);
				}
			}
		}
		// Auto scroll is started even when nothing was cached.
		mPager.startAutoScroll();
	}
	
	/**
	 * @Title getMainAd
	 * @Description 请求广告并缓存
	 */
	private void getMainAd() {
		RequestParams params = new RequestParams();
		params.put("lng", SystemValue.Longitude);
		params.put("lat", SystemValue.Latitude);
		HttpUtil.getInstance(getActivity()).get("http://api.app-host.example/mainAd", params,
				new RequestListener<JSONObject>() {
					
					@Override
					public void onSuccess(JSONObject response) {
						// The response is cached first and then read back through setMainAd, so
						// fresh data takes the same parsing path as cached data.
						FileUtil.cacheStringToFile(response.toString(), CACHE_MAIN_AD);
						setMainAd();
					}

					@Override
					public void onFailure(int statusCode, String error) {
					}
				});
	}

	private void setAccount() {
		// Reads the account JSON cached by getAccount; nothing changes when the file is empty or
		// parsing gives null.
		String str = FileUtil.readFileByLines(CACHE_ACCOUNT);
		if (!TextUtils.isEmpty(str)) {
			UserInfoBean data = UserBusiness.parseBean(str);
			if (data != null) {
				// Balance is shown with two decimal places.
				mTvBalance.setText(NumberUtil.doubleToString(data.AccountBalance, 2));
				if (!TextUtils.isEmpty(data.FreezeMoney)) {
					mTvFreezen.setVisibility(View.VISIBLE);
					// Fills the same string resource that initData first set to 0.
					mTvFreezen.setText(Html.fromHtml(getString(R.string.alipay_ing, data.FreezeMoney)));
				} else {	// 没有正处于支付宝兑换的
					mTvFreezen.setVisibility(View.GONE);
				}
			}
		}
	}

	private void getAccount() {
		HttpUtil.getInstance(getActivity()).get("http://api.app-host.example/personnalInfo",
				new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						// The result is cached even after the fragment has left its activity, so
						// the next onResume still shows it.
						FileUtil.cacheStringToFile(response.toString(), CACHE_ACCOUNT);
						if (getActivity() != null) {// 已离开页面时只缓存
							setAccount();
						}
					}

					@Override
					public void onFailure(int statusCode, String error) {
					}
				});
	}
	
	/**
	 * @Title onClick
	 */
	@OnClick({R.id.layout_newer_task, R.id.layout_share_task, R.id.layout_download_task})
	public void onClick(View v) {
		// The newer-task and download-task tiles open their screens through the shared intent at
		// the end; the share tile starts sharing and leaves the intent null.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.layout_newer_task:
				intent = new Intent(getActivity(), NewerTaskActivity.class);
				break;
			case R.id.layout_download_task:
				intent = new Intent(getActivity(), DownloadTaskActivity.class);
				break;
			case R.id.layout_share_task:
				BaseBusiness.share(getActivity(), new ShareResultCallback(getActivity()){
					@Override
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						super.onComplete(platform, action, res);
						// After a completed share, the cached newer-task list decides whether the
						// share reward is still due. flag defaults to true, so a missing cache, an
						// empty list or no share entry claims nothing; only a share entry whose
						// Status is false calls getNewerMoney.
						String str = FileUtil.readFileByLines(NewerTaskActivity.NEWER_TASK_CACHE);
						if (!TextUtils.isEmpty(str)) {
							BaseResponse<List<NewerTaskBean>> beans = new Gson().fromJson(str, new TypeToken<BaseResponse<List<NewerTaskBean>>>(){}.getType());
							if (beans != null && beans.Value != null && beans.Value.size() != 0) {
								boolean flag = true;
								for (int i = 0; i < beans.Value.size(); i++) {
									NewerTaskBean bean = beans.Value.get(i);
									if (bean.AdId == NewerTaskActivity.TASK_SHARE) {
										flag = bean.Status;
										break;
									}
								}
								if (!flag) {
									AdBusiness.getNewerMoney(MainFragment.this.getActivity(), NewerTaskActivity.TASK_SHARE);
								}
							}
						}
					}
				});
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

}
