/*
 * Exercises DatabaseManager's static device list. It covers saving to a JSON file and loading back
 * devices, system info and snapshot bitmaps, and falling back to the ".backup" file when the
 * primary is damaged. It also covers lookup and removal by uid and channel, and migration of rows
 * from the SQLite table DatabaseManagerV1 opens. setUp points each test at a new file and loads it
 * before it exists, which empties the list the tests share.
 */
package com.torsavio.partial;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torsavio.cloud.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest
{
	/**
	 * Gives each test its own directory, deleted after the test.
	 */
	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	private String file;

	@Before
	public void setUp() throws Exception
	{
		file=new File(tmp.getRoot(),"devices.json").getPath();
		DatabaseManager.LoadData(file);	// no file yet: empties the list
	}

	/**
	 * Uid doubles as name and id, and the view password and channel follow ch, so reloaded devices
	 * can be told apart; 300 and 2 come back as TpnsInterval and VideoQuality.
	 */
	private static DeviceInfo device(String uid,int ch)
	{
		return new DeviceInfo(0L,uid,"cam "+uid,uid,"admin","pw"+ch,"",300,2,ch,null);
	}

	@Test
	public void savesAndLoadsDevicesAndSystemInfoWithBackupFallback()
	{
		DeviceInfo a=device("UIDA",0);
		// An 8x6 bitmap, so its width after reloading shows the snapshot was stored.
		a.Snapshots[0]=Bitmap.createBitmap(8,6,Bitmap.Config.ARGB_8888);
		a.DeviceModelName="M1";
		DatabaseManager.Add(a);
		DatabaseManager.Add(device("UIDB",1));
		DatabaseManager._SystemInfo._Account="user1";
		assertTrue(DatabaseManager.SaveData(file));

		// Cleared so the assertion after LoadData proves the account came from the file.
		DatabaseManager._SystemInfo._Account="";
		assertTrue(DatabaseManager.LoadData(file));
		assertEquals(2,DatabaseManager.DataCount());
		assertEquals("user1",DatabaseManager._SystemInfo._Account);
		DeviceInfo b=DatabaseManager.Get("UIDB",1);
		assertEquals("cam UIDB",b.NickName);
		assertEquals("pw1",b.ViewPassword);
		assertEquals(300,b.TpnsInterval);
		assertEquals(2,b.VideoQuality);
		DeviceInfo a2=DatabaseManager.Get("UIDA",0);
		assertEquals("M1",a2.DeviceModelName);
		assertEquals(8,a2.Snapshots[0].getWidth());

		// damaged primary file: the ".backup" copy is read
		Tools.Bytes2File(file,"[{\"UID\":".getBytes());
		// The primary now holds a cut-off JSON array, yet the load succeeds with both devices,
		// which the test takes as read from the ".backup" copy.
		assertTrue(DatabaseManager.LoadData(file));
		assertEquals(2,DatabaseManager.DataCount());

		// both damaged: load fails and leaves the list empty
		Tools.Bytes2File(file+".backup","garbage".getBytes());
		// With both files unreadable, LoadData returns false and the list is emptied, not kept
		// from the last load.
		assertFalse(DatabaseManager.LoadData(file));
		assertEquals(0,DatabaseManager.DataCount());
	}

	@Test
	public void getAndRemoveByUidAndChannel()
	{
		DeviceInfo a0=device("UIDA",0),a1=device("UIDA",1);
		DatabaseManager.Add(a0);
		DatabaseManager.Add(a1);
		DatabaseManager.Add(device("UIDB",0));

		assertSame(a1,DatabaseManager.Get("UIDA",1));
		// UIDA has no channel 3, so Get falls back to the first device added with that uid.
		assertSame(a0,DatabaseManager.Get("UIDA",3));	// no such channel: first of the uid
		assertNull(DatabaseManager.Get("UIDC",0));

		assertSame(a1,DatabaseManager.Remove("UIDA",1));
		// The same uid and channel a second time find nothing and give null.
		assertNull(DatabaseManager.Remove("UIDA",1));
		assertSame(a0,DatabaseManager.Remove("UIDA",-1));	// any channel
		assertNull(DatabaseManager.Get("UIDA",0));
		assertEquals(1,DatabaseManager.DataCount());
	}

	@Test
	public void migratesAndRemovesRowsOfTheOldTable()
	{
		// Opened on the Robolectric application; its "device" table is filled below with two rows
		// in the old column layout.
		DatabaseManagerV1 helper=new DatabaseManagerV1(RuntimeEnvironment.getApplication());
		ByteArrayOutputStream png=new ByteArrayOutputStream();
		Bitmap.createBitmap(4,4,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG,100,png);
		SQLiteDatabase db=helper.getWritableDatabase();
		for(int n=0;n<2;n++)
		{
			ContentValues v=new ContentValues();
			v.put("dev_nickname","old"+n);
			v.put("dev_uid","OLDUID"+n);
			v.put("dev_name","OLDUID"+n);
			v.put("view_acc","admin");
			v.put("view_pwd","secret"+n);
			v.put("event_notification",0);
			v.put("camera_channel",n);
			// Only row 0 has a PNG snapshot; row 1's null snapshot checks that migration copes
			// without one.
			v.put("snapshot",n==0 ? png.toByteArray() : null);
			// Stored as n, so row 0 gives ShowTipsForFormatSDCard false and row 1 true, as
			// asserted below.
			v.put("ask_format_sdcard",n);
			db.insert("device",null,v);
		}

		assertTrue(DatabaseManager.LoadData(helper,true));
		assertEquals(2,DatabaseManager.DataCount());
		DeviceInfo d=DatabaseManager.Get("OLDUID1",1);
		assertEquals("old1",d.NickName);
		assertEquals("secret1",d.ViewPassword);
		assertTrue(d.ShowTipsForFormatSDCard);
		// The old rows carry no interval column, yet migrated devices get 180.
		assertEquals(180,d.TpnsInterval);
		assertEquals(4,DatabaseManager.Get("OLDUID0",0).Snapshots[0].getWidth());
		assertFalse(DatabaseManager.Get("OLDUID0",0).ShowTipsForFormatSDCard);

		// After the load the old table is empty, so migrated rows are removed from it.
		assertEquals(0,helper.getReadableDatabase().query("device",null,null,null,null,null,null).getCount());
	}
}
