/*
 * Shows one Alipay exchange record that AliRecordAdapter passed in. init reads the bean from the
 * intent extra. setView then fills the description, the date and one detail line built from
 * account, amount and status. If the extra is missing, the views stay empty.
 */
package com.obrarel.more;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.util.NumberUtil;
import com.obrarel.util.TimeUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

/** 支付宝兑换记录详情 */
public class AliRecordDetailActivity extends BaseActivity {

	/**
	 * AliRecordAdapter writes the bean under this same key.
	 */
	public static final String ALIPAY_DETAIL = "alipayRecordDetail";

	@ViewInject(R.id.record_desp)
	private TextView mDsp;
	@ViewInject(R.id.record_time)
	private TextView mTime;
	@ViewInject(R.id.record_detail)
	private TextView mDetail;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.layout_alirecord_detail, null);
		mBaseContent.addView(view);
		ViewUtils.inject(this);
		setLeftVisibility(View.VISIBLE);
		setTitle(R.string.alipay_get_money_record);
		init();

	}

	private void init() {
		Intent intent = getIntent();
		if (intent != null) {
			AliRecordAdapter.AlipayRecordBean entity = (AliRecordAdapter.AlipayRecordBean) intent.getSerializableExtra(ALIPAY_DETAIL);
			if (entity != null) {
				setView(entity);
			}
		}
	}

	private void setView(AliRecordAdapter.AlipayRecordBean entity) {
		mDsp.setText(entity.Description);
		mTime.setText(TimeUtil.formatDate(entity.Time, "yyyy-MM-dd"));
		String[] status = getResources().getStringArray(R.array.record_status);
		// Only Status 0 to 4 may index record_status; for example, Status 2 picks status[2]. Any
		// other value leaves the detail line unset and avoids an out-of-bounds read.
		if (entity.Status >= 0 && entity.Status < 5) {
			String tip = status[entity.Status];
			// Money is formatted to two decimals, then account, amount and status text fill the
			// record_detail format string.
			mDetail.setText(getString(R.string.record_detail, entity.Account, NumberUtil.doubleToString(entity.Money, 2), tip));
		}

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
