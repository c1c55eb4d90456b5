/*
 * Loads and saves the device list held in the inherited _DataList, together with one shared
 * SystemInfo settings record. Devices come either from an older SQLite "device" table through a
 * helper, or from a JSON array file. SaveData writes the settings record first, then one object
 * per device, and writes the same bytes to the file and to a ".backup" copy. LoadData falls back
 * to that copy when the main file's text cannot be parsed. Get and Remove find entries by uid and
 * channel index, and each of these operations holds the _DataList lock.
 */
package com.torsavio.partial;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.Tools;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager extends DataManager
{
	/**
	 * Settings record stored in the same JSON array as the devices; its "DataItemType" value
	 * "SystemInfo" is what lets LoadData(String) send it here instead of building a device.
	 */
	public static class SystemInfo extends AbstractObject.IDataItem
	{
		protected String _DataItemType="SystemInfo";
		public String _Account="";				//账号
		public String _Password="";				//密码
		public String _UDID="";					//终端ID
		public String _Token="";
		public String _PrevSelectedDevice="";
		public String _ServerURL="www.camera-service.example";
		
		public String _RemoteDebuggerURL="debugger.camera-service.example";
		public boolean _IsDebuggerMode=false;
		public boolean _IsAutoLogin=true;
		public int _RemoteDebuggerPort=1883;
		public JSONObject _ExtObject=null;
		
		/**
		 * A null object returns false and leaves every field unchanged; missing keys take the
		 * listed defaults, and a missing RemoteDebuggerURL loads as an empty string rather than
		 * the field's initial value.
		 */
		@Override
		public boolean LoadFromJSONObject(JSONObject obj)
		{
			try
			{
				if(obj!=null)
				{
					_ServerURL=obj.optString("ServerURL","www.camera-service.example");
					_Account=obj.optString("Account","");
					_Password=obj.optString("Password","");
					_Token=obj.optString("Token","");
					_UDID=obj.optString("UDID","");
					_PrevSelectedDevice=obj.optString("PrevSelectedDevice","");
					_IsAutoLogin=obj.optBoolean("IsAutoLogin",true);
					_IsDebuggerMode=obj.optBoolean("IsDebuggerMode",false);
					_RemoteDebuggerURL=obj.optString("RemoteDebuggerURL","");
					_RemoteDebuggerPort=obj.optInt("RemoteDebuggerPort",1883);
					_ExtObject=obj.optJSONObject("ExtObject");
					// A missing or non-object ExtObject becomes an empty object, so after a
					// successful load ToJSONObject writes an object instead of dropping the key.
					if(_ExtObject==null)
						_ExtObject=new JSONObject();
					return true;
				}
			}
			catch(Exception e)
			{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			return false;
		}
		
		@Override
		public JSONObject ToJSONObject()
		{
			try
			{
				JSONObject result=new JSONObject();
				result.put("ServerURL",_ServerURL);
				result.put("Account",_Account);
				result.put("Password",_Password);
				result.put("Token",_Token);
				result.put("UDID",_UDID);
				// The type tag is written so that a later LoadData(String) sends this entry back
				// into _SystemInfo.
				result.put("DataItemType",_DataItemType);
				result.put("PrevSelectedDevice",_PrevSelectedDevice);
				result.put("IsAutoLogin",_IsAutoLogin);
				
				result.put("IsDebuggerMode",_IsDebuggerMode);
				result.put("RemoteDebuggerURL",_RemoteDebuggerURL);
				result.put("RemoteDebuggerPort",_RemoteDebuggerPort);
				
				result.put("ExtObject",_ExtObject);
				return result;
			}
			catch(Exception e)
			{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			return null;
		}
		
		/**
		 * Copies only the three debugger fields; account, password, token and the other fields
		 * keep their values. A non-SystemInfo or null argument throws inside the try, so the
		 * method returns false.
		 */
		@Override
		public boolean Assign(AbstractObject.IDataItem other)
		{
			try
			{
				SystemInfo otherInfo=(SystemInfo)other;
				_IsDebuggerMode=otherInfo._IsDebuggerMode;
				_RemoteDebuggerURL=otherInfo._RemoteDebuggerURL;
				_RemoteDebuggerPort=otherInfo._RemoteDebuggerPort;
				return true;
			}
			catch(Exception e)
			{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			return false;
		}
		
		@Override
		public boolean IsEmpty()
		{
			try
			{
				if(_RemoteDebuggerURL.length()>0)
					return true;
			}
			catch(Exception e)
			{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			return false;
		}
		
		@Override
		public boolean Equals(AbstractObject.IDataItem other)
		{
			return true;
		}
	}
	/**
	 * Shared settings instance: LoadData(String) fills it and SaveData always writes it as the
	 * first array element.
	 */
	public static SystemInfo _SystemInfo=new SystemInfo();
	
	private DatabaseManager()
	{}
	
	public static boolean LoadData(DatabaseManagerV1 helper,boolean isRemove)
	{
		try
		{
			synchronized(_DataList)
			{
				try
				{
					// A null helper returns false before the list is cleared, so the current
					// entries survive.
					if(helper==null)
						return false;
					else
					{
						_DataList.clear();
						Tools.Log_2.Print(2,"Try to LoadData From OLD Database");
						SQLiteDatabase db=helper.getReadableDatabase();
						
						// Each column's position in this array is the index the cursor getters
						// below use, so reordering it changes which value each getter reads.
						String[] columns={"_id","dev_nickname","dev_uid","dev_name","dev_pwd","view_acc","view_pwd","event_notification","camera_channel","snapshot","ask_format_sdcard"};
						String selection=null;
						String[] selectionArgs=null;
						String groupBy=null;
						String having=null;
						// The LIMIT is placed in the ORDER BY argument, so rows come in _id order
						// and at most 16 are read.
						String sortOrder="_id LIMIT 16";
						Cursor cursor=db.query("device",columns,selection,selectionArgs,groupBy,having,sortOrder);
						while(cursor.moveToNext())
						{
							// Each row has its own try, so one bad row is skipped while the other
							// rows still load.
							try
							{
								long itemId=cursor.getLong(0);
								String dev_nickname=cursor.getString(1);
								String dev_uid=cursor.getString(2);
								String view_acc=cursor.getString(5);
								String view_pwd=cursor.getString(6);
								int event_notification=cursor.getInt(7);
								int camera_channel=cursor.getInt(8);
								byte[] snapshot=cursor.getBlob(9);
								int ask_format_sdcard=cursor.getInt(10);
								
								Bitmap snapshotImage=null;
								if(snapshot!=null && snapshot.length>0)
									snapshotImage=Tools.DecodeImage(snapshot);
								
								DeviceInfo device=new DeviceInfo(itemId,dev_uid,dev_nickname,dev_uid,view_acc,view_pwd,"",event_notification,camera_channel,snapshotImage);
								// Columns missing from the old table get fixed values: interval
								// 180 and quality 1. The SD-card prompt is on only when that
								// column equals exactly 1.
								device.ShowTipsForFormatSDCard=ask_format_sdcard==1;
								device.TpnsInterval=180;
								device.VideoQuality=1;
								Add(device);
								
								// With isRemove set, each row is deleted from the old database
								// right after its device is added, matched by uid.
								if(isRemove)
									helper.removeDeviceByUID(dev_uid);
							}
							catch(Exception e)
							{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
						}
						cursor.close();
						db.close();
						
						return true;
					}
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
	
	public static boolean LoadData(String fileName)
	{
		try
		{
			synchronized(_DataList)
			{
				try
				{
					// The list is emptied before reading, so a failed load leaves it empty, not
					// holding the old entries.
					_DataList.clear();
					JSONArray array=null;
					byte[] b=Tools.File2Bytes(fileName);
					// Only an exception while parsing the main file's text leads to the ".backup"
					// file; a read that returns null or no bytes leaves array null, and the load
					// fails.
					try
					{
						if(b!=null && b.length>0)
						{
							array=new JSONArray(new String(b,Charset.defaultCharset()));
						}
					}
					catch(Exception e)
					{
						Tools.Log_2.Print(3,"Load DeviceInfo from Backup : "+fileName);
						b=Tools.File2Bytes(fileName+".backup");
						if(b!=null && b.length>0)
						{
							array=new JSONArray(new String(b,Charset.defaultCharset()));
						}
					}
					
					if(array!=null)
					{
						Tools.Log_2.Print(2,"Try to Load DeviceInfo from : "+fileName);
						for(int n=0;n<array.length();n++)
						{
							try
							{
								JSONObject obj=array.getJSONObject(n);
								
								String type=obj.optString("DataItemType","");
								// Entries that are not SystemInfo become devices and are kept only
								// with a non-empty UID. For example, [SystemInfo, device with UID
								// ""] loads the settings, drops the device and still returns true.
								if(type.equals("SystemInfo"))
									_SystemInfo.LoadFromJSONObject(obj);
								else//DeviceInfo
								{
									DeviceInfo device=new DeviceInfo(obj);
									if(device.UID.length()>0)
										_DataList.add(device);
								}
								
							}
							catch(Exception e)
							{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
						}
						
						// Success depends on the array length, not on how many entries were
						// accepted.
						if(array.length()>0)
						{
							Tools.Log_2.Print(2,"LoadData DeviceInfo to : "+fileName+" Success!");
							return true;
						}
					}
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
				// Reached when array is null or empty, or when an exception left the inner block.
				Tools.Log_2.Print(4,"LoadData DeviceInfo to : "+fileName+" fail!");
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
	
	public static boolean SaveData(String fileName)
	{
		try
		{
			synchronized(_DataList)
			{
				try
				{
					JSONArray array=new JSONArray();
					array.put(_SystemInfo.ToJSONObject());
					for(int n=0;n<_DataList.size();n++)
						array.put(_DataList.get(n).ToJSONObject());
					
					// The bytes use the platform default charset, the same charset LoadData
					// decodes with.
					byte[] b=array.toString().getBytes(Charset.defaultCharset());
					Tools.Bytes2File(fileName,b);
					// The backup gets the same bytes, written after the main file.
					Tools.Bytes2File(fileName+".backup",b);
					
					Tools.Log_2.Print(0,"Save DeviceInfo to : "+fileName);
					return true;
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
				Tools.Log_2.Print(4,"Save DeviceInfo to : "+fileName+" fail");
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return false;
	}
	
	/**
	 * Always returns true at once, and the result of SaveData is discarded; overlapping saves
	 * still run one at a time because SaveData holds the _DataList lock.
	 */
	public static boolean SaveDataAsync(final String _fn)
	{
		try
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					SaveData(_fn);
				}
			}).start();
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return true;
	}
	
	public static DeviceInfo Get(String uid,int cameraIndex)
	{
		try
		{
			synchronized(_DataList)
			{
				try
				{
					// First pass needs both uid and channel. The second pass takes any entry with
					// that uid. For example, with (A,0) and (A,1), Get(A,1) returns (A,1), while
					// Get(A,5) falls back to (A,0).
					for(int n=0;n<_DataList.size();n++)
					{
						DeviceInfo item=(DeviceInfo)_DataList.get(n);
						if(item!=null && item.UID.equals(uid) && item.ChannelIndex==cameraIndex)
							return item;
					}
					
					for(int n=0;n<_DataList.size();n++)
					{
						DeviceInfo item=(DeviceInfo)_DataList.get(n);
						if(item!=null && item.UID.equals(uid))
							return item;
					}
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
	
	public static DeviceInfo Remove(String uid,int cameraIndex)
	{
		try
		{
			synchronized(_DataList)
			{
				try
				{
					for(int n=0;n<_DataList.size();n++)
					{
						DeviceInfo item=(DeviceInfo)_DataList.get(n);
						// A negative cameraIndex matches any channel; only the first match is
						// removed and returned, and a miss returns null.
						if(item!=null && item.UID.equals(uid) && (cameraIndex<0 || item.ChannelIndex==cameraIndex))
						{
							_DataList.remove(n);
							return item;
						}
					}
				}
				catch(Exception e)
				{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
			}
		}
		catch(Exception e)
		{Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());}
		return null;
	}
}
