/*
 * Global mutable storage paths, all built from APP_CACHE_PATH on external storage when the class
 * is first loaded, plus the last latitude and longitude written by the location code.
 */
package com.obrarel.contract;

import android.os.Environment;

/**
 * @ClassName: SystemValue
 * @Description: 全局路径与定位信息
 */
public class SystemValue {

	// 应用根目录(无结尾斜杠)
	public static String APP_CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/obrarel";
	// 数据缓存目录(以"/"结尾)
	public static String DATA_CACHE_PATH = APP_CACHE_PATH + "/data/";
	// 下载目录(无结尾斜杠)
	public static String DOWNLOAD_CACHE = APP_CACHE_PATH + "/download";
	// 错误日志目录(以"/"结尾)
	public static String CRASH_CACHE_PATH = APP_CACHE_PATH + "/crash/";
	// 图片缓存目录(无结尾斜杠)
	public static String IMAGE_CACHE = APP_CACHE_PATH + "/image";

	// 最近一次定位
	public static double Latitude;
	public static double Longitude;

}
