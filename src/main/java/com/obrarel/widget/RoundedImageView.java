package com.obrarel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 * 
 */
public class RoundedImageView extends ImageView {
	/** 圆角半径(dp) */
	private static final float CORNER_RADIUS_DP = 8f;
	private final Path mClipPath = new Path();
	private float mRadius;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mClipPath.reset();
		mClipPath.addRoundRect(new RectF(0, 0, w, h), mRadius, mRadius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
