package com.obrarel.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obrarel.R;

/**
 * 带清除按钮的输入框：有内容且获得焦点时显示删除图标
 * 
 */
public class EditTextDel extends EditText {
	private Drawable mDelete;

	public EditTextDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDelete = getResources().getDrawable(R.drawable.icon_delete);
		mDelete.setBounds(0, 0, mDelete.getIntrinsicWidth(), mDelete.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateDeleteIcon();
			}
		});
		updateDeleteIcon();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateDeleteIcon();
	}

	private void updateDeleteIcon() {
		Drawable[] d = getCompoundDrawables();
		Drawable right = hasFocus() && length() > 0 ? mDelete : null;
		setCompoundDrawables(d[0], d[1], right, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击删除图标区域时清空
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			float x = event.getX();
			if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}
}
