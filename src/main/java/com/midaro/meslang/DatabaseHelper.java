/*
 * Creates and opens the app's SQLite database at a path built from Globals.app_name, with five
 * tables for messages, contacts, ads, settings and queued offline requests. On upgrade only the
 * messages table is dropped before the shared createTables runs again. Downgrades are accepted
 * without any change.
 */
package com.midaro.meslang;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
	 * database.
	 */
	private static final int version = 10;
	public static final String db_name = "/sdcard//"+Globals.app_name+"/db";
	
	public DatabaseHelper(Context context) {
		super(context, db_name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	private void createTables(SQLiteDatabase db) {
		
		db.execSQL("create table if not exists "+Globals.table_mesajlar+" (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT UNIQUE, roomname TEXT, sender INTEGER, mesaj TEXT, mesaj_orj TEXT, msgtype INTEGER DEFAULT 1, datetime DATETIME DEFAULT (datetime('now','localtime')), dil TEXT, seen INTEGER DEFAULT 0, status INTEGER DEFAULT 0, sendername TEXT, roomtitle TEXT, secret INTEGER DEFAULT 0, datetime_delete DATETIME) ");
		
		db.execSQL("create table if not exists "+Globals.table_rehber+" (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT UNIQUE, name TEXT, image TEXT, k INTEGER DEFAULT 0, o INTEGER DEFAULT 0, lastseen DATETIME, durum TEXT, grup INTEGER DEFAULT 0, grupstatus INTEGER DEFAULT 1)");
		
		db.execSQL("create table if not exists "+Globals.table_ads+" (ads_text TEXT , sub_text TEXT , web TEXT , email TEXT , phone TEXT , image TEXT, facebook TEXT, twitter TEXT, counter INTEGER DEFAULT 0, adsid INTEGER DEFAULT 0)");
		
		// name is UNIQUE, so settings behave as key/value pairs that REPLACE overwrites.
		db.execSQL("create table if not exists "+Globals.table_ayarlar+" (name TEXT UNIQUE , val TEXT)");
		
		db.execSQL("create table if not exists "+Globals.table_ofline_reqs+" (id INTEGER PRIMARY KEY AUTOINCREMENT, extension TEXT , objrequest TEXT , obj BLOB, datetime DATETIME DEFAULT (datetime('now','localtime')))");
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
		
		// only the message table is rebuilt; the others are kept
		if (oldVersion < version)
		{
			db.execSQL("DROP TABLE IF EXISTS "+Globals.table_mesajlar);
			// createTables uses "if not exists", so it only recreates the dropped table and leaves
			// the others with their rows.
			createTables(db);
		}
		
		
	}
	
	/**
	 * An empty override stops SQLiteOpenHelper from throwing on a downgrade, so an older build
	 * keeps the newer schema unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db,int oldVersion, int newVersion) {
		
	}
	
}
