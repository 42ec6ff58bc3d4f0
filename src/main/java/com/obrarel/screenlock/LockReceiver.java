/*
 * Starts ScreenService for any broadcast it receives, unless the "ScreenLockStatus" preference is
 * false; a missing preference counts as enabled.
 */
package com.obrarel.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrarel.util.LogUtil;
import com.obrarel.util.SharedPreferencesUtil;

public class LockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i("BootReceiver", "action ==>" + intent.getAction());
        boolean status = SharedPreferencesUtil.getInstance(context).getBoolean("ScreenLockStatus", true);
        if (status) {
            LogUtil.i("BootReceiver", "start screen service");
            Intent service = new Intent(context, ScreenService.class);
            context.startService(service);
        }
    }
}
