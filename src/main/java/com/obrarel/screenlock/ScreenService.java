/*
 * Keeps a background service that, while a user is stored in preferences, fetches screen ads at
 * most once an hour, caches their images, and starts LockActivity with an ad when a screen event
 * arrives while the screen is off and no call is active. onCreate reads the stored credentials and
 * either stops the service or scopes the fetch-time key to the user. onStart then registers the
 * screen, time, call-state and reward receivers once and disables the system keyguard. The
 * time-tick receiver sends a start command every minute, and onDestroy starts the service again
 * unless the lock preference is off. The call listener and the screen receiver share the
 * needLocked flag.
 */
package com.obrarel.screenlock;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.obrarel.base.ScreenApplication;
import com.obrarel.bean.AdBean;
import com.obrarel.business.AdBusiness;
import com.obrarel.contract.SystemValue;
import com.obrarel.util.LogUtil;
import com.obrarel.util.Md5Util;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.bitmap.FailReason;
import com.obrarel.util.bitmap.ImageLoader;
import com.obrarel.util.bitmap.ImageLoadingListener;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class ScreenService extends Service {
    private final String TAG = ScreenService.class.getSimpleName();
    /**
     * Extra key under which an AdBean goes to LockActivity and comes back in the unlock broadcast.
     */
    public static final String SCREEN_BEAN = "screenBean";
    /**
     * Action of the reward broadcast that mLockReceiver handles.
     */
    public static final String ACTION_MONEY_LOCK = "com.money.action.unlock";
    // 只接收持有本应用签名权限者(本应用)发来的解锁领奖广播
    public static final String PERMISSION_MONEY_LOCK = "com.obrarel.permission.MONEY_LOCK";
    private String userName;
    private String userPwd;
    private Handler mHandler;
    /**
     * Starts false, so no lock screen appears until the call listener first reports the idle
     * state; mPhoneListener writes it and mScreenReceiver reads it.
     */
    private boolean needLocked = false;
    /**
     * Set on the first start that has credentials, so later start commands skip the registration
     * in onStart.
     */
    private boolean mRegistered = false;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    /**
     * Preference key for the time of the last ad fetch; checkUser prefixes it with the user name
     * once, e.g. user "u1" gives "u1lastGetTime", so each account keeps its own one-hour window.
     */
    public String LAST_GET_TIME = "lastGetTime";

    /**
     * Posted by mTimeReceiver; a start command to the running service only reaches onStart again,
     * which refreshes ads and returns early because mRegistered is set.
     */
    private Runnable serviceThread = new Runnable() {

        @Override
        public void run() {
            LogUtil.w(TAG, "start service again");
            startService(new Intent(ScreenService.this, ScreenService.class));
        }
    };

    /**
     * Runs on both screen-on and screen-off; ads are refreshed first, then the lock screen starts
     * only outside a call, with the lock preference on (default true) and the screen already off.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkAd();
            if (needLocked) {
                boolean status = SharedPreferencesUtil.getInstance(context)
                        .getBoolean("ScreenLockStatus", true);
                PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
                if (status && !pm.isScreenOn()) {
                    // An available screen ad wins, getReadAd is the fallback; without a bean that
                    // has a picture URL, LockActivity starts with no extra.
                    AdBean bean = AdBusiness.getAvaibleScreenAd(context);
                    if (bean == null) {
                        bean = AdBusiness.getReadAd(context);
                    }
                    Intent service = new Intent(context, LockActivity.class);
                    if (bean != null && !TextUtils.isEmpty(bean.PictureUrl)) {
                        service.putExtra(SCREEN_BEAN, bean);
                    }
                    // NEW_TASK is needed because the activity is started from a receiver context,
                    // not an activity.
                    service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(service);
                }
            }
        }
    };

    private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // TIME_TICK arrives once a minute and TIME_CHANGED when the clock is set; both post
            // serviceThread 500 ms later on mHandler.
            mHandler.postDelayed(serviceThread, 500);

        }
    };

    private BroadcastReceiver mLockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only senders holding PERMISSION_MONEY_LOCK reach this receiver; a broadcast without
            // the SCREEN_BEAN extra claims nothing.
            AdBean temp = (AdBean) intent.getSerializableExtra(ScreenService.SCREEN_BEAN);
            if (temp != null) {
                AdBusiness.getMoney(context, 101, temp.Id);
            }
        }
    };

    private PhoneStateListener mPhoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both clear needLocked, so no lock screen covers a call; idle
            // sets it again.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    needLocked = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    needLocked = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    needLocked = false;
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.w(TAG, "oncreate");
        // Created in onCreate on the main thread; every delayed task in this service runs on it.
        mHandler = new Handler();
        getUserInfo();
        // With no stored credentials the service stops itself right after creation.
        checkUser();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand");
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LogUtil.i(TAG, "start");
        super.onStart(intent, startId);
        // Credentials are read again on every start; if either is empty, nothing is fetched or
        // registered.
        getUserInfo();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
            return;
        }

        // Runs on every start, including the per-minute ones, but isNeedGet limits the network
        // fetch to once an hour.
        checkAd();
        if (mRegistered) {// 服务每分钟被再次启动, 广播和监听只注册一次
            return;
        }
        mRegistered = true;

        // 注册关于屏幕变化的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);

        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        registerReceiver(mTimeReceiver, timeFilter);

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter unlock = new IntentFilter();
        unlock.addAction(ACTION_MONEY_LOCK);
        registerReceiver(mLockReceiver, unlock, PERMISSION_MONEY_LOCK, null);

        // The system keyguard stays disabled while this lock is held; onDestroy re-enables it.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = km.newKeyguardLock("my_lockscreen");
        mKeyguardLock.disableKeyguard();
    }

    private void checkUser() {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
            stopSelf();
        } else {
            // checkUser is called only from onCreate, so the prefix is added once per service
            // instance.
            LAST_GET_TIME = userName + LAST_GET_TIME;
        }
    }

    private void getUserInfo() {
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
        userName = sp.getString("UserPhone", "");
        userPwd = sp.getString("UserPwd", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the check in onStart, which registers nothing when credentials are empty;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
            return;
        }
        unregisterReceiver(mScreenReceiver);
        unregisterReceiver(mTimeReceiver);
        unregisterReceiver(mLockReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        boolean status = SharedPreferencesUtil.getInstance(this).getBoolean(
                "ScreenLockStatus", true);
        // Starts the service again unless the user turned the lock preference off (default true).
        if (status) {
            LogUtil.i(TAG, "restart");
            startService(new Intent(this, ScreenService.class));
        } else {
            LogUtil.i(TAG, "stop");
        }
    }

    /**
     * getScreenAd answers asynchronously, so the list read here holds only ads stored earlier
     * without images; doGetScreen downloads images for newly fetched ads itself.
     */
    private void checkAd() {
        if (isNeedGet()) {
            getScreenAd();
        }
        List<AdBean> temp = AdBusiness.getUnDownloadAd(getApplicationContext());
        if (temp == null || temp.size() == 0) {
            return;
        }
        downloadImage(temp);
    }

    private boolean isNeedGet() {
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
        long last = sp.getLong(LAST_GET_TIME, 0);
        // True when more than 3,600,000 ms (one hour) have passed; a missing key reads as 0, so
        // the first call always fetches.
        return (System.currentTimeMillis() - last) > 3600000L;
    }

    /**
     * 重新登录
     */
    private void login() {
        // Reached after a 401; posts the user name and the MD5 of the password, and on success
        // fetches ads again.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("UserName", userName);
        params.put("UserPwd", Md5Util.md5(userPwd));
        String url = "https://api.lockscreen-app.example/login";
        HttpUtil.getInstance(this).post(url, params, new RequestListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.e(TAG, response.toString());
                getScreenAd();
            }

            @Override
            public void onFailure(int exceptionCode, String msg) {
                LogUtil.e(TAG, msg);
            }
        });
    }

    /**
     * Uses saved coordinates when both are present; if either is zero or the saved fix is older
     * than 14,400,000 ms (four hours), it asks the application for a new location and fetches 2
     * seconds later.
     */
    private void getScreenAd() {
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(this);
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPwd)) {
            return;
        }

        String lat = util.getString("lat", "");
        String lng = util.getString("lng", "");
        // A missing lastLocation reads as 0, so its age exceeds four hours and a new fix is
        // requested.
        long last = util.getLong("lastLocation", 0);
        if (!TextUtils.isEmpty(lng) && !TextUtils.isEmpty(lat)) {
            SystemValue.Latitude = Double.parseDouble(lat);
            SystemValue.Longitude = Double.parseDouble(lng);
        }
        // 时间小于4个小时，就直接用之前保存的
        if (SystemValue.Latitude == 0 || SystemValue.Longitude == 0
                || System.currentTimeMillis() - last > 14400000L) {
            ((ScreenApplication) getApplication()).location();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Sends whatever SystemValue holds after 2000 ms, whether or not the location
                    // request has finished.
                    doGetScreen();
                }
            }, 2000);
        } else {
            doGetScreen();
        }
    }

    /**
     * Sends the coordinates, stores and downloads any returned ads, and records the fetch time on
     * success and failure alike, so a failing server is asked again only after the hour passes; a
     * 401 triggers login.
     */
    private void doGetScreen() {
        RequestParams params = new RequestParams();
        params.put("lng", SystemValue.Longitude);
        params.put("lat", SystemValue.Latitude);
        String url = "http://api.lockscreen-app.example/screenAd";
        HttpUtil.getInstance(this).get(url, params, new RequestListener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject json) {
                List<AdBean> list = AdBusiness.parseBean(json.toString());
                if (list != null && list.size() > 0) {
                    AdBusiness.saveAdIntoDb(ScreenService.this, list);
                    downloadImage(list);
                }
                SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(ScreenService.this);
                sp.putLong(LAST_GET_TIME, System.currentTimeMillis());
            }

            @Override
            public void onFailure(int exceptionCode, String response) {
                SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(ScreenService.this);
                sp.putLong(LAST_GET_TIME, System.currentTimeMillis());
                if (exceptionCode == 401) {
                    login();
                }
            }
        });
    }

    /**
     * Does nothing when downloadStatus is true (default false); otherwise starts one image load
     * per ad.
     */
    private void downloadImage(List<AdBean> list) {
        boolean isDownload = SharedPreferencesUtil.getInstance(this).getBoolean(
                "downloadStatus", false);
        if (isDownload) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            // Final so each listener marks its own ad; only onLoadingComplete marks it, so failed
            // ads stay in getUnDownloadAd and are retried at the next checkAd.
            final AdBean temp = list.get(i);
            ImageLoader.getInstance(getApplicationContext()).loadImage(temp.PictureUrl,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            LogUtil.e(TAG, "download start");

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            LogUtil.e(TAG, "download error");

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            LogUtil.e(TAG, "download success");
                            AdBusiness.updateDownload(ScreenService.this, temp.Id);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        }
    }
}
