/*
 * onCreate sets up ResourcesUtil and the crash handler, then sends any earlier crash reports.
 * location gives a quick and then a fresh position: it takes the newest cached fix from the
 * enabled network and GPS providers right away, and asks each of them for one new fix on the main
 * looper. Both the cached fix and any later fresh fix go through saveLocation, which updates
 * SystemValue and the preferences.
 */
package com.obrarel.base;

import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obrarel.contract.SystemValue;
import com.obrarel.util.CrashHandler;
import com.obrarel.util.ResourcesUtil;
import com.obrarel.util.SharedPreferencesUtil;

public class ScreenApplication extends Application {

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			saveLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 单次定位, 不关心状态
		}

		@Override
		public void onProviderEnabled(String provider) {
			// 同上
		}

		@Override
		public void onProviderDisabled(String provider) {
			// 同上
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ResourcesUtil.init(this);
		// 崩溃日志收集, 并上传上次遗留的日志
		CrashHandler.getInstance().init(this);
		CrashHandler.getInstance().sendPreviousReportsToServer();
	}

	/**
	 * 定位: 先用最近一次已知位置, 再请求一次新位置; 结果写入 SystemValue 和 "lat"/"lng"/"lastLocation"
	 */
	public void location() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (manager == null) {
			return;
		}
		Location last = null;
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		for (String provider : providers) {
			try {
				if (!manager.isProviderEnabled(provider)) {
					continue;
				}
				Location location = manager.getLastKnownLocation(provider);
				// The newest fix wins whatever the provider order: a network fix at time 1000 and
				// a GPS fix at time 2000 keep the GPS one.
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
				// A fresh fix can arrive after the cached one has been saved, and it then
				// overwrites it.
				manager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
			} catch (SecurityException e) {
				// Only the provider that threw is skipped; the loop goes on to the next one.
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// 没有这个定位方式
				e.printStackTrace();
			}
		}
		if (last != null) {
			saveLocation(last);
		}
	}

	private void saveLocation(Location location) {
		SystemValue.Latitude = location.getLatitude();
		SystemValue.Longitude = location.getLongitude();
		SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(this);
		util.putString("lat", String.valueOf(location.getLatitude()));
		util.putString("lng", String.valueOf(location.getLongitude()));
		// A fix time of 0 is replaced by the current time, so "lastLocation" always holds a
		// positive timestamp.
		util.putLong("lastLocation", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
	}
}
