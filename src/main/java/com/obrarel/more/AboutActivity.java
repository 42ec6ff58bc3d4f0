/*
 * Shows the about screen. addViewIntoContent puts the layout into the base content area, injects
 * the views and fills in the version label. The left view closes the screen.
 */
package com.obrarel.more;

import android.view.View;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

/** 关于 */
public class AboutActivity extends BaseActivity {

	@ViewInject(R.id.app_version)
	private TextView mTvVersion;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_about, null);
		mBaseContent.addView(view);
		// Injection runs after addView so that the annotated field can be found in the inflated
		// layout; run earlier, mTvVersion would stay null at the setText below.
		ViewUtils.inject(this);
		setLeftVisibility(View.VISIBLE);
		setTitle(R.string.app_about);

		mTvVersion.setText("V" + PhoneUtil.getVersionName(this));
	}

	@OnClick({ R.id.left_view })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_view:
			finish();
			break;

		default:
			break;
		}
	}

}
