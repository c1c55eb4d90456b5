package com.torsavio.partial;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavio.cloud.Tools;

/**
 * The old SQLite device store. DatabaseManager.LoadData(DatabaseManagerV1,boolean) moves its
 * rows into the JSON device list and may remove them here afterwards.
 */
public class DatabaseManagerV1 extends SQLiteOpenHelper
{
	/**
	 * Removing the rows leaves this file and its empty table in place.
	 */
	public static final String DATABASE_NAME="device.db";
	public static final int DATABASE_VERSION=1;
	public static final String TABLE_DEVICE="device";
	
	public DatabaseManagerV1(Context context)
	{
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// IF NOT EXISTS keeps the rows of a file that already holds the table.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_DEVICE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER)");
	}
	
	/**
	 * Only version 1 exists, so nothing needs migrating while DATABASE_VERSION stays 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
	{}
	
	/**
	 * Leaves the database open: DatabaseManager still reads its cursor from the same connection.
	 */
	public boolean removeDeviceByUID(String uid)
	{
		try
		{
			SQLiteDatabase db=getWritableDatabase();
			// Removes every row with this UID, whatever its channel, and returns true when at
			// least one row went.
			return db.delete(TABLE_DEVICE,"dev_uid=?",new String[]{uid})>0;
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
	
	public static String get_appver(Context context)
	{
		try
		{
			// Any failure of the package lookup is logged and gives "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return "";
	}
}
