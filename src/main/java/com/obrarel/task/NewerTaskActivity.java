/*
 * Shows the newcomer task list and marks tasks finished from two sources: the status fetched from
 * the server when the content view is built, and a RESULT_OK returned by NewerTaskDetailActivity.
 * getTaskStatus parses the reply into NewerTaskBean entries, and setStatus writes the has_finish
 * label into the matching TextView. Those labels are the only record of completion on this screen:
 * getStatus reads them back when a row is tapped and passes the result to the detail screen.
 * REQUEST_CODE carries the tapped task type from onClick to onActivityResult.
 */
package com.obrarel.task;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.BaseResponse;
import com.obrarel.contract.SystemValue;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 新手任务列表：了解应用、锁屏、分享。
 */
public class NewerTaskActivity extends BaseActivity {

	@ViewInject(R.id.task_know_price)
	private TextView mTaskOne;
	@ViewInject(R.id.task_lock_price)
	private TextView mTaskTwo;
	@ViewInject(R.id.task_share_price)
	private TextView mTaskFour;

	/**
	 * Starts at 2010 but is overwritten with the tapped task's type before each launch.
	 * onActivityResult switches on this field, not on its requestCode argument.
	 */
	private int REQUEST_CODE = 2010;

	public static final String NEWER_TASK_CACHE = SystemValue.DATA_CACHE_PATH + "newTaskStatus";

	// 任务的类型
	public static final int TASK_KNOW = 1000;
	public static final int TASK_UNLOCK = 1001;
	public static final int TASK_SHARE = 1003;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(NewerTaskActivity.this, R.layout.activity_newer_task, null);
		mBaseContent.addView(view);
		// Injection has to happen before getTaskStatus, because its callback writes to the
		// injected TextViews.
		ViewUtils.inject(NewerTaskActivity.this);
		setLeftVisibility(View.VISIBLE);
		setTitle(R.string.newer_task);
		getTaskStatus();
	}

	private void getTaskStatus() {
		String requestId = HttpUtil.getInstance(NewerTaskActivity.this)
				.get("http://api.rewards.example/newerStatus", new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						// Progress is closed before parsing, so it closes even when parsing
						// throws.
						closeProgress();
						try {
							BaseResponse<List<NewerTaskBean>> baseResponse = new Gson().fromJson(
									response.toString(),
									new TypeToken<BaseResponse<List<NewerTaskBean>>>() {}.getType());
							// A null parse result, a null Value or an empty list shows the retry
							// view. Each retry tap calls getTaskStatus again and issues a new
							// request. A parse exception is only printed and leaves every label as
							// it was.
							if (baseResponse != null && baseResponse.Value != null
									&& baseResponse.Value.size() != 0) {
								setStatus(baseResponse.Value);
							} else {
								showFailedView(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										getTaskStatus();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int error, String msg) {
						// A network failure shows the same retry view as an empty reply.
						showFailedView(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								getTaskStatus();
							}
						});
					}
				});
		showProgress(requestId, true);
	}

	/**
	 * @param status
	 *            各任务的状态
	 */
	private void setStatus(List<NewerTaskBean> status) {
		// Entries whose AdId matches none of the three constants are skipped. A false Status
		// leaves the label untouched, so an entry can only mark a task finished and never clears
		// one; duplicate entries are harmless.
		for (int i = 0; i < status.size(); i++) {
			NewerTaskBean bean = status.get(i);
			switch (bean.AdId) {
			case TASK_KNOW:
				if (bean.Status) {
					mTaskOne.setText(R.string.has_finish);
				}
				break;

			case TASK_UNLOCK:
				if (bean.Status) {
					mTaskTwo.setText(R.string.has_finish);
				}
				break;
			case TASK_SHARE:
				if (bean.Status) {
					mTaskFour.setText(R.string.has_finish);
				}
				break;
			}
		}
	}

	@OnClick(value = { R.id.layout_task_know, R.id.layout_task_lock, R.id.layout_task_share, R.id.left_view })
	private void onClick(View v) {
		// The intent stays null for the back button, so only the three task rows start the detail
		// screen. Example: tapping layout_task_lock sets REQUEST_CODE to 1001 and sends TYPE_KEY
		// 1001, together with whether mTaskTwo currently shows has_finish.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.layout_task_know:
			REQUEST_CODE = TASK_KNOW;
			intent = new Intent(this, NewerTaskDetailActivity.class);
			intent.putExtra(NewerTaskDetailActivity.TYPE_KEY, TASK_KNOW);
			intent.putExtra(NewerTaskDetailActivity.TYPE_STATUS, getStatus(TASK_KNOW));
			break;
		case R.id.layout_task_lock:
			REQUEST_CODE = TASK_UNLOCK;
			intent = new Intent(this, NewerTaskDetailActivity.class);
			intent.putExtra(NewerTaskDetailActivity.TYPE_KEY, TASK_UNLOCK);
			intent.putExtra(NewerTaskDetailActivity.TYPE_STATUS, getStatus(TASK_UNLOCK));
			break;
		case R.id.layout_task_share:
			REQUEST_CODE = TASK_SHARE;
			intent = new Intent(this, NewerTaskDetailActivity.class);
			intent.putExtra(NewerTaskDetailActivity.TYPE_KEY, TASK_SHARE);
			intent.putExtra(NewerTaskDetailActivity.TYPE_STATUS, getStatus(TASK_SHARE));
			break;
		case R.id.left_view:
			finish();
		}
		if (intent != null) {
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	/**
	 * @param i
	 * @return 指定任务的状态 true 完成 false未完成
	 */
	private boolean getStatus(int i) {
		// Compares the displayed text with the has_finish string, so this is true only after
		// setStatus or onActivityResult has written that label. An unknown type returns false.
		boolean hasFinish = false;
		switch (i) {
		case TASK_KNOW:
			hasFinish = mTaskOne.getText().equals(getString(R.string.has_finish));
			break;

		case TASK_UNLOCK:
			hasFinish = mTaskTwo.getText().equals(getString(R.string.has_finish));
			break;
		case TASK_SHARE:
			hasFinish = mTaskFour.getText().equals(getString(R.string.has_finish));
			break;

		default:
			break;
		}
		return hasFinish;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen sets RESULT_OK whenever its option button is pressed.
		if (resultCode == RESULT_OK) {
			switch (REQUEST_CODE) {
			case TASK_KNOW:
				mTaskOne.setText(R.string.has_finish);
				break;
			case TASK_UNLOCK:
				mTaskTwo.setText(R.string.has_finish);
				break;
			case TASK_SHARE:
				finish();
				break;
			}
		}
	}
}
