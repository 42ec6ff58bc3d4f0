/*
 * Login screen that restores the saved phone and password and checks the input locally. It then
 * posts the phone with an MD5 hash of the password, and on success stores the credentials and
 * opens MainActivity. Register and forgot-password both open RegisterActivity, told apart only by
 * the TYPE_KEY extra (101 or 102). mSharedUtil is assigned in setData and reused in the success
 * callback, so setData has to run before any login.
 */
package com.obrarel.main;

import android.content.Intent;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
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
import com.obrarel.widget.EditTextDel;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.et_edit_account)
	private EditTextDel mEtAccount;

	@ViewInject(R.id.et_edit_password)
	private EditTextDel mEtPwd;

	private SharedPreferencesUtil mSharedUtil;

	@Override
	public void addViewIntoContent() {
		View view = getLayoutInflater().inflate(R.layout.activity_login, null);
		mBaseContent.addView(view);
		ViewUtils.inject(this);
		// This screen hides the base header.
		needHeader(false);
		setData();
	}

	private void setData() {
		mSharedUtil = SharedPreferencesUtil.getInstance(this);
		String phone = mSharedUtil.getString("UserPhone",
				"");
		String pwd = mSharedUtil.getString("UserPwd", "");
		if (!TextUtils.isEmpty(phone)) {
			mEtAccount.setText(phone);
		}
		// The password is restored only when a phone was stored as well.
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
			mEtPwd.setText(pwd);
		}
	}

	@OnClick({ R.id.btn_login, R.id.register_bottom, R.id.forget_pwd })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			final String phone = mEtAccount.getText().toString().trim();
			final String pwd = mEtPwd.getText().toString().trim();
			// An empty phone, or one rejected by checkPhoneNum, stops here. Focus, the keyboard
			// and a full selection go to the phone field so it can be retyped, and break skips the
			// request.
			if (TextUtils.isEmpty(phone) || !BaseBusiness.checkPhoneNum(phone)) {
				ToastUtil.showToast(this, R.string.input_right_phone,
						Toast.LENGTH_LONG);
				mEtAccount.requestFocus();
				PhoneUtil.showIMM(this, mEtAccount);
				Selection.selectAll(mEtAccount.getText());
				break;
			}
			// The trimmed password must have at least 6 characters, so "12345" is rejected the
			// same way.
			if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
				ToastUtil.showToast(this, R.string.input_right_password,
						Toast.LENGTH_LONG);
				mEtPwd.requestFocus();
				PhoneUtil.showIMM(this, mEtPwd);
				Selection.selectAll(mEtPwd.getText());
				break;
			}
			// The keyboard is hidden using the window token of the currently focused view.
			PhoneUtil.hideIMM(this, getWindow().getCurrentFocus()
					.getWindowToken());
			// A dialog is shown with no request id first. login then shows it again with the id of
			// the posted request.
			showProgressDialog(null, true);
			login(phone, pwd);

			break;
		case R.id.register_bottom:
			Intent register = new Intent(this, RegisterActivity.class);
			register.putExtra(RegisterActivity.TYPE_KEY,
					101);
			startActivity(register);
			break;
		case R.id.forget_pwd:
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra(RegisterActivity.TYPE_KEY,
					102);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void login(final String phone, final String pwd) {
		RequestParams params = new RequestParams();
		params.put("UserName", phone);
		// Only the hash is sent. The plain pwd is kept for storing after success.
		params.put("UserPwd", Md5Util.md5(pwd));
		String handerId = HttpUtil.getInstance(this).post("https://api.sample-server.example/login",
				params, new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						closeProgressDialog();
						// The values are saved only after the server accepts them, and setData
						// reads them back on the next launch.
						mSharedUtil.putString(
								"UserPhone", phone);
						mSharedUtil.putString("UserPwd",
								pwd);
						startActivity(new Intent(LoginActivity.this,
								MainActivity.class));
						finish();
					}

					@Override
					public void onFailure(int exceptionCode, String msg) {
						closeProgressDialog();
						// On failure the mapped server message is shown and the screen stays for
						// another attempt.
						ToastUtil.showToast(LoginActivity.this,
								BaseBusiness.getReponseMsg(LoginActivity.this,
										msg), Toast.LENGTH_LONG);
					}
				});
		showProgressDialog(handerId, true);

	}
}
