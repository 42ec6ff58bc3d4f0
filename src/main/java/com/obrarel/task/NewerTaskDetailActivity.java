/*
 * Shows the introduction image, title and action button for one newcomer task, chosen by the type
 * in TYPE_KEY. The button is hidden when TYPE_STATUS says the task is finished. Pressing the
 * button calls AdBusiness.getNewerMoney for the know and lock tasks, also opens LockActivity for
 * the lock task, and then returns RESULT_OK.
 */
package com.obrarel.task;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.business.AdBusiness;
import com.obrarel.screenlock.LockActivity;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

public class NewerTaskDetailActivity extends BaseActivity {

	public static final String TYPE_KEY = "typeKey";
	public static final String TYPE_STATUS = "typeStatus";
	@ViewInject(R.id.newer_task_introduce)
	private ImageView mImageIntro;
	@ViewInject(R.id.newer_task_option)
	private Button mBtnOption;
	private int mType;
	private boolean hasFinish = false;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(NewerTaskDetailActivity.this,
				R.layout.activity_newer_task_detail, null);
		mBaseContent.addView(view);
		ViewUtils.inject(NewerTaskDetailActivity.this);
		setLeftVisibility(View.VISIBLE);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing TYPE_KEY reads as 0 and fails the mType > 0 check, which shows
			// param_error. A positive type outside the three constants keeps the layout's default
			// image, title and button text.
			mType = intent.getIntExtra(TYPE_KEY, 0);
			hasFinish = intent.getBooleanExtra(TYPE_STATUS, false);
			// The button is the only path to getNewerMoney and RESULT_OK, so hiding it leaves back
			// as the only exit.
			if (hasFinish) {
				mBtnOption.setVisibility(View.GONE);
			}
			if (mType > 0) {
				switch (mType) {
				case NewerTaskActivity.TASK_KNOW:
					mImageIntro.setImageResource(R.drawable.newer_task_1);
					setTitle(R.string.know_app);
					mBtnOption.setText(R.string.i_know);
					break;
				case NewerTaskActivity.TASK_UNLOCK:
					mImageIntro.setImageResource(R.drawable.newer_task_2);
					setTitle(R.string.first_lock);
					mBtnOption.setText(R.string.try_now);
					break;
				case NewerTaskActivity.TASK_SHARE:
					mImageIntro.setImageResource(R.drawable.newer_task_4);
					setTitle(R.string.first_share);
					mBtnOption.setText(R.string.try_now);
					break;

				default:
					break;
				}
			} else {
				ToastUtil.showToast(this, R.string.param_error,
						Toast.LENGTH_LONG);
			}
		} else {
			ToastUtil.showToast(this, R.string.param_error, Toast.LENGTH_LONG);
		}
	}

	@OnClick(value = { R.id.left_view, R.id.newer_task_option })
	private void onClick(View v) {
		switch(v.getId()){
		case R.id.newer_task_option:
			// For TASK_SHARE no call is made here, but RESULT_OK is still set, and that makes the
			// list screen finish.
			switch (mType) {
			case NewerTaskActivity.TASK_KNOW:
				AdBusiness.getNewerMoney(this, NewerTaskActivity.TASK_KNOW);
				break;

			case NewerTaskActivity.TASK_UNLOCK:
				AdBusiness.getNewerMoney(this, NewerTaskActivity.TASK_UNLOCK);
				startActivity(new Intent(this,LockActivity.class));
				break;

			default:
				break;
			}
			// The result is set before finish so the caller's onActivityResult receives it. The
			// back branch finishes with no result set.
			setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.left_view:
			finish();
			break;
		}
	}
}
