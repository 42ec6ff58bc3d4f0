/*
 * Holds two record lists, prize exchanges and Alipay exchanges, in a ViewPager with two radio tabs
 * above it. init creates one ExRecordFragment per list and gives each its own URL and type.
 * Clicking a tab moves the pager, and swiping fires onPageSelected. Both paths call setTabPager,
 * so the checked tab always matches the visible page.
 */
package com.obrarel.more;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/** 奖品兑换记录 + 支付宝兑换记录 */
public class ExchangeRecordActivity extends BaseActivity {

	/**
	 * Each position must match the order in which init adds the fragments: exchange first, Alipay
	 * second.
	 */
	private final int POSITION_EXCHANGE = 0;
	private final int POSITION_ALIPAY = 1;
	@ViewInject(R.id.shop_record_tab)
	private RadioButton mTabExchange;
	@ViewInject(R.id.alipay_record_tab)
	private RadioButton mTabAlipay;
	@ViewInject(R.id.record_pager)
	private ViewPager mViewPager;

	private List<Fragment> mFragments;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_exchange_record, null);
		mBaseContent.addView(view);
		ViewUtils.inject(this);
		setTitle(R.string.exchange_record);
		setLeftVisibility(View.VISIBLE);
		init();
	}

	private void init() {
		mFragments = new ArrayList<Fragment>();
		ExRecordFragment fragment1 = new ExRecordFragment();
		fragment1.setUrlAndType("http://api.shop.example/exchangeRecord", ExRecordFragment.TYPE_EXCHANGE_RECORD);
		ExRecordFragment fragment2 = new ExRecordFragment();
		fragment2.setUrlAndType("http://api.shop.example/alipayRecord", ExRecordFragment.TYPE_ALIPAY_RECORD);
		// The adapter and setTabPager rely on this order through POSITION_EXCHANGE and
		// POSITION_ALIPAY.
		mFragments.add(fragment1);
		mFragments.add(fragment2);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mPagerListener);
	}

	@OnClick({ R.id.left_view, R.id.shop_record_tab, R.id.alipay_record_tab })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_record_tab:
			// The tab is styled first, then the page is moved; moving the page fires
			// onPageSelected, which styles the same tab again without harm.
			setTabPager(POSITION_EXCHANGE);
			mViewPager.setCurrentItem(POSITION_EXCHANGE);
			break;

		case R.id.alipay_record_tab:
			setTabPager(POSITION_ALIPAY);
			mViewPager.setCurrentItem(POSITION_ALIPAY);
			break;

		case R.id.left_view:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * getItem returns the instances held in mFragments instead of building new ones, so each
	 * fragment keeps the URL and type set in init.
	 */
	private FragmentStatePagerAdapter mAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	};

	/**
	 * Only onPageSelected acts; it keeps the radio tabs in step when the user swipes.
	 */
	private ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			setTabPager(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * The checked tab gets white text and the other tab deep grey. Positions other than 0 and 1
	 * change nothing.
	 */
	private void setTabPager(int position) {
		switch (position) {
		case POSITION_EXCHANGE:
			mTabExchange.setTextColor(getResources().getColor(R.color.common_white));
			mTabAlipay.setTextColor(getResources().getColor(R.color.common_deep_grey_word));
			mTabExchange.setChecked(true);
			mTabAlipay.setChecked(false);
			break;
		case POSITION_ALIPAY:
			mTabExchange.setTextColor(getResources().getColor(R.color.common_deep_grey_word));
			mTabAlipay.setTextColor(getResources().getColor(R.color.common_white));
			mTabExchange.setChecked(false);
			mTabAlipay.setChecked(true);
			break;
		default:
			break;
		}
	}

}
