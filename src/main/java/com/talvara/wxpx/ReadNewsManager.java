/*
 * Keeps a local SQLite record of urls in table "news" of readnews.db. insert and find each obtain
 * the database through the inner DBHelper. find returns a url's row id, or -1 if the url is
 * absent.
 */
package com.talvara.wxpx;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReadNewsManager {
	private DBHelper helper;

	public ReadNewsManager(Context context) {
		helper = new DBHelper(context);
	}

	class DBHelper extends SQLiteOpenHelper {

		private static final int VERSION = 1;
		private static final String DB_NAME = "readnews.db";

		public DBHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS news (id integer primary key autoincrement, url text)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops the table, discarding every stored url, and then recreates it
			// empty.
			String sql = "DROP TABLE IF EXISTS news";
			db.execSQL(sql);
			onCreate(db);
		}
	}

	public void insert(String url) {
		// Inserts only when the value is not stored yet, so each url is kept once.
		if(find(url)<=0) {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.execSQL("insert into news (url) values(?)", new Object[] { url });
			db.close();
		}
	}

	/**
	 * Returns the first matching id, or -1 when none exists. Autoincrement ids start at 1, so
	 * insert's "<= 0" test means the url is absent.
	 */
	public int find(String url) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "select id from news where url=?";
		Cursor c = db.rawQuery(sql, new String[] { url });
		int id = c.moveToNext() ? c.getInt(0) : -1;
		c.close();
		return id;
	}

}
