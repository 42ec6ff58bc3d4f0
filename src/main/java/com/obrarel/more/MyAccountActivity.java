/*
 * Shows and edits the user's pay account, sex and birthday, and keeps a JSON copy of the server's
 * profile in a cache file. The cached copy fills the screen at once, and a fetch from the server
 * then refreshes both the file and the screen. Edits change only the in-memory bean. When the
 * activity is destroyed, the bean is compared with the cached file and posted to the server if
 * anything differs.
 */
package com.obrarel.more;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.UserInfoBean;
import com.obrarel.business.UserBusiness;
import com.obrarel.dialog.TimeDialog;
import com.obrarel.main.MainFragment;
import com.obrarel.util.FileUtil;
import com.obrarel.util.LogUtil;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.TimeUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import org.json.JSONObject;

public class MyAccountActivity extends BaseActivity {
	@ViewInject(R.id.tv_alipay)
	private TextView mTvAccount;
	@ViewInject(R.id.tv_sex)
	private TextView mTvSex;
	@ViewInject(R.id.tv_birthday)
	private TextView mTvBirthday;
	@ViewInject(R.id.tv_phone_number)
	private TextView mTvPhone;
	private final int ACCOUNT_REQUEST_CODE = 10001;
	/**
	 * Working copy of the profile: replaced by the parsed cache in setUserInfo, changed by the
	 * edit handlers, and diffed against the cache in checkChange.
	 */
	private UserInfoBean mUserInfo = new UserInfoBean();

	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_my_account, null);
		mBaseContent.addView(view);
		// Injection runs after the layout is added to mBaseContent, so the annotated fields can be
		// bound to its views.
		ViewUtils.inject(this);
		setTitle(R.string.my_account);
		setLeftVisibility(View.VISIBLE);

		// Cached values are shown first, so the screen is filled before the network fetch below
		// answers.
		setUserInfo();
		getUserInfo();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so edits made on this screen are sent as it goes away.
		checkChange();
	}

	/**
	 * Compares the edited info with the cached copy and posts an update on any difference. A
	 * missing account or birthday on either side also counts as a difference. Birthdays are
	 * compared in their yyyy-MM-dd form. With no cached copy the server's values are unknown, so
	 * nothing is posted.
	 */
	private void checkChange() {
		String cache = FileUtil.readFileByLines(MainFragment.CACHE_ACCOUNT);
		UserInfoBean temp = UserBusiness.parseBean(cache);
		if (temp == null) {
			return;
		}
		if (mUserInfo == null
				|| TextUtils.isEmpty(temp.PayAccount)
				|| TextUtils.isEmpty(mUserInfo.PayAccount)
				|| !temp.PayAccount.equals(mUserInfo.PayAccount)
				|| TextUtils.isEmpty(temp.Birthday)
				|| TextUtils.isEmpty(mUserInfo.Birthday)
				|| !TimeUtil
						.formatDate(temp.Birthday, "yyyy-MM-dd")
						.equals(TimeUtil.formatDate(mUserInfo.Birthday,
								"yyyy-MM-dd"))
				|| temp.Sex != mUserInfo.Sex) {
			updateInfo(mUserInfo, true);
		} else {
			LogUtil.d("account", "info not changed");
		}
	}

	/**
	 * Posts the three editable fields, with the birthday reformatted to yyyy-MM-dd. A call with
	 * retry true repeats once with retry false if the post fails, so at most two attempts are
	 * made; a successful response is ignored.
	 */
	private void updateInfo(final UserInfoBean info, final boolean retry) {
		if (info != null) {
			RequestParams params = new RequestParams();
			params.put("PayAccount", info.PayAccount);
			params.put("Sex", info.Sex);
			params.put("Birthday",
					TimeUtil.formatDate(info.Birthday,
							"yyyy-MM-dd"));
			HttpUtil.getInstance(this).post("https://api.appserver.example/resetInfo", params,
					new RequestListener<JSONObject>() {

						@Override
						public void onSuccess(JSONObject response) {
						}

						@Override
						public void onFailure(int exceptionCode, String msg) {
							if (retry) {// 失败只重试一次
								updateInfo(info, false);
							}
						}
					});
		}
	}

	private void setUserInfo() {
		// shared info
		SharedPreferencesUtil shared = SharedPreferencesUtil.getInstance(this);
		mTvPhone.setText(shared.getString("UserPhone", ""));
		// cache info
		String cache = FileUtil.readFileByLines(MainFragment.CACHE_ACCOUNT);
		// An empty cache file leaves the labels and the default bean untouched. A Sex of 0 shows
		// as man and any other value as woman.
		if (!TextUtils.isEmpty(cache)) {
			mUserInfo = UserBusiness.parseBean(cache);
			mTvAccount.setText(mUserInfo.PayAccount);
			mTvBirthday.setText(TimeUtil.formatDate(mUserInfo.Birthday,
					"yyyy-MM-dd"));
			mTvSex.setText(mUserInfo.Sex == 0 ? R.string.man : R.string.woman);
		}
	}

	private void getUserInfo() {
		String handerId = HttpUtil.getInstance(this).get(
				"https://api.appserver.example/personnalInfo", new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject json) {
						closeProgress();
						// The raw response replaces the cache file, and setUserInfo then re-reads
						// that file; checkChange later diffs against this same copy.
						FileUtil.cacheStringToFile(json.toString(),
								MainFragment.CACHE_ACCOUNT);
						setUserInfo();
					}

					@Override
					public void onFailure(int exceptionCode, String msg) {
						showFailedView(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getUserInfo();
							}
						});
					}
				});
		showProgress(handerId, true);
	}

	@OnClick({ R.id.account_alipay, R.id.account_sex, R.id.account_birthday,
			R.id.left_view })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_alipay:
			Intent intent = new Intent(MyAccountActivity.this,
					SetAlipayAccountActivity.class);
			intent.putExtra(SetAlipayAccountActivity.ACCOUNT_KEY,
					mTvAccount.getText());
			startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
			break;
		case R.id.account_sex:
			// Toggles between 0 and 1; any Sex other than 0 becomes 0.
			if (mUserInfo.Sex == 0) {
				mUserInfo.Sex = 1;
				mTvSex.setText(R.string.woman);
			} else {
				mUserInfo.Sex = 0;
				mTvSex.setText(R.string.man);
			}
			break;
		case R.id.account_birthday:
			showTimeDiloag();
			break;
		case R.id.left_view:
			finish();
			break;
		default:
			break;
		}
	}

	public void showTimeDiloag() {
		// The dialog is seeded with the current birthday. The chosen time string is stored as is
		// and formatted only when it is compared or posted.
		TimeDialog dialog = new TimeDialog(this, mUserInfo.Birthday);
		dialog.setFinishListener(new TimeDialog.onFinishListener() {
			@Override
			public void onFinish(String time) {
				mUserInfo.Birthday = time;
				mTvBirthday.setText(time);
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to the account request carries a new account. Backing out of that
		// screen finishes without a result and leaves the account as it was.
		if (data != null && requestCode == ACCOUNT_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			String account = data
					.getStringExtra(SetAlipayAccountActivity.ACCOUNT_KEY);
			mTvAccount.setText(account);
			mUserInfo.PayAccount = account;
		}
	}
}
