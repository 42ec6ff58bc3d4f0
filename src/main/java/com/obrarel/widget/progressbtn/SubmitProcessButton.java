package com.obrarel.widget.progressbtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.obrarel.R;

/**
 * 带进度的按钮
 * 
 */
public class SubmitProcessButton extends Button {
	/** 进度 0-100 */
	private double mProgress = 0;
	private Paint mProgressPaint = new Paint();
	private Paint mRestPaint = new Paint();

	public SubmitProcessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressPaint.setColor(getResources().getColor(R.color.common_orange));
		mRestPaint.setColor(getResources().getColor(R.color.common_blue));
	}

	public void setProgress(double progress) {
		if (Double.isNaN(progress) || Double.isInfinite(progress) || progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		mProgress = progress;
		if (isInProgress()) {
			setText((int) progress + "%");
		}
		invalidate();
	}

	private boolean isInProgress() {
		return mProgress > 0 && mProgress < 100;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 先画进度条，再画文字
		if (isInProgress()) {
			float x = (float) (getWidth() * mProgress / 100);
			canvas.drawRect(0, 0, x, getHeight(), mProgressPaint);
			canvas.drawRect(x, 0, getWidth(), getHeight(), mRestPaint);
		}
		super.onDraw(canvas);
	}
}
