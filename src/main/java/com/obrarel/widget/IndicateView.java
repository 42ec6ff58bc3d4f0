package com.obrarel.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrarel.R;

/**
 * ViewPager圆点指示器
 * 
 */
public class IndicateView extends LinearLayout {
	private int mCount;
	private boolean mCycle;
	private OnPageChangeListener mListener;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			select(position);
			if (mListener != null) {
				mListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			if (mListener != null) {
				mListener.onPageScrolled(position, offset, offsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	};

	public IndicateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param pager 关联的ViewPager
	 * @param count 圆点数量
	 * @param initial 初始选中项
	 * @param cycle 是否为循环（无限）适配器，选中项取 position % count
	 * @param l 页面变化回调
	 */
	public void setViewPager(ViewPager pager, int count, int initial, boolean cycle, OnPageChangeListener l) {
		mCount = count;
		mCycle = cycle;
		mListener = l;
		removeAllViews();
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = margin;
			params.rightMargin = margin;
			addView(dot, params);
		}
		select(initial);
		pager.setOnPageChangeListener(mPageListener);
	}

	private void select(int position) {
		if (mCount <= 0) {
			return;
		}
		int index = mCycle ? position % mCount : position;
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index ? R.drawable.point_selected : R.drawable.point_normal);
		}
	}

	/**
	 * 页面变化回调
	 */
	public interface OnPageChangeListener {
		void onPageSelected(int position);

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageScrollStateChanged(int state);
	}
}
