/*
 * Withdrawal screen. It shows amount options from a cached file and refreshes that file from the
 * server. The user enters a phone or email account and picks an option, and a withdraw request is
 * posted after a local balance check. getContainerView must run before initData, because it sets
 * the cache path and binds the views. The fresh list is written to the cache and then read back
 * through setList, so cached and fresh data share one parsing path.
 */
package com.obrarel.main;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.adapter.AlipayAdapter;
import com.obrarel.base.BaseFragment;
import com.obrarel.bean.AlipayListBean;
import com.obrarel.bean.BaseResponse;
import com.obrarel.bean.UserInfoBean;
import com.obrarel.business.BaseBusiness;
import com.obrarel.business.UserBusiness;
import com.obrarel.contract.SystemValue;
import com.obrarel.more.ExchangeRecordActivity;
import com.obrarel.util.FileUtil;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;
import com.obrarel.widget.AdapterListView;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class AlipayFragment extends BaseFragment {

	@ViewInject(R.id.alipay_list)
	private AdapterListView mListView;
	@ViewInject(R.id.alipay_account)
	private EditText mEtAccount;
	/**
	 * Starts as a bare name and becomes a full path under DATA_CACHE_PATH in getContainerView.
	 * setList reads from that path.
	 */
	private String CACHE_ALIPAY_LIST = "alipayList";
	
	@Override
	public View getContainerView() {
		CACHE_ALIPAY_LIST = SystemValue.DATA_CACHE_PATH + CACHE_ALIPAY_LIST;
		View content = View.inflate(getActivity(), R.layout.fragment_alipay, null);
		ViewUtils.inject(this, content);
		return content;
	}

	@Override
	public void initData() {
		mListView.setOnItemClickListener(itemClick);
		// The cached list is shown at once so the screen is not empty, and the network refresh
		// replaces it later.
		setList();
		getAlipayList();
	}
	
	private void getAlipayList(){
		String handlerId = HttpUtil.getInstance(getActivity()).get("http://api.app-host.example/alipayList", new RequestListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				closeProgress();
				// The cache is written even when the page is gone, so the next visit shows the
				// newer list.
				FileUtil.cacheStringToFile(response.toString(), CACHE_ALIPAY_LIST);
				if (getActivity() != null) {// 已离开页面时只缓存
					setList();
				}
			}

			@Override
			public void onFailure(int exceptionCode, String msg) {
				// The failed view's click runs the same request again.
				showFaiedView(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getAlipayList();
					}
				});
			}
		});
		showProgress(handlerId, false);
	}
	
	private void setList(){
		// A missing or empty cache does nothing. A parsed response with a null Value leaves the
		// current adapter in place.
		String json = FileUtil.readFileByLines(CACHE_ALIPAY_LIST);
		if(!TextUtils.isEmpty(json)){
			Type type = new TypeToken<BaseResponse<List<AlipayListBean>>>(){}.getType();
			BaseResponse<List<AlipayListBean>> response = new Gson().fromJson(json, type);
			if(response != null && response.Value != null){
				mListView.setAdapter(new AlipayAdapter(getActivity(), response.Value));
			}
		}
	}
	
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AlipayAdapter adapter = (AlipayAdapter) mListView.getAdapter();
			// The choice lives in the adapter, and checkDraw reads it back through getCheckId and
			// getCheckPrice.
			adapter.setCheckPosition(position);
		}
	};

	@OnClick({R.id.btn_alipay_money, R.id.alipay_record_text})
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_alipay_money:
        	//1、检测账号是否正确
        	checkDraw();
            break;
        case R.id.alipay_record_text:
        	startActivity(new Intent(getActivity(), ExchangeRecordActivity.class));
			break;
        default:
            break;
		}
	}
	
	private void checkDraw(){
		//账号
		String account = mEtAccount.getText().toString().trim();
		// The account must be non-empty and pass either the phone or the email check. Example:
		// "abc" fails both, so the field gets focus, the keyboard opens and an error toast
		// appears.
		if(TextUtils.isEmpty(account) || (!BaseBusiness.checkPhoneNum(account) && !BaseBusiness.checkEmailAddr(account))){
			mEtAccount.requestFocus();
			PhoneUtil.showIMM(getActivity(), mEtAccount);
			ToastUtil.showToast(getActivity(), R.string.error_alipay_account, Toast.LENGTH_LONG);
			return;
		}
		
		// No adapter means no list was loaded, either from the cache or from the server.
		if(mListView.getAdapter() != null){
			AlipayAdapter adapter = (AlipayAdapter) mListView.getAdapter();
			String id = adapter.getCheckId();
			double price = adapter.getCheckPrice();
			withDraw(account, id, price);
		} else {
			ToastUtil.showToast(getActivity(), R.string.error_alipay_money, Toast.LENGTH_LONG);
		}
	}
	
	private void withDraw(String account, String id, double price){
		// Balance is checked against account info cached by MainFragment. If that cache is missing
		// or does not parse, the check is skipped and the request is still sent. Example: a
		// balance of 5.0 and a price of 10.0 shows a toast and returns.
		String accoutJson = FileUtil.readFileByLines(MainFragment.CACHE_ACCOUNT);
		if(!TextUtils.isEmpty(accoutJson)){
			UserInfoBean info = UserBusiness.parseBean(accoutJson);
			if(info != null){
				if(info.AccountBalance < price){
					ToastUtil.showToast(getActivity(), R.string.alipay_money_more, Toast.LENGTH_LONG);
					return;
				}
			}
		}
		
		RequestParams params = new RequestParams();
		params.put("Id", id);
		params.put("Account", account);
		
		// Only the option id and the account are sent; the price is used only for the local check.
		String handlerId = HttpUtil.getInstance(getActivity()).post("http://api.app-host.example/alipayWithdraw", params, new RequestListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				AlipayFragment.this.closeProgressDialog();
				//重新获取数据
				BaseBusiness.getAccount(getActivity());
				// Clearing the field means a repeat withdrawal needs the account entered again.
				mEtAccount.setText("");
				ToastUtil.showToast(getActivity(), BaseBusiness.getReponseMsg(getActivity(), response), Toast.LENGTH_LONG);
			}

			@Override
			public void onFailure(int exceptionCode, String msg) {
				AlipayFragment.this.closeProgressDialog();
				ToastUtil.showToast(getActivity(), BaseBusiness.getReponseMsg(getActivity(), msg), Toast.LENGTH_LONG);
			}
		});
		showProgressDialog(handlerId, true);
	}

}
