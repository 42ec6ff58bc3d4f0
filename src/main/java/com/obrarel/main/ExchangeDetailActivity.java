/*
 * Detail page for one exchange item passed in the intent. A valid item shows its description and
 * image. The confirm button opens a dialog, and confirming requests a code for the item's id. The
 * reply shows the code number and a password decrypted with DesUtil, and the confirm area is
 * swapped for the success area. An item that is missing or lacks an id or description hides the
 * confirm button, so the dialog and request never run without that data.
 */
package com.obrarel.main;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.BaseResponse;
import com.obrarel.bean.ExchangeBean;
import com.obrarel.business.BaseBusiness;
import com.obrarel.dialog.DialogBean;
import com.obrarel.dialog.ScreenDialog;
import com.obrarel.util.DesUtil;
import com.obrarel.util.DisplayOptions;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.RoundedImageView;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class ExchangeDetailActivity extends BaseActivity {

	/**
	 * Intent extra key under which the caller puts a Serializable ExchangeBean.
	 */
	public static final String EXCHANGE_KEY = "exchangeKey";
	@ViewInject(R.id.detail_image)
	private RoundedImageView mImage;
	@ViewInject(R.id.detail_name)
	private TextView mTvName;
	@ViewInject(R.id.exchange_code_detail)
	private TextView mTvCode;
	@ViewInject(R.id.detail_sure_exchange)
	private Button mBtnCode;
	@ViewInject(R.id.success_content)
	private LinearLayout mSuccessContent;
	@ViewInject(R.id.exchange_sure_content)
	private LinearLayout mSureContent;
	
	private ExchangeBean mExchangeBean;
	
	@Override
	public void addViewIntoContent() {
		View content = View.inflate(this, R.layout.layout_exchange_detail, null);
		mBaseContent.addView(content);
		// Injection follows addView, so the annotated views can be found in the inflated layout.
		ViewUtils.inject(this);
		
		setLeftVisibility(View.VISIBLE);
		setTitle(R.string.exchange_phone_money);
		
		// init writes to the injected views, so it must come after inject.
		init();
	}
	
	private void init(){
		Intent intent = getIntent();
		if(intent != null){
			mExchangeBean = (ExchangeBean) intent.getSerializableExtra(EXCHANGE_KEY);
			// showSure and getSingleCode read Id and Description, so hiding the button blocks them
			// when either is empty.
			if(mExchangeBean != null && !TextUtils.isEmpty(mExchangeBean.Id) && !TextUtils.isEmpty(mExchangeBean.Description)){
				mTvName.setText(mExchangeBean.Description);
				ImageLoader.getInstance(this).displayImage(mExchangeBean.PictureUrl, mImage, DisplayOptions.getOptions(2001));
			} else {
				mBtnCode.setVisibility(View.GONE);
			}
		} else {
			mBtnCode.setVisibility(View.GONE);
		}
	}
	
	@OnClick({R.id.left_view, R.id.detail_sure_exchange, R.id.btn_close})
	private void onClick(View v) {
		switch (v.getId()) {
        case R.id.detail_sure_exchange:
        	showSure();
            break;
        case R.id.left_view:
        // The back arrow and the close button both simply close the page.
        case R.id.btn_close:
        	finish();
        	break;
        default:
            break;
		}
	}
	
	private void showSure(){
		DialogBean bean = new DialogBean();
		final ScreenDialog dialog = new ScreenDialog(this, bean);
		// The item description is placed into the confirm message through the format string.
		bean.Content = getString(R.string.exchange_content, mExchangeBean.Description);
		bean.LeftRes = R.string.cancel;
		bean.LeftListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
		bean.RightRes = R.string.sure;
		bean.RightListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the request starts, so its progress dialog appears
				// alone.
				dialog.dismiss();
				getSingleCode(mExchangeBean.Id);
			}
		};
		
		dialog.show();
	}
	
	private void getSingleCode(String id){
		RequestParams params = new RequestParams();
		params.put("Id", id);
		
		String handerId = HttpUtil.getInstance(this).get("http://api.app-host.example/single", params, new RequestListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				// The progress dialog closes first on both success and failure.
				ExchangeDetailActivity.this.closeProgressDialog();
				Type type = new TypeToken<BaseResponse<ExchangeBean>>(){}.getType();
				// Any exception from parsing, building the text or decrypting is only printed. The
				// page then stays on the confirm view with no message.
				try {
					BaseResponse<ExchangeBean> baseResponse = new Gson().fromJson(response.toString(), type);
					
					// A reply without Value leaves the page unchanged.
					if(baseResponse != null && baseResponse.Value != null){
						//获取最新余额
						BaseBusiness.getAccount(ExchangeDetailActivity.this);
						
						StringBuffer sb = new StringBuffer();
						sb.append(getString(R.string.exchange_success_tip, mExchangeBean.Description)).append("\n");
						sb.append(getString(R.string.secret_number)).append(baseResponse.Value.CodeNumber).append("\n");
						// CodeNumber is shown as received, while CodePwd is decrypted with DesUtil
						// and a fixed key and IV before display.
						sb.append(getString(R.string.secret_pwd)).append(DesUtil.decrypt(baseResponse.Value.CodePwd, "<DES_KEY>", "<DES_IV>"));
						
						// The confirm area is hidden and the success area shown, so the item
						// cannot be confirmed again from this page.
						mSuccessContent.setVisibility(View.VISIBLE);
						mSureContent.setVisibility(View.GONE);
						mTvCode.setText(sb.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int exceptionCode, String msg) {
				ExchangeDetailActivity.this.closeProgressDialog();
				ToastUtil.showToast(ExchangeDetailActivity.this, BaseBusiness.getReponseMsg(ExchangeDetailActivity.this, msg), Toast.LENGTH_LONG);
			}
		});
		showProgressDialog(handerId, false);
	}

}
