/*
 * Shows a web page passed in by URL and title extras inside an embedded WebView, with a thin
 * progress bar, location prompts and file upload support. init adds a cache-busting parameter,
 * configures the view through setWebView, then loads the page. A page's file request stores its
 * callback in mCallBack, selectFile builds a chooser that mixes camera/video capture apps with a
 * content picker, and onActivityResult returns the picked or captured file before clearing the
 * callback. tempPath is shared: selectFile sets it first, getChooserUri derives the capture output
 * files from it, and onActivityResult looks for those files when the picker returns no data.
 */
package com.obrarel.main;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.business.BaseBusiness;
import com.obrarel.contract.SystemValue;
import com.obrarel.dialog.DialogBean;
import com.obrarel.dialog.ScreenDialog;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 常用WEBView.
 */
public class WebViewActivity extends BaseActivity {

	/**
	 * Intent extra keys for the page address and the initial title; the page's own title replaces
	 * the latter once received.
	 */
	public static String URL_KEY = "urlKey";
	public static String TITLE_KEY = "titleKey";
	@ViewInject(R.id.webview_content)
	private WebView mWeb;
	private ProgressBar mProgressBar;
	private String mUrl;
	private final int FILE_SELECT_CODE = 502;
	private String tempPath;
	/**
	 * Upload callback of the page waiting for a file; non-null means a chooser is open and further
	 * requests are ignored.
	 */
	private ValueCallback<Uri> mCallBack;

	@Override
	public void addViewIntoContent() {
		View view = View.inflate(this, R.layout.activity_webview, null);
		mBaseContent.addView(view);
		ViewUtils.inject(this);
		setLeftVisibility(View.VISIBLE);
		init();
	}

	private void init(){
		Intent intent = getIntent();
		if(intent != null)
		{
			String title = intent.getStringExtra(TITLE_KEY);
			mUrl = intent.getStringExtra(URL_KEY);
			setTitle(title);
			if(!TextUtils.isEmpty(mUrl))
			{
				// Settings and clients are applied before loadUrl so the first load already has
				// JavaScript, progress and the link handling.
				mUrl = addTimeStamp(mUrl);//不读缓存
				setWebView();//设置WEBView
				mWeb.loadUrl(mUrl);
			}

		}
	}
	/**
	 * Appends the current time as parameter p, using & when a query already exists: "a.html"
	 * becomes "a.html?p=123", "a.html?x=1" becomes "a.html?x=1&p=123".
	 */
	private String addTimeStamp(String url){
		if(url.contains("?"))
		{
			url += "&p=" + System.currentTimeMillis();
		}else {
			url += "?p=" + System.currentTimeMillis();
		}
		return BaseBusiness.urlCheck(url);
	}
	private void setWebView(){
		WebSettings settings = mWeb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true); //新方法使JS可以打开新窗口
		settings.setGeolocationEnabled(true);//能够将地理位置与请求的WEBVIEW中的网站联系在一起
		settings.setAllowFileAccess(true); //能够允许访问文件
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);//配置WebView的缩放属性
		settings.setUseWideViewPort(true);
		// The horizontal bar is a 6-pixel-high child of the WebView itself and is hidden once
		// progress reaches 100.
		mProgressBar = new ProgressBar(this, null, 
				android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
						, 6));
		mWeb.addView(mProgressBar);
		mWeb.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				if(newProgress == 100)
				{
					mProgressBar.setVisibility(View.GONE);
				}else{
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				//位置信息: 先问用户, 不保留授权
				final DialogBean bean = new DialogBean();
				final ScreenDialog dialog = new ScreenDialog(WebViewActivity.this, bean);
				bean.Content = getString(R.string.location_ask, origin);
				bean.TouchOutsideDismiss = false;
				bean.LeftRes = R.string.no;
				bean.LeftListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The third argument false means the choice is not kept, so the site is
						// asked again next time.
						callback.invoke(origin, false, false);
						dialog.dismiss();
					}
				};
				bean.RightRes = R.string.yes;
				bean.RightListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.invoke(origin, true, false);
						dialog.dismiss();
					}
				};
				dialog.show();
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
			// 网页请求上传文件时调用
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
				if (mCallBack == null) {
					mCallBack = uploadFile;
					selectFile(acceptType);
				}
			}
			public void openFileChooser(ValueCallback<Uri> uploadFile) {
				// An empty accept type makes getChooserIntent offer both camera and video capture
				// along with any file type.
				openFileChooser(uploadFile, "");
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if(!TextUtils.isEmpty(title))
				{
					setTitle(title);
				}
			}
			public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {  
				openFileChooser(uploadFile, acceptType);  
			}  
		});

		mWeb.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// These schemes go to an outside app; if none can handle one, the click is dropped
				// quietly.
				if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// 没有能打开该链接的应用
					}
				} else {
					if(url.endsWith(".apk"))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}else{
						mWeb.loadUrl(url);
					}

				}
				// Always true, since every link is either handed to another app or loaded here by
				// hand.
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				ToastUtil.showToast(getApplicationContext(), description, Toast.LENGTH_LONG);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == FILE_SELECT_CODE)
		{
			if (mCallBack == null) return;
			// Cancelled or data-less results start as null; only an OK result with no data goes on
			// to look for a capture file.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			if (result == null && resultCode == RESULT_OK) {
				// 没有返回数据时使用拍照/录像生成的文件
				File cameraFile = new File(tempPath + ".jpg");
				if (!cameraFile.exists()) {
					cameraFile = new File(tempPath + ".mp4");
				}
				if (cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					// The scan broadcast makes the new capture visible to media apps.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				}
			}
			if(resultCode != RESULT_OK)
			{
				mCallBack.onReceiveValue(null);
			}else{
				mCallBack.onReceiveValue(result);//调用js方法，回传值
			}
			// Cleared after every reply so the page can open a new chooser next time.
			mCallBack = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void selectFile(String acceptType) {
		// Set before building the chooser because getChooserUri reads it; it has no extension so
		// image and video captures get distinct files.
		tempPath = SystemValue.DATA_CACHE_PATH + System.currentTimeMillis();
		startActivityForResult(getChooserIntent(acceptType), FILE_SELECT_CODE);
	}

	@SuppressWarnings("deprecation")
	private Intent getChooserIntent(String type) {
		List<Intent> intentList = new ArrayList<Intent>();
		if (type == null || type.equals("")) {
			intentList.addAll(getImageIntents("image/*"));
			intentList.addAll(getVideoIntents("video/*"));
			type = "*/*";
		} else {
			if (type.startsWith("image/")) {
				intentList.addAll(getImageIntents(type));
			} else if (type.startsWith("video/")) {
				intentList.addAll(getVideoIntents(type));
			}
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);  
		intent.setType(type);

		Intent chooser = Intent.createChooser(intent, "");
		// Capture intents go in as extra initial choices beside the GET_CONTENT picker.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
		return chooser;
	}

	private List<Intent> getImageIntents(String type) {
		List<Intent> intentList = new ArrayList<Intent>();

		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(it , 0);

		for ( ResolveInfo resInfo : resolveInfos) {
			String packageName = resInfo.activityInfo.packageName;
			String className = resInfo.activityInfo.name;

			// One copy per resolved capture activity, each pinned to its component so the chooser
			// lists it separately, all writing to the same output file.
			Intent intent = new Intent(it);
			intent.setComponent(new ComponentName(packageName, className));
			intent.setPackage(packageName);
			Uri uri = getChooserUri(type);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intentList.add(intent);
		}
		return intentList;
	}
	private List<Intent> getVideoIntents(String type) {
		List<Intent> intentList = new ArrayList<Intent>();

		Intent it = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(it , 0);

		for ( ResolveInfo resInfo : resolveInfos) {
			String packageName = resInfo.activityInfo.packageName;
			String className = resInfo.activityInfo.name;

			Intent intent = new Intent(it);
			intent.setComponent(new ComponentName(packageName, className));
			intent.setPackage(packageName);
			Uri uri = getChooserUri(type);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			intentList.add(intent);
		}
		return intentList;
	}
	private Uri getChooserUri(String type){
		// The parent folder of tempPath is created first so a capture app can write there.
		File fileDir = new File(tempPath).getParentFile();
		if(!fileDir.exists())
		{
			fileDir.mkdirs();
		}
		// tempPath 不带后缀, 各拍照/录像应用都写到 tempPath 加类型后缀
		String path = tempPath;
		if(type.startsWith("image/")){
			path += (".jpg");
		}else if(type.startsWith("video/")){
			path += (".mp4");
		}
		return Uri.fromFile(new File(path));
	}
	@OnClick(R.id.left_view)
	private void onClick(View v){
		switch (v.getId()) {
			case R.id.left_view:
				goBack();
				break;

		default:
			break;
		}
	}

	/**
	 * Returns true when it stepped back in page history, false after closing the activity.
	 */
	private boolean goBack(){
		boolean canGoBack = true;
		if(mWeb.canGoBack())
		{
			mWeb.goBack();
		}else{
			finish();
			canGoBack= false;
		}
		return canGoBack;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while the page has history; at the first page goBack has already called
		// finish and the key then reaches the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && goBack())
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
