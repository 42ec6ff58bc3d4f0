/*
 * Tab host with four fragment tabs. init builds the tabs, calls the screen-service and
 * newer-status helpers, and checks for an app update. The update check posts the current version.
 * When the reply reports an update, a dialog offers a download, and the forced variant replaces
 * "later" with exiting the app. A downloaded package is passed to the system installer only if its
 * package name and signatures match the installed app. Back and other keys first close a
 * cancelable progress in the current tab, and Back otherwise asks before exiting.
 */
package com.obrarel.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseTabActivity;
import com.obrarel.bean.UpdateBean;
import com.obrarel.business.AdBusiness;
import com.obrarel.business.BaseBusiness;
import com.obrarel.dialog.DialogBean;
import com.obrarel.dialog.ScreenDialog;
import com.obrarel.download.DownloadBean;
import com.obrarel.download.DownloadService;
import com.obrarel.download.DownloadTask;
import com.obrarel.download.DownloadTask.DownloadStatus;
import com.obrarel.util.PhoneUtil;
import com.obrarel.util.ResourcesUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseTabActivity {

	@Override
	public void init() {
		initView();
		BaseBusiness.screenServiceControl(this);
		checkUpdate();
		AdBusiness.getNewerStatus(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is reapplied on resume so the header matches the tab that is showing.
		onPageChanged(getCurrentPosition());
	}

	private void initView() {
		ViewUtils.inject(this);
		setImageTitle(R.drawable.main_title);
		setType(TYPE_BUTTOM);
		try {
			// The order of the fragment classes must match the title and icon arrays. The index is
			// the tab position that onPageChanged switches on (0 to 3).
			List<Class<? extends Fragment>> classList = new ArrayList<Class<? extends Fragment>>();
			classList.add(MainFragment.class);
			classList.add(ExchangeFragment.class);
			classList.add(AlipayFragment.class);
			classList.add(MoreFragment.class);
			addViews(new String[] { ResourcesUtil.getString(R.string.main_txt),
					ResourcesUtil.getString(R.string.exchange_txt),
					ResourcesUtil.getString(R.string.money_txt),
					ResourcesUtil.getString(R.string.more_txt) }, null,
					new int[] { R.drawable.main_selector,
							R.drawable.shop_selector,
							R.drawable.alipay_selector,
							R.drawable.more_selector }, classList);
		} catch (Exception e) {
			// If addViews throws, the error is only printed and setup goes on to setTabBgAlpha.
			e.printStackTrace();
		}
		// 242 on the 0 to 255 alpha scale leaves the tab bar nearly opaque.
		setTabBgAlpha(242);
	}

	@Override
	public void onPageChanged(int position) {
		// Tab 0 shows an image title and the others show text. Any other position leaves the title
		// unchanged.
		switch (position) {
		case 0:
			setImageTitle(R.drawable.main_title);
			break;
		case 1:
			setTitle(R.string.exchange_txt);
			break;
		case 2:
			setTitle(R.string.money_txt);
			break;
		case 3:
			setTitle(R.string.more_txt);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true means the key is consumed here.
		boolean result = true;
		// A cancelable progress in the current tab takes any key press first
		if (getCurrentFragment() != null
				&& getCurrentFragment().getProgressCancelable()) {
			// This consumes every key, Back included, until the progress is gone.
			getCurrentFragment().closeProgress();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back never reaches super, so the activity is left only through the exit dialog.
			showExitDialog();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showExitDialog() {
		// The bean is filled after the dialog is constructed but before show.
		final DialogBean bean = new DialogBean();
		final ScreenDialog dialog = new ScreenDialog(this, bean);
		bean.TitleRes = R.string.exit_app;
		bean.ContentRes = R.string.exit_app_sure;
		bean.LeftRes = R.string.cancel;
		bean.RightRes = R.string.sure;
		bean.LeftListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		bean.RightListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// clearExit runs before finish on confirmed exit.
				clearExit();
				finish();

			}
		};
		dialog.show();
	}

	private void checkUpdate() {
		// The installed version code and name are sent so the server can decide whether to offer
		// an update.
		final int versionCode = PhoneUtil.getVersionCode(this);
		final String versionName = PhoneUtil.getVersionName(this);
		RequestParams params = new RequestParams();
		params.put("VersionCode", versionCode);
		params.put("VersionName", versionName);
		HttpUtil.getInstance(this).post("https://api.sample-server.example/checkUpdate", params,
				new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						showUpdate(response);
					}

					@Override
					public void onFailure(int exceptionCode, String msg) {

					}
				});
	}

	protected void showUpdate(JSONObject response) {
		final UpdateBean bean = BaseBusiness.parseUpdate(response);
		// No dialog is shown unless the parsed reply says HasUpdate.
		if (bean.HasUpdate) {
			final DialogBean dialogBean = new DialogBean();
			final ScreenDialog dialog = new ScreenDialog(this, dialogBean);
			dialogBean.TitleRes = R.string.app_update;
			if (bean.IsForceUpdate) {
				// In the forced case, touching outside does not dismiss, and the left button exits
				// the app instead of postponing.
				dialogBean.TouchOutsideDismiss = false;
				dialogBean.LeftRes = R.string.exit_app;
				dialogBean.RightRes = R.string.update_now;
				dialogBean.Content = bean.Description;
				dialogBean.LeftListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearExit();
						finish();
					}
				};
				dialogBean.RightListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload(bean.DownloadUrl);
						dialog.dismiss();
					}
				};
			} else {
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
						startDownload(bean.DownloadUrl);
						dialog.dismiss();
					}
				};
			}
			dialog.show();
		}
	}

	protected void startDownload(String url) {
		DownloadBean bean = new DownloadBean();
		bean.DownloadUrl = url;
		// The app name labels the download.
		bean.Name = getString(R.string.app_name);
		bean.StatusListener = new DownloadStatus() {

			@Override
			public void onSuccess(String filePath) {
				// A file that fails the package check is silently ignored and nothing is
				// installed.
				if (!isSignedLikeThisApp(filePath)) {
					return;
				}
				// Hand the downloaded package to the system installer
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A file Uri with the package-archive MIME type makes the system installer handle
				// the download.
				intent.setDataAndType(Uri.fromFile(new File(filePath)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}

			@Override
			public void onStart() {
				ToastUtil.showToast(MainActivity.this, R.string.download_start,
						Toast.LENGTH_LONG);
			}

			@Override
			public void onProgress(long total, long current) {

			}

			@Override
			public void onFailed(String msg) {

			}
		};
		// The task is queued through DownloadService, and progress is reported back through
		// StatusListener.
		DownloadService.addDownloadTask(this, new DownloadTask(bean));
	}

	private boolean isSignedLikeThisApp(String filePath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filePath,
					PackageManager.GET_SIGNATURES);
			// getPackageArchiveInfo yields null for an unreadable archive. A package with another
			// name is rejected too.
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Both signature arrays must be present and equal element by element, in the same
			// order.
			return archive.signatures != null && installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package info cannot be found, the archive is treated as unverified.
			return false;
		}
	}
}
