/*
 * Generic two-button dialog. The constructor stores the DialogBean and, for a non-Activity
 * context, switches the window to an overlay type. onCreate then fills the title, content and both
 * buttons from the bean; each slot prefers a string resource, then plain text, and hides itself
 * when both are empty.
 */
package com.obrarel.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrarel.R;

/**
 * 通用对话框, 内容由 DialogBean 决定(显示时才读取, 调用者可在 show 之前填写)
 */
public class ScreenDialog extends Dialog {

	private DialogBean mBean;

	public ScreenDialog(Context context, DialogBean bean) {
		super(context, R.style.dialog);
		mBean = bean;
		// 非 Activity(Service 等)中显示需要系统级窗口
		if (!(context instanceof Activity)) {
			// Overlay is used from Android O and system alert below it; either window type needs
			// the overlay permission to show.
			getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
					: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);
		setSlot(R.id.dialog_title, mBean.TitleRes, mBean.Title, null);
		setSlot(R.id.dialog_content, mBean.ContentRes, mBean.Content, null);
		setSlot(R.id.dialog_left_btn, mBean.LeftRes, mBean.LeftTxt, mBean.LeftListener);
		setSlot(R.id.dialog_right_btn, mBean.RightRes, mBean.RightTxt, mBean.RightListener);
		setCanceledOnTouchOutside(mBean.TouchOutsideDismiss);
		// One flag controls both outside touches and the back key, so a dialog that allows one
		// also allows the other.
		setCancelable(mBean.TouchOutsideDismiss);
	}

	/** 资源和文字都没有时隐藏 */
	private void setSlot(int id, int res, String txt, View.OnClickListener listener) {
		TextView view = (TextView) findViewById(id);
		if (res != 0) {
			// A non-zero resource wins even when text is also set.
			view.setText(res);
		} else if (!TextUtils.isEmpty(txt)) {
			view.setText(txt);
		} else {
			view.setVisibility(View.GONE);
			return;
		}
		if (listener != null) {
			view.setOnClickListener(listener);
		}
	}
}
