/*
 * Keeps the SQLite database light.db with one table of lights, each row holding a name, a MAC text
 * and two integer flags. Lights supplies the column names and the create and drop SQL. onCreate
 * runs the create, and onUpgrade drops the table, losing its rows, then calls onCreate.
 */
package com.ralderel.blelight.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * _ID from BaseColumns is the autoincrement key. An insert that leaves columns out gets D_NAME
	 * as the name, 1 for L_ONLINE and 0 for L_ONOF.
	 */
	public static class Lights implements BaseColumns{
		public final static String TB_NAME = "light";
		public final static String L_NAME = "l_name";
		public final static String L_MAC = "l_mac";
		public final static String L_ONLINE = "l_online";
		public final static String L_ONOF = "l_onof";
		public final static String D_NAME = "智能音乐灯";

		private final static String CREATE_TABLE =String.format(
				"create table %s (" + 
				"%s integer primary key autoincrement not null," +
				"%s text not null default %s," +
				"%s text nut null," +
				"%s integer not null default 1," +
				"%s integer not null default 0" +
				")",
				TB_NAME, _ID, L_NAME, D_NAME, L_MAC, L_ONLINE,L_ONOF);	
		private final static String DELETE_TABLE = String.format(
				"drop table if exists %s",
				TB_NAME);	
	}	
	
	private final static String DB_NAME = "light.db";
	private static DbHelper instance = null;

	private DbHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}
	
	public static DbHelper getDbHelper(Context context){
		if(instance == null){
			synchronized ( DbHelper.class) {
				// Version 3: an existing file with a lower version triggers onUpgrade.
				instance = new DbHelper(context, 3);	
			}
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Lights.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(Lights.DELETE_TABLE);
		onCreate(db);
	}

}
