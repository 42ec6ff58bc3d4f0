/*
 * Wraps the obraRel.db SQLite file behind one lazily opened, shared SQLiteDatabase. Static helpers
 * insert, query, update and delete rows by table and column name. Version 1 creates the screen ad
 * table, and an upgrade drops and recreates it, discarding its rows. Query helpers turn each row
 * into a ContentValues whose values are read as strings. Most helpers catch exceptions and return
 * an empty list, false or nothing rather than throw.
 */
package com.obrarel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "obraRel.db";

	public static final String TABLE_SCREENAD = "ScreenAdTable";
	// id, picture url,price, targeturl,type, hasdownload, isread,
	// startime,endtime,
	private String SQL_SCREEN_AD = "create table if not exists " + TABLE_SCREENAD
			+ "(_Id INTEGER PRIMARY KEY AUTOINCREMENT, Id Varchar, PictureUrl Varchar, Price Varchar, TargetUrl Varchar, "
			+ "Type Integer, HasDownload boolean, IsRead boolean, StartTime DATETIME, EndTime DATETIME, Weight Integer, "
			+ "Name Varchar, AppId Varchar, LastSyncTime long)";

	private DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Double-checked locking on a volatile field means concurrent first calls open a single
	 * helper. The Context of the first call is the one used; later ctx arguments are ignored until
	 * closeDb clears the field.
	 */
	public static volatile SQLiteDatabase mDbHepler;

	public static SQLiteDatabase getInstance(Context ctx) {
		if (mDbHepler == null) {
			synchronized (DbHelper.class) {
				if (mDbHepler == null) {
					// onCreate or onUpgrade runs inside this call when the file is new or at an
					// older version. getReadableDatabase returns a writable database unless the
					// file cannot be opened for writing.
					mDbHepler = new DbHelper(ctx, DB_NAME, null, DB_VERSION).getReadableDatabase();
				}
			}
		}
		return mDbHepler;
	}

	/**
	 * Not synchronized. The next getInstance opens a new helper and a new handle.
	 */
	public static void closeDb() {
		if (mDbHepler != null) {
			mDbHepler.close();
			mDbHepler = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db != null) {
			try {
				// If creation fails, the error is only printed, and the database is left without
				// the table.
				db.execSQL(SQL_SCREEN_AD);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (db != null) {
			try {
				// Every upgrade, from any old version, discards all ad rows before onCreate
				// recreates the table.
				db.execSQL("drop table if exists " + TABLE_SCREENAD);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		onCreate(db);

	}

	/**
	 * 添加新的列项
	 * 
	 * @param ctx
	 * @param colName
	 * @param colType
	 */
	public static void insertColumn(Context ctx, String tableName, String colName, String colType) {

		try {
			SQLiteDatabase db = DbHelper.getInstance(ctx);
			// SQLite rejects adding a column that already exists. Here that error is only printed,
			// so repeating a call leaves the table unchanged.
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + colName + " " + colType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 讲values插入到指定的表格中
	 * 
	 * @param ctx
	 * @param table
	 * @param value
	 */
	public static void insertDb(Context ctx, String table, ContentValues value) {
		try {
			SQLiteDatabase db = DbHelper.getInstance(ctx);
			// SQLiteDatabase.insert returns -1 on a failed row instead of throwing, and this
			// method ignores the row id.
			db.insert(table, null, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从list中取出数据集合批量插入到数据库中
	 * 
	 * @param ctx
	 * @param table
	 * @param list
	 */
	public static boolean insertListDb(Context ctx, String table, List<ContentValues> list) {

		SQLiteDatabase db = DbHelper.getInstance(ctx);
		// All rows share one transaction. An exception returns false, and because
		// setTransactionSuccessful was skipped, finally rolls every row back. A row that insert
		// rejects with -1 is skipped while the others commit. An empty list commits nothing and
		// returns true.
		db.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				ContentValues mValue = list.get(i);
				db.insert(table, null, mValue);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 方法返回前执行finally子句
			return false;
		} finally {
			db.endTransaction();
		}
		return true;
	}

	/**
	 * 根据自定义sql语句来查询
	 * 
	 * @param ctx
	 * @param sql
	 * @return
	 */
	public static List<ContentValues> findSql(Context ctx, String sql) {
		List<ContentValues> mListValues = new ArrayList<ContentValues>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DbHelper.getInstance(ctx);
			cursor = db.rawQuery(sql, null);
			// 取出游标中所有的数据
			if (cursor == null || cursor.getCount() <= 0) {

			} else {
				// getString returns every column as text, so a Type of 2 comes back as "2", and a
				// SQL NULL comes back as null.
				while (cursor.moveToNext()) {
					ContentValues mValues = new ContentValues();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						mValues.put(cursor.getColumnNames()[i], cursor.getString(i));
					}
					mListValues.add(mValues);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any error discards the rows already read, so callers cannot tell a failure from an
			// empty result.
			mListValues = new ArrayList<ContentValues>();
		} finally {
			if (cursor != null) {

				cursor.close();
			}

		}
		return mListValues;
	}

	/**
	 * 根据表格名在数据库中查找所有数据
	 * 
	 * @param ctx
	 * @param table
	 * 
	 * @return 返回查找到的所有数据
	 */
	public static List<ContentValues> findDb(Context ctx, String table) {

		SQLiteDatabase db = DbHelper.getInstance(ctx);
		List<ContentValues> mListValues = new ArrayList<ContentValues>();
		Cursor cursor = null;
		String sql = "select * from '" + table + "'";
		try {
			cursor = db.rawQuery(sql, null);
			// 取出游标中所有的数据
			while (cursor != null && !cursor.isLast()) {
				ContentValues mValues = new ContentValues();
				cursor.moveToNext();
				if (cursor.getColumnCount() > 0) {
					for (int i = 0; i < cursor.getColumnCount(); i++) {

						mValues.put(cursor.getColumnNames()[i], cursor.getString(i));
					}
					mListValues.add(mValues);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mListValues = new ArrayList<ContentValues>();
		} finally {
			if (cursor != null) {

				cursor.close();
			}

		}
		return mListValues;
	}

	/**
	 * 根据where语句在数据库中查询
	 * 
	 * @param ctx
	 * @param table
	 * @param value
	 * @param columName
	 * @return
	 */
	public static List<ContentValues> findDbByWhere(Context ctx, String table, String value,
			String columName) {

		SQLiteDatabase db = DbHelper.getInstance(ctx);

		List<ContentValues> mListValues = new ArrayList<ContentValues>();
		Cursor cursor = null;
		// The value is bound as an argument. String.valueOf turns a null value into the text
		// "null", so it never matches SQL NULL. Note the parameter order (value, columName), which
		// is the reverse of the int overload.
		String sql = "select * from " + table + " where " + columName + " = ?";
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(value) });
			// 取出游标中所有的数据
			while (cursor != null && cursor.moveToNext()) {

				ContentValues mValues = new ContentValues();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					mValues.put(cursor.getColumnNames()[i], cursor.getString(i));
				}
				mListValues.add(mValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mListValues = new ArrayList<ContentValues>();
		} finally {
			if (cursor != null) {

				cursor.close();
			}

		}
		return mListValues;
	}

	/**
	 * 根据where语句在数据库中查询
	 * 
	 * @param ctx
	 * @param table
	 * @param value
	 * @param columName
	 * @return
	 */
	public static List<ContentValues> findDbByWhere(Context ctx, String table, String columName,
			int value) {

		SQLiteDatabase db = DbHelper.getInstance(ctx);

		List<ContentValues> mListValues = new ArrayList<ContentValues>();
		Cursor cursor = null;
		// The number is written into the SQL text. Example: columName "Type" with value 2 gives
		// "select * from ScreenAdTable where Type = 2".
		String sql = "select * from " + table + " where " + columName + " = " + value;
		try {
			cursor = db.rawQuery(sql, null);
			// 取出游标中所有的数据
			while (cursor != null && cursor.moveToNext()) {

				ContentValues mValues = new ContentValues();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					mValues.put(cursor.getColumnNames()[i], cursor.getString(i));
				}
				mListValues.add(mValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mListValues = new ArrayList<ContentValues>();
		} finally {
			if (cursor != null) {

				cursor.close();
			}

		}
		return mListValues;
	}

	/**
	 * 根据表格名删除数据库中所有数据
	 * 
	 * @param ctx
	 * @param table
	 *            表格名
	 */
	public static void deleteDb(Context ctx, String table) {

		try {
			SQLiteDatabase db = DbHelper.getInstance(ctx);
			// A missing table makes this a no-op. isExistTable runs its own query on the same
			// shared handle.
			if (isExistTable(ctx, table)) {
				// 避免表格不存在时出现错误
				db.delete(table, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据where名称在数据库中删除数据
	 * 
	 * @param ctx
	 * @param table
	 * @param value
	 * @param columName
	 */
	public static void deleteDbByWhere(Context ctx, String table, Object value, String columName) {
		try {
			SQLiteDatabase db = DbHelper.getInstance(ctx);
			if (isExistTable(ctx, table)) {
				String sql = "delete from " + table + " where " + columName + " = ?";
				// The value is bound as text. In an INTEGER column SQLite converts text such as
				// "3" to a number before comparing.
				db.execSQL(sql, new Object[] { String.valueOf(value) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据where名称更新数据库中的表格的栏目
	 * 
	 * @param ctx
	 * @param table
	 *            表名
	 * @param colum
	 *            列名
	 * @param value
	 *            新值
	 * @param whereName
	 *            条件列名
	 * @param whereValue
	 *            条件值
	 */
	public static void updateTable(Context ctx, String table, String colum, Object value,
			String whereName, Object whereValue) {
		try {
			SQLiteDatabase db = DbHelper.getInstance(ctx);
			if (isExistTable(ctx, table)) {
				String sql = "update " + table + " set " + colum + " = ? where "
						+ whereName + "=?";
				// Both values are bound as text. Any exception is swallowed without printing, so
				// callers never learn that an update failed.
				db.execSQL(sql, new Object[] { String.valueOf(value), String.valueOf(whereValue) });
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 根据表格名判断该表格是否存在
	 * 
	 * @param ctx
	 * @param tableName
	 *            表格名
	 * 
	 * @return 存在则返回检查结果，出现异常返回false
	 */
	public static boolean isExistTable(Context ctx, String tableName) {
		SQLiteDatabase db = DbHelper.getInstance(ctx);

		boolean result = false;
		Cursor cursor = null;
		// The table name is bound as an argument, and a count above zero means the table exists.
		String sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(tableName) });
			// No row, like an exception, leaves the result false.
			if (cursor == null || !cursor.moveToNext()) {
				return result;
			}
			int count = cursor.getInt(0);
			if (count > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
}
