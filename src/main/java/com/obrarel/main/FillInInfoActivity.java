/*
 * Collects optional profile details (nickname, share phone, sex and birthday) into one
 * UserInfoBean and posts them, then opens MainActivity. The sex radio group and the birthday
 * popup's confirm button write into the bean as the user picks. The two text fields are read only
 * when submitting. The skip action and a successful post both end in gotoMain, which also finishes
 * this screen.
 */
package com.obrarel.main;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.UserInfoBean;
import com.obrarel.business.BaseBusiness;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class FillInInfoActivity extends BaseActivity {

	@ViewInject(R.id.register_nick_name)
	private EditText mEtNickName;

	@ViewInject(R.id.info_share_man)
	private EditText mEtSharePhone;

	@ViewInject(R.id.info_sex)
	private RadioGroup mRgSex;

	@ViewInject(R.id.info_birthday)
	private TextView mTvBirthday;

	/**
	 * Shared by the sex listener, the date popup and submitInfo. If the user never picks a sex or
	 * a birthday, whatever UserInfoBean starts with is posted.
	 */
	private UserInfoBean mUserInfo = new UserInfoBean();

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_fill_info, null);
		mBaseContent.addView(view);
		// Injection runs after the layout is added and before init, which uses the injected
		// mRgSex.
		ViewUtils.inject(this);
		setTitle(R.string.personal_info);
		setRightTxt(R.string.skip);
		init();
	}

	private void init() {
		mRgSex.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Man is stored as 0 and woman as 1. Any other id leaves the previous value in
				// place.
				switch (checkedId) {
				case R.id.info_sex_man:
					mUserInfo.Sex = 0;
					break;
				case R.id.info_sex_woman:
					mUserInfo.Sex = 1;
					break;

				default:
					break;
				}
			}
		});

	}

	/**
	 * A single handler is bound by annotation to the birthday field, the finish button and the
	 * right-side skip view.
	 */
	@OnClick({ R.id.info_birthday, R.id.btn_register_finish, R.id.right_view })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_birthday:
			showDatePicker();
			break;
		case R.id.btn_register_finish:
			submitInfo();
			break;
		case R.id.right_view:
			gotoMain();
			break;
		default:
			break;
		}
	}

	private void submitInfo() {
		// Fields are trimmed here and nothing is validated, so empty text is posted as an empty
		// string.
		mUserInfo.NickName = mEtNickName.getText().toString().trim();
		mUserInfo.SharePhone = mEtSharePhone.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("NickName", mUserInfo.NickName);
		params.put("Sex", mUserInfo.Sex);
		params.put("Birthday", mUserInfo.Birthday);
		params.put("SharePhone", mUserInfo.SharePhone);
		// The id returned by post is handed to showProgressDialog, which ties the dialog to this
		// request. Both callbacks close the dialog before acting.
		String handerId = HttpUtil.getInstance(this).post("http://api.sample-server.example/fillin",
				params, new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						closeProgressDialog();
						// The response body is ignored; any success simply moves on to the main
						// screen.
						gotoMain();
					}

					@Override
					public void onFailure(int exceptionCode, String msg) {
						closeProgressDialog();
						// The server message is mapped through getReponseMsg. The screen stays
						// open, so the user can submit again.
						ToastUtil.showToast(FillInInfoActivity.this,
								BaseBusiness.getReponseMsg(
										FillInInfoActivity.this, msg),
								Toast.LENGTH_LONG);
					}

				});
		showProgressDialog(handerId, true);
	}

	private void showDatePicker() {
		// The popup, the picker and the calendar are final so the anonymous listeners below can
		// reach them.
		final PopupWindow dialog = new PopupWindow(this);
		View view = getLayoutInflater().inflate(R.layout.layout_time_picker,
				null);
		final DatePicker start = (DatePicker) view
				.findViewById(R.id.date_picker);
		final Calendar calendar = Calendar.getInstance(); // 获得Calendar实例
		// The picker opens on today's date.
		start.init(calendar.get(Calendar.YEAR), // 设置DatePicker初始值
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
					}
				});
		view.findViewById(R.id.right_Button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// clearFocus commits any value still being typed into the picker's fields
						// before it is read.
						start.clearFocus();
						// getMonth is zero-based, hence the +1. For example, 5 March 2001 becomes
						// "2001-3-5", with no zero padding.
						String choce_time = start.getYear() + "-"
								+ (start.getMonth() + 1) + "-"
								+ start.getDayOfMonth();

						mUserInfo.Birthday = choce_time;
						mTvBirthday.setText(choce_time);
						dialog.dismiss();
					}
				});
		view.findViewById(R.id.left_Button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setContentView(view);
		dialog.setWidth(LayoutParams.MATCH_PARENT);
		dialog.setHeight(LayoutParams.WRAP_CONTENT);
		dialog.setFocusable(true);
		// A non-null background together with setFocusable lets the popup close on an outside
		// touch or Back on older platform versions.
		dialog.setBackgroundDrawable(new BitmapDrawable());
		// The birthday view only supplies the window to attach to; the popup is centred on the
		// screen.
		dialog.showAtLocation(mTvBirthday, Gravity.CENTER, 0, 0);
	}

	private void gotoMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes this screen, so Back from the main screen does not return here.
		finish();
	}
}
