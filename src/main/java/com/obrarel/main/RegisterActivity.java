/*
 * Three-step flow within one page. Step one checks the phone (and the licence box when
 * registering) and asks for a code; success moves to step two and starts a 60-second resend
 * countdown. Step two sends the six-digit code to checkCode and, on success, shows step three.
 * Step three sends the phone, the saved code and the MD5 of the password to register or resetPwd.
 * Each request's handler id goes to the cancelable progress dialog, so cancelling it stops that
 * request, and StepListener gives all three steps the same failure handling.
 */
package com.obrarel.main;

import android.content.Intent;
import android.os.Handler;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.business.BaseBusiness;
import com.obrarel.util.Md5Util;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import org.json.JSONObject;

/**
 * 注册（101）与找回密码（102）：手机号 → 短信验证码 → 设置密码
 */
public class RegisterActivity extends BaseActivity {

	public static final String TYPE_KEY = "type";

	private static final String URL = "https://api.sample-server.example/";

	@ViewInject(R.id.first_step)
	private LinearLayout mFirstStep;

	@ViewInject(R.id.register_phone)
	private EditText mEtPhone;

	@ViewInject(R.id.first_lincse)
	private CheckBox mCbLincse;

	@ViewInject(R.id.second_step)
	private LinearLayout mSecondStep;

	@ViewInject(R.id.phone_txt)
	private TextView mTvPhone;

	@ViewInject(R.id.register_code)
	private EditText mEtCode;

	@ViewInject(R.id.register_reget_code)
	private Button mBtnReget;

	@ViewInject(R.id.third_step)
	private LinearLayout mThirdStep;

	@ViewInject(R.id.register_pwd)
	private EditText mEtPwd;

	/**
	 * Set from the intent extra and 101 when none is given; any other value takes the
	 * reset-password path throughout.
	 */
	private int mType;
	private String mPhone;
	/**
	 * Kept from step two because submit has to send the verified code again.
	 */
	private String mCode;
	/**
	 * Seconds left before a resend is allowed; mCountDown decrements it once per tick.
	 */
	private int mSecond;
	private Handler mHandler = new Handler();

	// 重新获取验证码的倒计时
	private Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			// From 60, the button shows 60, then 59 a second later, down to 1, which leaves 0; the
			// next tick re-enables the button, so it is blocked for 60 seconds.
			if (mSecond > 0) {
				mBtnReget.setEnabled(false);
				mBtnReget.setText(getString(R.string.reget_code_first) + mSecond
						+ getString(R.string.reget_code_second));
				mSecond--;
				mHandler.postDelayed(this, 1000);
			} else {
				mBtnReget.setEnabled(true);
				mBtnReget.setText(R.string.reget);
			}
		}
	};

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_register, null);
		mBaseContent.addView(view);
		// Injection runs after the layout is added, so the annotated views can be found.
		ViewUtils.inject(this);
		setLeftVisibility(View.VISIBLE);
		mType = getIntent().getIntExtra(TYPE_KEY, 101);
		if (mType == 101) {
			// Activity.setTitle(int) passes the text on to the overridden setTitle(CharSequence),
			// which fills the title bar.
			setTitle(R.string.register);
		} else {
			setTitle(R.string.forget_pwd);
			mCbLincse.setVisibility(View.GONE);
		}
	}

	@OnClick({ R.id.left_view, R.id.first_next, R.id.register_reget_code,
			R.id.second_next, R.id.third_next })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_view:
			finish();
			break;
		case R.id.first_next:
			String phone = mEtPhone.getText().toString().trim();
			// The input is trimmed first, so surrounding spaces do not fail the check.
			if (TextUtils.isEmpty(phone) || !BaseBusiness.checkPhoneNum(phone)) {
				ToastUtil.showToast(this, R.string.input_right_phone, Toast.LENGTH_LONG);
				focus(mEtPhone);
				break;
			}
			// The licence box is required only when registering, since it is hidden otherwise.
			if (mType == 101 && !mCbLincse.isChecked()) {
				ToastUtil.showToast(this, R.string.lincese_tip, Toast.LENGTH_LONG);
				break;
			}
			PhoneUtil.hideIMM(this, mEtPhone.getWindowToken());
			// The phone is saved only after it passes validation; resend and the later steps use
			// this value even if the field changes afterwards.
			mPhone = phone;
			getCode();
			break;
		case R.id.register_reget_code:
			getCode();
			break;
		case R.id.second_next:
			String code = mEtCode.getText().toString().trim();
			// Exactly six digits are required, nothing more or less.
			if (!code.matches("\\d{6}")) {
				ToastUtil.showToast(this, R.string.input_right_code, Toast.LENGTH_LONG);
				focus(mEtCode);
				break;
			}
			PhoneUtil.hideIMM(this, mEtCode.getWindowToken());
			checkCode(code);
			break;
		case R.id.third_next:
			String pwd = mEtPwd.getText().toString().trim();
			// Length is measured after trimming, with a 6-character minimum and no upper limit.
			if (pwd.length() < 6) {
				ToastUtil.showToast(this, R.string.input_right_password, Toast.LENGTH_LONG);
				focus(mEtPwd);
				break;
			}
			PhoneUtil.hideIMM(this, mEtPwd.getWindowToken());
			submit(pwd);
			break;
		default:
			break;
		}
	}

	private void focus(EditText et) {
		et.requestFocus();
		PhoneUtil.showIMM(this, et);
		Selection.selectAll(et.getText());
	}

	private void getCode() {
		RequestParams params = new RequestParams();
		params.put("Phone", mPhone);
		params.put("Type", mType);
		String handlerId = HttpUtil.getInstance(this).post(URL + "getCode", params,
				new StepListener() {

					@Override
					public void onSuccess(JSONObject response) {
						closeProgressDialog();
						ToastUtil.showToast(RegisterActivity.this, R.string.get_code_success,
								Toast.LENGTH_LONG);
						mFirstStep.setVisibility(View.GONE);
						mSecondStep.setVisibility(View.VISIBLE);
						mTvPhone.setText(mPhone);
						// Any pending tick is removed first, so a resend restarts from 60 instead
						// of running two countdowns.
						mHandler.removeCallbacks(mCountDown);
						mSecond = 60;
						// The first run happens right away, so 60 appears at once instead of after
						// a one-second delay.
						mCountDown.run();
					}
				});
		// The dialog is shown after post returns, so the handler id is known; it is cancelable, so
		// a cancel stops this request through BaseActivity's listener.
		showProgressDialog(handlerId, true);
	}

	private void checkCode(final String code) {
		RequestParams params = new RequestParams();
		params.put("Phone", mPhone);
		params.put("Code", code);
		String handlerId = HttpUtil.getInstance(this).post(URL + "checkCode", params,
				new StepListener() {

					@Override
					public void onSuccess(JSONObject response) {
						closeProgressDialog();
						mCode = code;
						// The resend button leaves the screen, so its countdown is stopped.
						mHandler.removeCallbacks(mCountDown);
						mSecondStep.setVisibility(View.GONE);
						mThirdStep.setVisibility(View.VISIBLE);
					}
				});
		showProgressDialog(handlerId, true);
	}

	// 注册或重置密码
	private void submit(final String pwd) {
		RequestParams params = new RequestParams();
		params.put("Phone", mPhone);
		params.put("Code", mCode);
		params.put("UserPwd", Md5Util.md5(pwd));
		String handlerId = HttpUtil.getInstance(this).post(
				URL + (mType == 101 ? "register" : "resetPwd"), params,
				new StepListener() {

					@Override
					public void onSuccess(JSONObject response) {
						closeProgressDialog();
						SharedPreferencesUtil sharedUtil = SharedPreferencesUtil
								.getInstance(RegisterActivity.this);
						// getAccount reads the UserPhone key to build its cache path.
						sharedUtil.putString("UserPhone", mPhone);
						sharedUtil.putString("UserPwd", pwd);
						if (mType == 101) {
							startActivity(new Intent(RegisterActivity.this,
									FillInInfoActivity.class));
						} else {
							ToastUtil.showToast(RegisterActivity.this,
									BaseBusiness.getReponseMsg(RegisterActivity.this, response),
									Toast.LENGTH_LONG);
							Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
							// CLEAR_TOP brings back an existing LoginActivity and finishes the
							// pages above it.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
						// The page is finished in both branches, so the back key does not return
						// to the form.
						finish();
					}
				});
		showProgressDialog(handlerId, true);
	}

	// 三步请求共用的失败处理：关掉进度框，提示服务器的 Msg
	private abstract class StepListener implements RequestListener<JSONObject> {

		/**
		 * Subclasses supply only onSuccess, and each onSuccess must close the dialog itself, as
		 * this method does on failure.
		 */
		@Override
		public void onFailure(int exceptionCode, String msg) {
			closeProgressDialog();
			ToastUtil.showToast(RegisterActivity.this,
					BaseBusiness.getReponseMsg(RegisterActivity.this, msg), Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onDestroy() {
		// The pending tick is removed so it does not touch the views after the page is destroyed.
		mHandler.removeCallbacks(mCountDown);
		super.onDestroy();
	}

}
