/*
 * Sends user feedback. The right title view acts as a send button that calls sendMsg. sendMsg
 * checks the trimmed text, posts it as the Msg parameter and shows a progress dialog for the
 * request. The request listener closes that dialog. On success it shows the server's message and
 * closes the screen; on failure the screen stays open.
 */
package com.obrarel.more;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.business.BaseBusiness;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import org.json.JSONObject;

/** 意见反馈 */
public class FeedBackActivity extends BaseActivity {

	@ViewInject(R.id.feed_back)
	private EditText mEtFeedBack;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_feed_back, null);
		mBaseContent.addView(view);
		ViewUtils.inject(this);
		setTitle(R.string.feed_back);
		setLeftVisibility(View.VISIBLE);
		// The right title view becomes the send button, which onClick routes to sendMsg.
		setRightTxt(R.string.send);
	}

	@OnClick({ R.id.left_view, R.id.right_view })
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_view:
			finish();
			break;

		case R.id.right_view:
			sendMsg();
			break;

		default:
			break;
		}
	}

	/**
	 * 提交反馈
	 */
	private void sendMsg() {
		// Trimming makes input of only spaces count as empty.
		String msg = mEtFeedBack.getText().toString().trim();
		// For empty input, no request is made: a toast appears and focus and the keyboard return
		// to the input field.
		if (TextUtils.isEmpty(msg)) {
			ToastUtil.showToast(this, R.string.send_empty_tip, Toast.LENGTH_LONG);
			mEtFeedBack.requestFocus();
			PhoneUtil.showIMM(this, mEtFeedBack);
		} else {
			PhoneUtil.hideIMM(this, mEtFeedBack.getWindowToken());
			RequestParams params = new RequestParams();
			params.put("Msg", msg);
			// post returns an id for the request, which showProgressDialog receives after the
			// call.
			String handerId = HttpUtil.getInstance(this).post("http://api.shop.example/feedBack", params, new RequestListener<JSONObject>() {

				@Override
				public void onSuccess(JSONObject response) {
					closeProgressDialog();
					ToastUtil.showToast(FeedBackActivity.this, BaseBusiness.getReponseMsg(FeedBackActivity.this, response), Toast.LENGTH_LONG);
					// Only a successful send closes the screen. After a failure the typed text
					// stays, so the user can send again.
					finish();
				}

				@Override
				public void onFailure(int exceptionCode, String errMsg) {
					closeProgressDialog();
					ToastUtil.showToast(FeedBackActivity.this, R.string.get_data_error, Toast.LENGTH_LONG);
				}
			});
			showProgressDialog(handerId, true);
		}

	}


}
