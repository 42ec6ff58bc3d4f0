/*
 * Builds the more screen, which routes each tile to a screen or an action. Most tiles open an
 * activity through one shared intent, while invite, update check and logout run their own flows.
 * Inviting shares the app and claims the share reward under the same cached newer-task rule as the
 * home screen. The update check posts the installed version, shows a progress dialog tied to the
 * request handle, and on an answer builds one of three dialogs in showUpdate; its buttons call
 * into MainActivity.
 */
package com.obrarel.main;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.R;
import com.obrarel.appshare.ShareResultCallback;
import com.obrarel.base.BaseActivity;
import com.obrarel.base.BaseFragment;
import com.obrarel.bean.BaseResponse;
import com.obrarel.bean.UpdateBean;
import com.obrarel.business.AdBusiness;
import com.obrarel.business.BaseBusiness;
import com.obrarel.dialog.DialogBean;
import com.obrarel.dialog.ScreenDialog;
import com.obrarel.more.AboutActivity;
import com.obrarel.more.ExchangeRecordActivity;
import com.obrarel.more.FeedBackActivity;
import com.obrarel.more.IncomeActivity;
import com.obrarel.more.MyAccountActivity;
import com.obrarel.more.SettingActivity;
import com.obrarel.task.NewerTaskActivity;
import com.obrarel.task.NewerTaskBean;
import com.obrarel.util.FileUtil;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MoreFragment extends BaseFragment {
	
	/*
	 * （非 Javadoc）
	 * @see com.obrarel.base.BaseFragment#getContainerView()
	 */
	@Override
	public View getContainerView() {
		View view = View.inflate(getActivity(), R.layout.fragment_more, null);
		ViewUtils.inject(this, view);
		return view;
	}

	/*
	 * （非 Javadoc）
	 * @see com.obrarel.base.BaseFragment#initData()
	 */
	@Override
	public void initData() {
	}

	/**
	 * @Title onClick
	 */
	@OnClick({R.id.layout_my_account, R.id.layout_income_record, R.id.layout_exchange_record, R.id.layout_app_setting, R.id.layout_invite_friend, 
		R.id.layout_feed_back, R.id.layout_check_update, R.id.layout_app_about, R.id.layout_normal_question, R.id.login_out})
	public void onClick(View v) {
		// Clicks that arrive after the fragment has left its activity are dropped, since every
		// branch needs one.
		if (getActivity() == null) return;
		Intent intent = null;
		switch (v.getId()) {
			case R.id.layout_my_account:
				intent = new Intent(getActivity(), MyAccountActivity.class);
				break;
			case R.id.layout_income_record:
				intent = new Intent(getActivity(), IncomeActivity.class);
				break;
			case R.id.layout_exchange_record:
				intent = new Intent(getActivity(), ExchangeRecordActivity.class);
				break;
			case R.id.layout_app_setting:
				intent = new Intent(getActivity(), SettingActivity.class);
				break;
			case R.id.layout_invite_friend:
				BaseBusiness.share(getActivity(), new ShareResultCallback(getActivity()){
					@Override
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						super.onComplete(platform, action, res);
						// Same rule as the home screen: the reward is claimed only when the cached
						// share task exists with Status false, because flag stays true when the
						// cache or the entry is missing.
						String str = FileUtil.readFileByLines(NewerTaskActivity.NEWER_TASK_CACHE);
						if (!TextUtils.isEmpty(str)) {
							BaseResponse<List<NewerTaskBean>> beans = new Gson().fromJson(str, new TypeToken<BaseResponse<List<NewerTaskBean>>>(){}.getType());
							if (beans != null && beans.Value != null && beans.Value.size() != 0) {
								boolean flag = true;
								for (int i = 0; i < beans.Value.size(); i++) {
									NewerTaskBean bean = beans.Value.get(i);
									if (bean.AdId == NewerTaskActivity.TASK_SHARE) {
										flag = bean.Status;
										break;
									}
								}
								if (!flag) {
									AdBusiness.getNewerMoney(MoreFragment.this.getActivity(), NewerTaskActivity.TASK_SHARE);
								}
							}
						}
					}
				});
				break;
			case R.id.layout_feed_back:
				intent = new Intent(getActivity(), FeedBackActivity.class);
				break;
			case R.id.layout_normal_question:
				intent = new Intent(getActivity(), WebViewActivity.class);
				// Common questions open a fixed page in the in-app WebViewActivity.
				intent.putExtra(WebViewActivity.URL_KEY, "http://www.app-host.example/clientquestions.html");
				break;
			case R.id.layout_check_update:
				checkUpdate();
				break;
			case R.id.layout_app_about:
				intent = new Intent(getActivity(), AboutActivity.class);
				break;
			case R.id.login_out:
				showLoginout();
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	/**
	 * @Title showLoginout
	 * @Description 退出登录确认框
	 */
	private void showLoginout() {
		final DialogBean bean = new DialogBean();
		final ScreenDialog dialog = new ScreenDialog(getActivity(), bean);
		// The left button says no and only closes the dialog; the right button says yes and
		// carries the logout.
		bean.ContentRes = R.string.is_login_out;
		bean.TitleRes = R.string.login_out_txt;
		bean.LeftRes = R.string.no;
		bean.RightRes = R.string.yes;
		bean.LeftListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();				
			}
		};
		bean.RightListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				if (getActivity() != null) {
					// Only the stored password is cleared, so other saved values such as UserPhone
					// remain. The host is finished after LoginActivity starts, so Back does not
					// return to it.
					SharedPreferencesUtil.getInstance(getActivity()).putString("UserPwd", "");
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
			}
		};
		dialog.show();
	}

	/**
	 * @Title checkUpdate 检查更新
	 */
	private void checkUpdate() {
		if (getActivity() == null) return;
		// Installed version code and name are posted; the answer is handed to showUpdate.
		int versionCode = PhoneUtil.getVersionCode(getActivity());
		String versionName = PhoneUtil.getVersionName(getActivity());
		RequestParams params = new RequestParams();
		params.put("VersionCode", versionCode);
		params.put("VersionName", versionName);
		// post returns a handle for the request, which is passed to showProgressDialog once the
		// request is queued; both callbacks close that dialog first.
		String handerId = HttpUtil.getInstance(getActivity()).post("https://api.app-host.example/checkUpdate", params,
				new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						closeProgressDialog();
						// showUpdate casts the host to MainActivity, so no dialog is built when
						// the fragment is detached or hosted elsewhere.
						if (getActivity() != null && getActivity() instanceof MainActivity) {
							showUpdate(response);
						}
					}

					@Override
					public void onFailure(int statusCode, String error) {
						closeProgressDialog();
						// A failed check shows a long toast instead of a dialog.
						ToastUtil.showToast(getActivity(), R.string.get_data_error, Toast.LENGTH_LONG);
					}
				});
		showProgressDialog(handerId, true);
	}
	
	/**
	 * 跟新检测
	 * show update
	 * @param response
	 */
	protected void showUpdate(JSONObject response) {
		// Builds one of three dialogs: a forced update, an optional update, or no update with the
		// server's message and a single confirm button.
		final UpdateBean bean = BaseBusiness.parseUpdate(response);
		final DialogBean dialogBean = new DialogBean();
		final ScreenDialog dialog = new ScreenDialog(getActivity(), dialogBean);
		dialogBean.TitleRes = R.string.app_update;
		if (bean.HasUpdate) {
			if (bean.IsForceUpdate) {
				// A forced update cannot be dismissed by touching outside. Its left button exits
				// the app through BaseActivity.clearExit and then finishes MainActivity, and its
				// right button starts the download before closing.
				dialogBean.TouchOutsideDismiss = false;
				dialogBean.LeftRes = R.string.exit_app;
				dialogBean.RightRes = R.string.update_now;
				dialogBean.Content = bean.Description;
				dialogBean.LeftListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						BaseActivity.clearExit();
						((MainActivity) getActivity()).finish();
					}
				};
				dialogBean.RightListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).startDownload(bean.DownloadUrl);
						dialog.dismiss();
					}
				};
			} else {
				// For an optional update the left button only closes the dialog, and the right
				// button downloads just as in the forced case.
				dialogBean.LeftRes = R.string.update_after;
				dialogBean.RightRes = R.string.update_now;
				dialogBean.Content = bean.Description;
				dialogBean.LeftListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
				dialogBean.RightListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).startDownload(bean.DownloadUrl);
						dialog.dismiss();
					}
				};
			}
		} else {
			// With no update the message comes from the response, and only the right button is
			// set.
			dialogBean.Content = BaseBusiness.getReponseMsg(getActivity(), response);
			dialogBean.RightRes = R.string.sure;
			dialogBean.RightListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			};
		}
		dialog.show();
	}


}
