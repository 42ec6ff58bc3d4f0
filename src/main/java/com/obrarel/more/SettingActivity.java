/*
 * Shows three on/off settings stored in shared preferences: notifications, screen lock and
 * downloads. Each setting can be changed by tapping its row or its toggle button, and both paths
 * write the toggle's new state to the same preference key. A screen-lock change also calls
 * BaseBusiness.screenServiceControl.
 */
package com.obrarel.more;

import android.view.View;
import android.widget.ToggleButton;

import com.obrarel.R;
import com.obrarel.base.BaseActivity;
import com.obrarel.business.BaseBusiness;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.view.OnClick;
import com.obrarel.util.view.ViewInject;
import com.obrarel.util.view.ViewUtils;

public class SettingActivity extends BaseActivity {
    @ViewInject(R.id.tb_notify)
    private ToggleButton        mTbNotify;
    @ViewInject(R.id.tb_screen)
    private ToggleButton        mTbScreen;
    @ViewInject(R.id.tb_download)
    private ToggleButton        mTbDownload;
    private SharedPreferencesUtil mPreference;

    @Override
    public void addViewIntoContent() {
        View view = View.inflate(this, R.layout.activity_setting, null);
        mBaseContent.addView(view);
        ViewUtils.inject(this);
        setTitle(R.string.app_setting);
        setLeftVisibility(View.VISIBLE);
        init();
    }

    private void init() {
        mPreference = SharedPreferencesUtil.getInstance(this);
        // Defaults when a key was never written: notifications and screen lock on, downloads off.
        boolean notify = mPreference.getBoolean("notifyStatus", true);
        boolean screen = mPreference.getBoolean("ScreenLockStatus", true);
        boolean download = mPreference.getBoolean("downloadStatus", false);
        mTbNotify.setChecked(notify);
        mTbScreen.setChecked(screen);
        mTbDownload.setChecked(download);
    }

    @OnClick({ R.id.notify_on_off, R.id.screen_on_off, R.id.tb_screen, R.id.tb_notify,
            R.id.left_view, R.id.download_status, R.id.tb_download })
    private void onClick(View v) {
        boolean newState;
        switch (v.getId()) {
            case R.id.notify_on_off:
                // A row tap does not touch the toggle, so its state is inverted here and the new
                // value is both shown and stored.
                newState = !mTbNotify.isChecked();
                mTbNotify.setChecked(newState);
                mPreference.putBoolean("notifyStatus", newState);
                break;
            case R.id.tb_notify:
                // A ToggleButton flips its own checked state before its click listener runs, so
                // the current value is already the new one and only needs storing.
                mPreference.putBoolean("notifyStatus", mTbNotify.isChecked());
                break;
            case R.id.screen_on_off:
                newState = !mTbScreen.isChecked();
                mTbScreen.setChecked(newState);
                mPreference.putBoolean("ScreenLockStatus", newState);
                // Called after the preference is written, once for each screen-lock change from
                // either the row or the toggle.
                BaseBusiness.screenServiceControl(this);
                break;
            case R.id.tb_screen:
                mPreference.putBoolean("ScreenLockStatus", mTbScreen.isChecked());
                BaseBusiness.screenServiceControl(this);
                break;
            case R.id.download_status:
                newState = !mTbDownload.isChecked();
                mTbDownload.setChecked(newState);
                mPreference.putBoolean("downloadStatus", newState);
                break;
            case R.id.tb_download:
                mPreference.putBoolean("downloadStatus", mTbDownload.isChecked());
                break;
            case R.id.left_view:
                finish();
                break;
            default:
                break;
        }
    }
}
