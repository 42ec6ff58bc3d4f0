/*
 * Shows one prize exchange record that ExRecordAdapter passed in. init reads the ExchangeBean from
 * the intent, and setView fills the picture, description, date and a three-line detail text. The
 * detail text holds a success message, the code number and the code password. If the extra is
 * missing, the screen stays empty.
 */
package com.obrarel.more;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.ExchangeBean;
import com.obrarel.util.DesUtil;
import com.obrarel.util.DisplayOptions;
import com.obrarel.util.TimeUtil;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

/** 奖品兑换记录详情 */
public class ExchangeRecordDetailActivity extends BaseActivity {

	/**
	 * ExRecordAdapter writes the bean under this key.
	 */
	public static final String EXCHANGE_DETAIL = "exchangeRecordDetail";

	@ViewInject(R.id.record_icon)
	private ImageView mIcon;
	@ViewInject(R.id.record_desp)
	private TextView mDsp;
	@ViewInject(R.id.record_time)
	private TextView mTime;
	@ViewInject(R.id.record_detail)
	private TextView mDetail;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_exchange_record_detail, null);
		mBaseContent.addView(view);
		ViewUtils.inject(this);
		setLeftVisibility(View.VISIBLE);
		setTitle(R.string.exchange_record);
		init();
	}

	private void init() {
		Intent intent = getIntent();
		if (intent != null) {
			ExchangeBean entity = (ExchangeBean) intent.getSerializableExtra(EXCHANGE_DETAIL);
			if (entity != null) {
				setView(entity);
			}
		}
	}

	private void setView(ExchangeBean entity) {

		ImageLoader.getInstance(this).displayImage(entity.PictureUrl, mIcon, DisplayOptions.getOptions(2001));
		mDsp.setText(entity.Description);
		mTime.setText(TimeUtil.formatDate(entity.ExchangeTime, "yyyy-MM-dd"));
		// The detail text has three lines: the success tip naming the prize, the code number, then
		// the code password.
		StringBuffer sb = new StringBuffer();
		String tip = getString(R.string.exchange_success_tip, entity.Description);
		sb.append(tip + "\n");
		String secretnumber = getString(R.string.secret_number);
		sb.append(secretnumber + entity.CodeNumber + "\n");
		String secreptwd = getString(R.string.secret_pwd);
		// The record carries CodePwd encrypted; DesUtil decrypts it here before it is added to the
		// text.
		String codePwd = DesUtil.decrypt(entity.CodePwd, "DES_KEY_PLACEHOLDER", "DES_IV_PLACEHOLDER");
		sb.append(secreptwd + codePwd);
		mDetail.setText(sb.toString());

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
