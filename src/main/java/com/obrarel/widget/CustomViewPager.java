package com.obrarel.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 自动滚动、可单击的ViewPager
 * 
 */
public class CustomViewPager extends ViewPager {
	/** 自动滚动间隔 */
	private static final int INTERVAL = 4000;
	/** 滑动到尽头时的行为：1 循环到第一页 */
	private int mSlideBorderMode = 0;
	private boolean mAutoScroll = false;
	private onSimpleClickListener mClickListener;
	private GestureDetector mGestureDetector;
	private Handler mHandler = new Handler();

	private final Runnable mScrollTask = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				int next = getCurrentItem() + 1;
				if (next < adapter.getCount()) {
					setCurrentItem(next, true);
				} else if (mSlideBorderMode == 1) {
					setCurrentItem(0, false);
				}
			}
			if (mAutoScroll) {
				mHandler.postDelayed(this, INTERVAL);
			}
		}
	};

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mClickListener != null) {
					mClickListener.setOnSimpleClickListenr(getCurrentItem());
				}
				return true;
			}
		});
	}

	public void setOnSimpleClickListener(onSimpleClickListener l) {
		mClickListener = l;
	}

	public void setSlideBorderMode(int mode) {
		mSlideBorderMode = mode;
	}

	public GestureDetector getGestureDetector() {
		return mGestureDetector;
	}

	public void startAutoScroll() {
		mAutoScroll = true;
		mHandler.removeCallbacks(mScrollTask);
		mHandler.postDelayed(mScrollTask, INTERVAL);
	}

	public void stopAutoScroll() {
		mAutoScroll = false;
		mHandler.removeCallbacks(mScrollTask);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 手指按下时暂停自动滚动，抬起后恢复
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			mHandler.removeCallbacks(mScrollTask);
		} else if (mAutoScroll && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mHandler.removeCallbacks(mScrollTask);
			mHandler.postDelayed(mScrollTask, INTERVAL);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 单击回调
	 */
	public interface onSimpleClickListener {
		void setOnSimpleClickListenr(int index);
	}
}
