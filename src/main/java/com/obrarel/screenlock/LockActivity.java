/*
 * Shows the lock view over the keyguard and keeps it current. onCreate sets window flags to show
 * when locked and to dismiss the keyguard, then init reads the ad bean from the intent. init
 * installs a DrawLockScreen built in code as the content, in place of the inflated layout, and
 * registers a minute-tick receiver. onResume reloads the bean by id and hands it to the view
 * again. onDestroy unregisters the receiver and releases the view's images.
 */
package com.obrarel.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.bean.AdBean;
import com.obrarel.business.AdBusiness;
import com.obrarel.util.LogUtil;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

/**
 * Shown over the keyguard. The bean arrives under ScreenService.SCREEN_BEAN, the same key
 * DrawLockScreen uses when it broadcasts an unlock.
 */
public class LockActivity extends BaseActivity {
    @ViewInject(R.id.screen_lock)
    private DrawLockScreen mLock;

    /**
     * ACTION_TIME_TICK arrives once a minute and reaches only receivers registered in code, hence
     * the registration in setTime.
     */
    private BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mLock != null) {
                mLock.setTime(System.currentTimeMillis());
            }
        }
    };
    
    private AdBean mBean;

    @ViewInject(R.id.screen_lock_image)
    private ImageView mIvBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i("", "lock create");
        Window win = getWindow();
        win.setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_lock);
        ViewUtils.inject(this);
        init();
    }

    @Override
    public void addViewIntoContent() {
    }

    private void init() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent; a null bean makes the view use its bundled default images.
            mBean = (AdBean) intent.getSerializableExtra(ScreenService.SCREEN_BEAN);
            mLock = new DrawLockScreen(this);
            mLock.setBean(mBean, this);
            setContentView(mLock);
        } else {
            mLock = new DrawLockScreen(this);
            mLock.setBean(null, this);
            setContentView(mLock);
        }
        setTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after onCreate, so a view with a bean loads twice on first show. setBean
        // resets the knob and reloads the images only when the stored ad is found.
        if (mBean != null) {
            AdBean temp = AdBusiness.getAdById(this, mBean.Id);
            if (temp != null) {
                mBean = temp;
                mLock.setBean(mBean, this);
            }
        }
    }

    private void setTime() {
        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(mTimeReceiver, timeFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back and Menu are consumed so they cannot close the lock screen; only the slider
            // finishes it.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in init through setTime.
        unregisterReceiver(mTimeReceiver);
        if (mLock != null) {
            mLock.recyle();
            mLock = null;
        }
        mBean = null;
    }
    private static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000; // 按下home键

}
