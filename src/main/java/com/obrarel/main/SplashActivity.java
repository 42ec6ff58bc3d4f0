/*
 * Shows either a four-page first-run guide or a timed splash that auto-logs in with saved
 * credentials, then hands off to the main or login screen. addViewIntoContent prepares cache
 * folders and an asset copy, then check reads preferences to pick the path. On the splash path the
 * countdown (mTime, driven by postTime and mHandler) and the login reply both race toward the main
 * screen; hasLogin and mTime together make sure only whichever finishes last starts it. The guide
 * path uses the pager adapter, page listener and checkPosition to keep the radio-button indicator
 * in step with the pages.
 */
package com.obrarel.main;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.contract.SystemValue;
import com.obrarel.util.Md5Util;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.ToastUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 
 * 闪屏页面&引导页
 */
public class SplashActivity extends BaseActivity {

	@ViewInject(R.id.splash_image)//闪屏页
	private ImageView mImage;
	@ViewInject(R.id.guid)
	private ViewPager mPager;
	@ViewInject(R.id.guid_point)
	private RadioGroup mPoints;
	/**
	 * Page count of the guide; the last index (3) is the page with the enter button, and all other
	 * indexes show a plain image.
	 */
	private final int MAX_GUID = 4;
	private boolean isFirstEnter = true;
	private boolean hasLogin = false;
	/**
	 * Seconds left on the splash countdown; read by both the handler and the login reply to decide
	 * who starts the main screen.
	 */
	private int mTime = 4;
	private SharedPreferencesUtil mSharedUtil;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Each message from postTime lowers mTime and schedules the next one, so with mTime 4
			// ticks land at 1s..4s (4 to 0) and a fifth at about 5s reaches the else branch.
			if(mTime > 0)
			{
				mTime--;
				postTime();//隔1s执行一次
			}else {
				// If login has not answered yet when the fifth tick arrives, the chain simply
				// stops here; onSuccess then sends the final message itself.
				if(hasLogin && !isFinishing())//登录成功(登录回复和倒计时各有一路消息, 只进入一次)
				{
					startActivity(new Intent(SplashActivity.this, MainActivity.class));
					finish();
				}
			}
		}
	};

	@Override
	public void addViewIntoContent() {
		setContentView(R.layout.activity_splash);
		ViewUtils.inject(this);
		preparePath();//资源文件准备
		check();//检测进入方式(引导页/闪屏)
	}
	private void check(){
		mSharedUtil = SharedPreferencesUtil.getInstance(this);
		String phone = mSharedUtil.getString("UserPhone", "");
		String pwd = mSharedUtil.getString("UserPwd", "");
		// The flag defaults to true, so a fresh install or cleared data takes the guide path.
		isFirstEnter = mSharedUtil.getBoolean("firstEnter", true);

		if(isFirstEnter)	//判断首次进入
		{
			addShortCut();//添加快捷方式
			// Cleared at once, before the guide is finished, so the next launch shows the splash
			// even if the user left mid-guide.
			mSharedUtil.putBoolean("firstEnter", false);
			mImage.setVisibility(View.GONE);
			mPager.setVisibility(View.VISIBLE);
			mPoints.setVisibility(View.VISIBLE);
			setGuid();//引导页
		}else{
			if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd))//已经登录过
			{
				postTime();
				login(phone,pwd);// 去登陆
			}else{//未登录
				// Without saved credentials there is no login to wait for, so the same mTime
				// seconds (4000 ms) pass before the login screen opens.
				new Handler().postDelayed(new Runnable() {		
					@Override
					public void run() {
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
						finish();
					}
				}, (mTime) * 1000);//开始计时
			}
		}
	}
	/**
	* @Title: addShortCut 
	* @Description: 添加快捷方式
	 */
	private void addShortCut(){
		// The preference flag keeps the launcher broadcast to one send per install, in addition to
		// the duplicate extra below.
		boolean mHasCreated = mSharedUtil.getBoolean("hasCreateShortCut", false);
		if(!mHasCreated){
		Intent shortcut = new Intent(
		  "com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcut.putExtra("duplicate", false); // 不允许重复创建

		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// getLocalClassName drops the package prefix, so prefixing the package name rebuilds this
		// activity's full class name as the shortcut target.
		shortcutIntent.setComponent(new ComponentName(getPackageName(), 
		  getPackageName() + "." + getLocalClassName()));

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		// 快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
		  SplashActivity.this, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcut);
		mSharedUtil.putBoolean("hasCreateShortCut", true);
		}
		}
	/**
	 * @Title: preparePath 
	 * @Description: 资源文件准备
	 */
	@SuppressWarnings("all")
	public void preparePath()
	{
		File appDir = new File(SystemValue.APP_CACHE_PATH);
		if(!appDir.exists())
		{
			appDir.mkdirs();
		}

		File dataDir = new File(SystemValue.DATA_CACHE_PATH);
		if(!dataDir.exists())
		{
			dataDir.mkdirs();
		}

		File downloadDir = new File(SystemValue.DOWNLOAD_CACHE);
		if(!downloadDir.exists())
		{
			downloadDir.mkdirs();
		}
		File crashDir = new File(SystemValue.CRASH_CACHE_PATH);
		if(!crashDir.exists())
		{
			crashDir.mkdirs();
		}
		File imageDir = new File(SystemValue.IMAGE_CACHE);
		if(!imageDir.exists())
		{
			imageDir.mkdirs();
		}
		// The icon copy runs only when the file is absent; createNewFile comes first and
		// FileOutputStream then writes the asset bytes into it.
		File tempicon = new File(SystemValue.APP_CACHE_PATH + "/" + "icon.png");
		if(!tempicon.exists())
		{
			try {
				tempicon.createNewFile();
				copyAssetsToSD(tempicon.getAbsolutePath(), "share.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Copies an asset into a file in 1 KB chunks until read returns -1 at end of stream.
	 */
	private void copyAssetsToSD(String strOutFileName, String assetsName) throws IOException {  
		OutputStream myOutput = new FileOutputStream(strOutFileName);   
		InputStream myInput = getAssets().open(assetsName);   
		byte[] buffer = new byte[1024];      
		int length = myInput.read(buffer);
		while(length > 0){
			myOutput.write(buffer, 0, length);      
			length = myInput.read(buffer);
		}       

		myOutput.flush();  
		myInput.close();  
		myOutput.close();          
	}

	/**
	 * @Title: postTime 
	 * @Description: 延迟1s
	 */
	private  synchronized void postTime(){
		// Each call queues exactly one message one second later; the handler decides whether to
		// queue another.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		}, 1000);
	}

	// 自动登录
	private void login(String UserName,String UserPwd){
		RequestParams params = new RequestParams();
		params.put("UserName", UserName);
		// The password is hashed with Md5Util before it goes into the request.
		params.put("UserPwd", Md5Util.md5(UserPwd));
		//去请求服务器
		HttpUtil.getInstance(this).post("https://api.appserver.example/login", params, new RequestListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				hasLogin=true;//登录状态成功
				// When the countdown is still running (mTime above 0) hasLogin alone is enough and
				// the last tick enters; only a countdown that already stopped needs this extra
				// message.
				if(mTime <= 0)//倒计时还在走时由它结束时进入, 不另起一路
				{
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(int exceptionCode, String msg) {
				// A failed auto-login goes straight to the login screen; later countdown ticks
				// then find hasLogin false and do nothing.
				ToastUtil.showToast(SplashActivity.this, R.string.auto_login_failed, Toast.LENGTH_LONG);
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			}
		});

	}


	private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			checkPosition(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};

	private PagerAdapter mPagerAdapter = new PagerAdapter() {
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = null;
			if(position == (MAX_GUID - 1))
			{//最后一页
				// The last page is an inflated layout whose enter button leaves the guide for the
				// login screen.
				view = View.inflate(SplashActivity.this, R.layout.layout_guid, null);
				view.findViewById(R.id.enter_app).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
						finish();
					}
				});
				container.addView(view);
			}else{
				ImageView image = new ImageView(SplashActivity.this);
				view = image;
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				image.setLayoutParams(params);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				switch (position) {
				case 0:
					image.setImageResource(R.drawable.guid1);
					break;
				case 1:
					image.setImageResource(R.drawable.guid2);
					break;
				case 2:
					image.setImageResource(R.drawable.guid3);
					break;

				default:
					break;
				}
				container.addView(view);
			}
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public int getCount() {
			return MAX_GUID;
		}
	};

	private void setGuid(){
		// The listener is attached only after the adapter, so the first page never reports a
		// selection and its indicator must be set by hand here.
		checkPosition(0);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(mPageListener);
	}

	private void checkPosition(int position){
		// Pages 0 to 2 select their matching radio button; the final page hides the indicator row.
		if(position < MAX_GUID && position != (MAX_GUID - 1))
		{
			View child = mPoints.getChildAt(position);
			if(child != null && child instanceof RadioButton)
			{
				((RadioButton)child).performClick();
			}
			mPoints.setVisibility(View.VISIBLE);
		}else{
			mPoints.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed only on the splash path; during the first-run guide it behaves
		// normally.
		if (!isFirstEnter) {
			if( keyCode == KeyEvent.KEYCODE_BACK) {
				return true;//禁止在闪屏界面使用返回按钮
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
