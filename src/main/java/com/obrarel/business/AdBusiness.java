/*
 * Manages screen ads cached in the local ScreenAdTable, along with the reward requests tied to
 * them. Server JSON goes through parseBean, and saveAdIntoDb then merges it into the table,
 * keeping each known ad's download flag and its recent read state. updateDownload and updateIsRead
 * change single rows by Id, and getAvaibleScreenAd and getReadAd each pick one current ad.
 * getMoney reports an ad click; on a 401 reply, login signs in with the stored credentials and
 * repeats the call. Read state ages out: one hour after LastSyncTime an ad counts as readable
 * again, and the next merge clears its IsRead flag.
 */
package com.obrarel.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obrarel.bean.AdBean;
import com.obrarel.bean.BaseResponse;
import com.obrarel.task.NewerTaskActivity;
import com.obrarel.util.DbHelper;
import com.obrarel.util.FileUtil;
import com.obrarel.util.LogUtil;
import com.obrarel.util.Md5Util;
import com.obrarel.util.SharedPreferencesUtil;
import com.obrarel.util.http.HttpUtil;
import com.obrarel.util.http.RequestListener;
import com.obrarel.util.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AdBusiness {

	/**
	 * One hour in milliseconds (60*60*1000 = 3,600,000), compared with the time elapsed since
	 * LastSyncTime.
	 */
	public static final int DEVIDER_TIME = 60*60*1000;//1小时判定
	
	/**
	 * Picks one ad that is downloaded, unread and inside its local-time window, where a null
	 * EndTime means the ad never ends. Rows arrive sorted by Weight descending, so the first row
	 * is taken unless every row shares one weight, in which case one row is picked at random. For
	 * example, weights 5,5,3 give the first row, while 4,4,4 give any of the three. Returns null
	 * when no row matches.
	 */
	public static AdBean getAvaibleScreenAd(Context ctx) {
		AdBean bean = null;
		String sql = "select * from ScreenAdTable where HasDownload=1 and IsRead=0 and StartTime < datetime('now','localtime') and (EndTime ISNULL OR EndTime > datetime('now','localtime')) order by Weight DESC";
		List<ContentValues> list = DbHelper.findSql(ctx, sql);
		if (list != null) {
			int size = list.size();
			if (size != 0) {
				if (size == 1 || !isSameWeight(list)) {
					bean = getBeanFromContentValue(list.get(0));
				} else {
					int rang = new Random().nextInt(list.size());
					bean = getBeanFromContentValue(list.get(rang));
				}
			}
		}
		return bean;
	}
	
	/**
	 * Uses the same time window as getAvaibleScreenAd but selects ads already marked read. Weight
	 * is ignored and one match is chosen at random; returns null when none matches.
	 */
	public static AdBean getReadAd(Context ctx) {
		AdBean bean = null;
		String sql = "select * from ScreenAdTable where HasDownload=1 and IsRead=1 and StartTime < datetime('now','localtime') and (EndTime ISNULL OR EndTime > datetime('now','localtime')) order by Weight DESC";
		List<ContentValues> list = DbHelper.findSql(ctx, sql);
		if (list != null) {
			int size = list.size();
			if (size != 0) {
				int rang = new Random().nextInt(list.size());
				bean = getBeanFromContentValue(list.get(rang));
			}
		}
		return bean;
	}
	
	/**
	 * True only for two or more rows that all carry the first row's Weight; a null, empty or
	 * one-row list gives false.
	 */
	public static boolean isSameWeight(List<ContentValues> list) {
		if (list != null && list.size() > 1) {
			int weight = list.get(0).getAsInteger("Weight");
			
			int temp;
			for(int i = 1 ; i <list.size() ; i++) {
				temp = list.get(i).getAsInteger("Weight");
				if (temp != weight) {
					return false;
				} 
			}
			return true;
			
		} else {
			return false;
		}
	}
	
	/**
	 * Maps a table row to an AdBean and sets IsReadable when more than DEVIDER_TIME has passed
	 * since LastSyncTime. A LastSyncTime of 0 is always readable, while one set 30 minutes ago
	 * (1,800,000 ms) is not.
	 */
	public static AdBean getBeanFromContentValue(ContentValues value) {
		AdBean bean = new AdBean();
		bean.HasDownload = value.getAsBoolean("HasDownload");
		bean.EndTime = value.getAsString("EndTime");
		bean.PictureUrl = value.getAsString("PictureUrl");
		bean.Price = value.getAsDouble("Price");
		bean.Id = value.getAsString("Id");
		bean.Type = value.getAsInteger("Type");
		bean.StartTime = value.getAsString("StartTime");
		bean.TargetUrl = value.getAsString("TargetUrl");
		bean.Weight = value.getAsInteger("Weight");
		bean.Name = value.getAsString("Name");
		bean.IsRead = value.getAsBoolean("IsRead");
		bean.AppId = value.getAsString("AppId");
		bean.LastSyncTime = value.getAsLong("LastSyncTime");
		if (System.currentTimeMillis()-bean.LastSyncTime > DEVIDER_TIME) {
			bean.IsReadable = true;
		} else {
			bean.IsReadable = false;
		}
		return bean;
	}
	
	
	// --------------------------
	// 这个表格的操作

	public static AdBean getAdById(Context context, String id) {
		// Reads one ad by Id directly from a cursor, applying the same fields and IsReadable rule
		// as getBeanFromContentValue. Returns null unless exactly one row matches.
		AdBean bean = null;
		Cursor c = DbHelper.getInstance(context).rawQuery(
				"select * from ScreenAdTable where Id=?",
				new String[] { id });
		if (c != null && c.moveToFirst()&& c.getCount()==1) {
			bean = new AdBean();
			bean.AppId = c.getString(c.getColumnIndex("AppId"));
			bean.HasDownload = c.getInt(c.getColumnIndex("HasDownload"))==1;
			bean.EndTime = c.getString(c.getColumnIndex("EndTime"));
			bean.PictureUrl = c.getString(c.getColumnIndex("PictureUrl"));
			bean.Price = c.getDouble(c.getColumnIndex("Price"));
			bean.Id = c.getString(c.getColumnIndex("Id"));
			bean.Type = c.getInt(c.getColumnIndex("Type"));
			bean.StartTime = c.getString(c.getColumnIndex("StartTime"));
			bean.TargetUrl = c.getString(c.getColumnIndex("TargetUrl"));
			bean.Weight = c.getInt(c.getColumnIndex("Weight"));
			bean.Name = c.getString(c.getColumnIndex("Name"));
			bean.IsRead = c.getInt(c.getColumnIndex("IsRead"))==1;
			bean.AppId = c.getString(c.getColumnIndex("AppId"));
			bean.LastSyncTime = c.getLong(c.getColumnIndex("LastSyncTime"));
			if (System.currentTimeMillis()-bean.LastSyncTime > DEVIDER_TIME) {
				bean.IsReadable = true;
			} else {
				bean.IsReadable = false;
			}
			c.close();
			c = null;
		} else {
			c.close();
			c = null;
		}
		return bean;
	}
	
	/**
	 * Lists ads not yet marked downloaded whose end time has not passed, ignoring StartTime. The
	 * result is an empty list, never null, when nothing matches.
	 */
	public static List<AdBean> getUnDownloadAd(Context ctx) {
		List<AdBean> list =  new ArrayList<AdBean>();
		String sql = "select * from ScreenAdTable where HasDownload=0 and (EndTime ISNULL OR EndTime > datetime('now'))";
		List<ContentValues> values = DbHelper.findSql(ctx, sql);
		ContentValues value;
		for (int i = 0 ; values != null && i< values.size() ; i++) {
			value = values.get(i);
			list.add(getBeanFromContentValue(value));
		}
		return list;
	}

	/**
	 * Merges a server ad list into ScreenAdTable. A null or empty list returns before anything
	 * changes, so expired rows are not purged in that case. Otherwise expired rows are deleted
	 * first, then each incoming ad is either queued for insertion or written over its stored row.
	 * Stored rows missing from the list are left untouched.
	 */
	public static void saveAdIntoDb(Context ctx, List<AdBean> list) {
		if (list == null || list.size() <= 0) {
			return;
		}
		deleteUnavailable(ctx);
		
		// Snapshot of every remaining row, taken before any update, so that check can see each
		// ad's stored HasDownload and LastSyncTime.
		List<ContentValues> all = new ArrayList<ContentValues>();
		String sql = "select * from ScreenAdTable";
		Cursor cursor = DbHelper
				.getInstance(ctx).rawQuery(
						sql, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			ContentValues value;
			while (cursor.isAfterLast() == false) {
				value = new ContentValues();
				value.put("Id", cursor.getString(cursor.getColumnIndex("Id")));
				value.put("PictureUrl", cursor.getString(cursor.getColumnIndex("PictureUrl")));
				value.put("Price", cursor.getString(cursor.getColumnIndex("Price")));
				value.put("TargetUrl", cursor.getString(cursor.getColumnIndex("TargetUrl")));
				value.put("Type", cursor.getString(cursor.getColumnIndex("Type")));
				value.put("HasDownload", cursor.getString(cursor.getColumnIndex("HasDownload")));
				value.put("StartTime", cursor.getString(cursor.getColumnIndex("StartTime")));
				value.put("EndTime", cursor.getString(cursor.getColumnIndex("EndTime")));
				value.put("Weight", cursor.getString(cursor.getColumnIndex("Weight")));
				value.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
				value.put("IsRead", cursor.getString(cursor.getColumnIndex("IsRead")));
				value.put("AppId", cursor.getString(cursor.getColumnIndex("AppId")));
				value.put("LastSyncTime", cursor.getString(cursor.getColumnIndex("LastSyncTime")));
				all.add(value);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		ContentValues temp ;
		AdBean bean;
		
		for (int i = 0; i < list.size(); i++) {
			bean = list.get(i);
			
			bean.TargetUrl = BaseBusiness.urlCheck(bean.TargetUrl);
			
			temp = new ContentValues();
			
			temp.put("Id", bean.Id);
			temp.put("PictureUrl", bean.PictureUrl);
			temp.put("Price", bean.Price);
			temp.put("TargetUrl", bean.TargetUrl);
			temp.put("Type", bean.Type);
			temp.put("StartTime", bean.StartTime);
			temp.put("EndTime", bean.EndTime);
			temp.put("Weight", bean.Weight);
			temp.put("Name", bean.Name);
			temp.put("AppId", bean.AppId);
			ContentValues tempValue = check(all, bean);
			// A new ad starts not downloaded and unread, with LastSyncTime 0; new ads are inserted
			// in one batch after the loop.
			if (tempValue == null) {
				temp.put("HasDownload", false);
				temp.put("LastSyncTime", 0);
				temp.put("IsRead", false);
				values.add(temp);
			} else {
				//checkdown
				temp.put("HasDownload", tempValue.getAsBoolean("HasDownload"));
				
				// A known ad keeps its download flag, but keeps its read state only within one
				// hour of LastSyncTime. An ad read 20 minutes ago stays read with the same time.
				// An ad read 2 hours ago is reset to unread with time 0, which makes it eligible
				// for getAvaibleScreenAd again.
				if (System.currentTimeMillis()
						- tempValue.getAsLong("LastSyncTime") > DEVIDER_TIME) {
					temp.put("LastSyncTime", 0);
					temp.put("IsRead", false);
				} else {
					temp.put("LastSyncTime", tempValue.getAsLong("LastSyncTime"));
					temp.put("IsRead", true);
				}
				
				// Known ads are updated in place, so server changes to price, URL, window or
				// weight reach the stored row.
				DbHelper.getInstance(ctx).update(
						DbHelper.TABLE_SCREENAD, temp,
						"Id=?", new String[] { bean.Id });
			}
		}
		if(values!=null&&values.size()!=0){
			DbHelper.insertListDb(ctx, DbHelper.TABLE_SCREENAD,
					values);
		}
	}
	
	/**
	 * Linear search of the snapshot for the row whose Id equals bean.Id. Returns null for a null
	 * or empty list, a null bean, or no match.
	 */
	public static ContentValues check(List<ContentValues> all, AdBean bean){
		if ( all == null || bean == null || all.size()==0){
			return null;
		};
		ContentValues temp;
		for (int i = 0;i< all.size(); i++){
			temp = all.get(i);
			if (temp.getAsString("Id").equals(bean.Id)){
				return temp;
			}
		}
		return null;
	}

	/**
	 * Rows with a null EndTime never satisfy the comparison, so they are kept.
	 */
	public static void deleteUnavailable(Context ctx) {
		DbHelper
		.getInstance(ctx).execSQL(
				"delete from ScreenAdTable where EndTime<datetime('now')");
	}
	
	/**
	 * Sets HasDownload, which both pickers require; later merges preserve this flag.
	 */
	public static void updateDownload(Context ctx, String Id) {
		ContentValues value = new ContentValues();
		value.put("HasDownload", 1);
		DbHelper
		.getInstance(ctx).update(
				DbHelper.TABLE_SCREENAD, value,
				"Id=?", new String[] { String.valueOf(Id) });
	}
	
	/**
	 * Marks the ad read and stamps the current time, which starts the one-hour window. During that
	 * window the ad is not readable and merges keep it read.
	 */
	public static void updateIsRead(Context ctx, String Id) {
		ContentValues value = new ContentValues();
		value.put("IsRead", 1);
		value.put("LastSyncTime", String.valueOf(System.currentTimeMillis()));
		DbHelper
		.getInstance(ctx).update(
				DbHelper.TABLE_SCREENAD, value,
				"Id=?", new String[] { String.valueOf(Id) });
	}

	// ---------------------------
	public static List<AdBean> parseBean(String json) {
		// Returns an empty list rather than null when parsing throws or Value is missing, so
		// passing the result to saveAdIntoDb changes nothing.
		List<AdBean> list = new ArrayList<AdBean>();
		try {
			Gson gson = new Gson();

			BaseResponse<List<AdBean>> bean = gson.fromJson(json,
					new TypeToken<BaseResponse<List<AdBean>>>() {
					}.getType());

			if (bean != null && bean.Value!=null)
				list= bean.Value;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Only type 101 has a success follow-up: the ad is marked read and a notification shows the
	 * response Value, defaulting to "0". A 401 failure hands off to login; other failures are only
	 * logged.
	 */
	public static void getMoney(final Context context, final int type, final String adId) {

		RequestParams params = new RequestParams();
		params.put("AdId", adId);
		params.put("AdType", type);

		HttpUtil.getInstance(context.getApplicationContext()).post(
				"http://api.reward-service.example/adClick", params,
				new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						LogUtil.i("getmoney", "success");
						if (type == 101) {
							AdBusiness.updateIsRead(context, adId);
						    BaseBusiness.showNotification(context, response.optString("Value", "0"));
						}
					}

					@Override
					public void onFailure(int exceptionCode, String msg) {
						LogUtil.i("getmoney", "failed");
						if(exceptionCode == 401){
							login(context, type, adId);
						}
					}
				});
	}

	/**
	 * Uses the phone and password from shared preferences, sending the password as an MD5 hash,
	 * and sends nothing if either is empty. On success, getMoney is repeated when adId is
	 * non-empty; failures are ignored.
	 */
	public static void login(final Context ctx, final int type, final String adId) {
		
		SharedPreferencesUtil mSharedUtil = SharedPreferencesUtil.getInstance(ctx);
		String phone = mSharedUtil.getString("UserPhone", "");
		String pwd = mSharedUtil.getString("UserPwd", "");
		if(!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)){
			
			RequestParams params = new RequestParams();
			params.put("UserName", phone);
			params.put("UserPwd", Md5Util.md5(pwd));
			
			HttpUtil.getInstance(ctx).post("https://api.reward-service.example/login", params,
					new RequestListener<JSONObject>() {

						@Override
						public void onSuccess(JSONObject response) {
							if (!TextUtils.isEmpty(adId)) {
								getMoney(ctx, type, adId);
							}
						}

						@Override
						public void onFailure(int exceptionCode, String msg) {
							
						}
					});
		}
	}

	/**
	 * The type is sent under the AdId key. Every success shows a notification with the response
	 * Value, or "0" when it is absent.
	 */
	public static void getNewerMoney(final Context context, final int type) {

		RequestParams params = new RequestParams();
		params.put("AdId", type);

		HttpUtil.getInstance(context.getApplicationContext()).post(
				"http://api.reward-service.example/newerTask", params,
				new RequestListener<JSONObject>() {

					@Override
					public void onSuccess(JSONObject response) {
						LogUtil.i("getmoney", "success");
						
						BaseBusiness.showNotification(context, response.optString("Value", "0"));
					}

					@Override
					public void onFailure(int exceptionCode, String msg) {
						LogUtil.i("getNewerMoney", "failed");
					}
				});
	}
	
	/**
	 * Writes the whole JSON response to NewerTaskActivity.NEWER_TASK_CACHE. On failure nothing is
	 * written.
	 */
	public static void getNewerStatus(Context context) {
		HttpUtil.getInstance(context).get("http://api.reward-service.example/newerStatus", new RequestListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				FileUtil.cacheStringToFile(response.toString(), NewerTaskActivity.NEWER_TASK_CACHE);
			}

			@Override
			public void onFailure(int exceptionCode, String msg) {
			}
	});
	}
}
