/*
 * ViewPager that, when it holds more than one child, asks its parent not to intercept touches on
 * down and move, so its own swipes win over an enclosing scrolling container. On release it
 * compares the finger position with the stored down point and reports a tap to the registered
 * listener with the current page index. Every event is still passed to ViewPager, so paging keeps
 * working.
 */
package com.obrarel.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动冲突ViewPager
 * 
 */
public class DoubleViewPager extends ViewPager {
	/**
	 * Where the latest ACTION_DOWN landed; ACTION_UP measures its distance from here.
	 */
	PointF downPoint = new PointF();
	OnSingleTouchListener onSingleTouchListener;

	public DoubleViewPager(Context context) {
		super(context);
	}

	public DoubleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		switch (evt.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downPoint.x = evt.getX();
			downPoint.y = evt.getY();
			// With one child or none, the parent keeps the right to intercept and can scroll
			// instead.
			if(this.getChildCount()>1)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;

		case MotionEvent.ACTION_MOVE:
			if(this.getChildCount()>1)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		// Example: down at (100,200) and up at (102,203) is about 3.6 px and counts as a tap; up
		// at (103,204) is exactly 5 and does not.
		case MotionEvent.ACTION_UP:
			// 抬起时移动距离小于5则视为单击
			if (PointF.length(evt.getX() - downPoint.x, evt.getY() - downPoint.y) < 5) {
				onSingleTouch(this);
			}
			break;
		}
		// Taps reach super as well, so the pager still handles the gesture normally.
		return super.onTouchEvent(evt);
	}

	public void onSingleTouch(final View v) {
		if (onSingleTouchListener != null) {
			// The view argument is ignored; the listener gets the index of the page shown at
			// release.
			onSingleTouchListener.onSingleTouch(this.getCurrentItem());
		}
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	public interface OnSingleTouchListener {
		/**
		 * 单击事件
		 * 
		 * @param position
		 */
		void onSingleTouch(int position);
	}

}
