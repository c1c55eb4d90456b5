/*
 * Keeps this device's push registration in step with a push server: it holds the messaging token,
 * sender ID, package and device-info file name in static fields and mirrors them into
 * SharedPreferences named after the service. RegistryGCM or RegistryGCMByUUID must run first, or
 * ReadProperies after a restart, because later calls read the shared _Parent context and token.
 * Each bind or unbind request gets its own ThreadTPNS, which posts a JSON body through HttpTool on
 * a background thread. A bind that gets a 200 or 204 reply stores the current time in seconds as
 * the last registration time, and an unbind stores 0. As a service it also goes to the foreground
 * on creation.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * Every member except onCreate is static, so all instances and callers share one registration
 * state.
 */
public class MarsPushMessageService2 extends FirebaseMessagingService
{
	/**
	 * Context used for preferences, the device UDID and network checks; while it is null, property
	 * reads return "" and writes do nothing.
	 */
	public static Context		_Parent					= null;

	public static String		_GCMToken				= "";
	public static String		_SenderID				= "";
	public static String 		_PackageName			= "";
	public static String 		_DeviceInfoFileName		= "";
	/**
	 * The system property overrides the default base URL; "/binddevice?" or "/unbinddevice?" is
	 * appended to it.
	 */
	public static String 		_ServerURL				= System.getProperty("mycamview.push.mars", "http://pushmsg.vendor.example:8888/tpns");
	/**
	 * Kept as a string of epoch seconds, or "0" after an unbind.
	 */
	public static String 		_PrevRegTime			= "";
	public static String 		_ServiceName			= "";
	private static Class<?> 	_MainClass				= null;
	private static PowerManager.WakeLock sWakeLock;
	private static final Object LOCK = MarsPushMessageService.class;

	/**
	 * Keys in the SharedPreferences file whose name is _ServiceName.
	 */
	private final static String PROPERTY_REG_PREVREGTIME = "MARS_REG_PREVREGTIME" ;
	private final static String PROPERTY_REG_SENDERID    = "MARS_REG_SENDERID" ;
	private final static String PROPERTY_REG_GCMID       = "MARS_REG_GCMID" ;
	private final static String PROPERTY_REG_PACKAGE     = "MARS_REG_PACKAGE" ;
	private final static String PROPERTY_REG_DEVINFOFILE = "MARS_REG_DEVINFOFILE" ;

	/**
	 * Sets the shared static service name and main class; an empty or null name falls back to this
	 * class's full name through ResetServiceName.
	 */
	public MarsPushMessageService2(String serviceName, Class<?> mainClass)
	{
		try
		{
			_ServiceName	= serviceName ;
			_MainClass		= mainClass;
			ResetServiceName();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * Starts in the foreground straight away with notification ID 1, using a channel whose
	 * importance is none so its notification is not shown.
	 */
	@Override
	public void onCreate()
	{
		try
		{
			super.onCreate();
			final String CHANNEL_ID = "MarsPushMsg";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
			}
			Intent notificationIntent = new Intent(this, _MainClass);
			// The Intent targets _MainClass, which the constructor sets; FLAG_NO_CREATE only looks
			// up an existing matching PendingIntent rather than making one.
			PendingIntent PendingIntent_1 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			Notification notification =
					new NotificationCompat.Builder(this, CHANNEL_ID).
							setSmallIcon(getApplicationInfo().icon).
							setContentIntent(PendingIntent_1).
							build();
			startForeground(1, notification);

	        Tools.Log_2.Print(0, "IOTCGCMService Create");
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	public static void SetServerURL(String ServerURL)
	{
		try
		{
			_ServerURL = ServerURL;
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * The fallback name comes from an anonymous class's enclosing class, giving
	 * "com.torsavio.partial.MarsPushMessageService2"; it is also the preferences file name, so
	 * changing it loses stored values.
	 */
	private static void ResetServiceName()
	{
		try
		{
			if (_ServiceName == null || _ServiceName.length() <= 0)
				_ServiceName = new Object() {}.getClass().getEnclosingClass().getName();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * Returns true once the values are stored and the bind threads are started; it does not wait
	 * for the server, whose replies only reach the log.
	 */
	public static boolean RegistryGCM(Context parent, String senderId, String gcmToken, String packageName, String deviceInfoFileName)
	{
		boolean isSuccess = false;
		try
		{
			ResetServiceName();
			if (_ServiceName.length() > 0)
			{
				_Parent					= parent;
				_SenderID				= senderId;
				_GCMToken				= gcmToken;
				_PackageName			= packageName;
				_DeviceInfoFileName		= deviceInfoFileName;

				// Persisting before binding lets ReadProperies restore the token after a restart
				// even if the bind request fails.
				WriteProperies();
				// A null uuid makes RegGCMToken bind every device held by DatabaseManager.
				RegGCMToken(packageName, null, 0);
				Tools.Log_2.Print(2, _ServiceName + "  registry GCM token : " + gcmToken);
				isSuccess = true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return isSuccess;
	}
	/**
	 * Binds one device by uuid with the given interval instead of walking the device database.
	 */
	public static boolean RegistryGCMByUUID(Context parent, String senderId, String gcmToken, String packageName, String uuid, int tpnsInterval)
	{
		boolean isSuccess = false;
		try
		{
			ResetServiceName();
			if (_ServiceName.length() > 0)
			{
				_Parent					= parent;
				_SenderID				= senderId;
				_GCMToken				= gcmToken;
				_PackageName			= packageName;
				// WriteProperty skips empty values, so a file name stored earlier stays on disk
				// while the in-memory value is "".
				_DeviceInfoFileName		= "";

				WriteProperies();
				RegGCMToken(packageName, uuid, tpnsInterval);
				Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + gcmToken);
				isSuccess = true;
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return isSuccess;
	}
	/**
	 * Stores the context, then reloads from preferences only when the token, sender ID or package
	 * is still empty; fields already set in memory are kept.
	 */
	public static void ReadProperies(Context parent)
	{
		try
		{
			_Parent = parent;

			ResetServiceName();
			if (_GCMToken.length() <= 0 || _SenderID.length() <= 0 || _PackageName.length() <= 0)
			{
				_PrevRegTime			= ReadProperty(PROPERTY_REG_PREVREGTIME);
				_SenderID				= ReadProperty(PROPERTY_REG_SENDERID);
				_GCMToken				= ReadProperty(PROPERTY_REG_GCMID);
				_PackageName			= ReadProperty(PROPERTY_REG_PACKAGE);
				_DeviceInfoFileName		= ReadProperty(PROPERTY_REG_DEVINFOFILE);
				Tools.Log_2.Print(2, "------------------------------------------------------------------------");
				Tools.Log_2.Print(2, _ServiceName + " read GCM token : "			+ _GCMToken);
				Tools.Log_2.Print(2, _ServiceName + " read Sender ID : "			+ _SenderID);
				Tools.Log_2.Print(2, _ServiceName + " read Package : "				+ _PackageName);
				Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : "	+ _DeviceInfoFileName);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	/**
	 * The value is written as decimal text, e.g. 1700000000 becomes "1700000000".
	 */
	public static void UpdateRegTime(long regServerTime)
	{
		try
		{
			_PrevRegTime = "" + regServerTime;
			WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
    private static void WriteProperies()
    {
    	try
		{
			WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
			WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
			WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
			WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
			WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
    }
	/**
	 * Returns "" when no context is set, null for an empty key, and otherwise the stored string or
	 * "" if the key is absent.
	 */
	private static String ReadProperty(String key)
	{
		try
		{
			if (_Parent == null) return "" ;

			if(key.length() <= 0) return null ;

			SharedPreferences SPref = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE) ;
			String value = SPref.getString(key, "");

			if (value.length() >= 0) return value;
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return "";
	}
	/**
	 * Writes one key synchronously with commit, so the value is on disk before the call returns.
	 */
	private static void WriteProperty(String key, String value)
	{
		try
		{
			if (_Parent == null) return;

			// Empty values are never written, so an empty string cannot clear a stored entry.
			if(key.length() <= 0 || value.length() <= 0)return ;

			SharedPreferences SPref = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE) ;
			SharedPreferences.Editor SPefEdit = SPref.edit() ;

			SPefEdit.putString(key, value) ;
			SPefEdit.commit() ;
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
    /**
     * Posts a JSON body and returns the reply text, or "" on no network, a null URL, a status
     * other than 200 or 204, or an exception.
     */
    private static class HttpTool
    {
    	private Context	_Context	= null;

    	public HttpTool(Context context)
    	{
    		_Context = context;
    	}
    	@SuppressWarnings("deprecation")
		private boolean IsConnected()
    	{
    		try
    		{
    			if (_Context == null) return false;
    			ConnectivityManager cm = ((ConnectivityManager)(_Context.getSystemService(Context.CONNECTIVITY_SERVICE)));
    			NetworkInfo info = cm.getActiveNetworkInfo();
    			if (info != null && info.isConnected()) return true;
    		}
    		catch (Exception e)
    		{
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
    		return false;
    	}
    	private String Post(String URLCmd, JSONObject payloadMsg)
    	{
    		int 		respCode 		= 0;
    		String 		respData 		= "";
    		HttpClient	httpClient		= null;
			PostMethod	postMethod		= null;

    		try
    		{
    			// Checks the active network first so that no request is attempted while the device
    			// is offline.
    			if (URLCmd != null && IsConnected())
    			{
	        		httpClient = new HttpClient();
	        		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
	        		httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);
	        		postMethod = new PostMethod(URLCmd);
	        		postMethod.setRequestHeader("Keep-alive","false");
	        	    postMethod.setRequestHeader("Connection","close");
	        	    postMethod.setRequestHeader("Content-Type","application/json; charset=UTF-8");

	        	    postMethod.setRequestBody(payloadMsg.toString());

	        		respCode = httpClient.executeMethod(postMethod);
	    			// A 204 reply usually has no body, so respData stays "" and callers read it as
	    			// empty even though the registration time is updated.
	    			if (respCode == HttpStatus.SC_OK || respCode == HttpStatus.SC_NO_CONTENT)
	    			{
		   				byte[] resp	= postMethod.getResponseBody();
		   	            if (resp != null)
		   	            	respData = new String(resp, "UTF-8");
		   	            // Only bind URLs store a real time; an unbind stores 0, which
		   	            // WriteProperty saves as "0".
		   	            UpdateRegTime((URLCmd.contains("unbinddevice") == false) ? System.currentTimeMillis() / 1000 : 0);
	    			}
	    			else
	    			{
	    				// On other statuses the connection is released and idle ones are closed at
	    				// once, so no socket stays open.
	    				httpClient.getHttpConnectionManager().closeIdleConnections(0);
	    				postMethod.releaseConnection();
	    			}
    			}
    		}
    		catch (Exception e)
    		{
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
    		// SUCCESS means only that the reply body was non-empty.
    		Tools.Log_2.Print(2, "HTTP " + ("Post") + " : " + ((respData.length() > 0) ? "SUCCESS" : "FAIL") + " --> " + URLCmd);
    		return respData;
    	}
    }
    /**
     * Each instance serves one request, because a Thread can be started only once; callers create
     * a new one for every bind or unbind.
     */
    private static class ThreadTPNS extends Thread
	{
		private Context			_Context	= null;
		private String			_URLCmd		= "";
		private JSONObject		_Payload	= null;

		public ThreadTPNS(Context context)
		{
			_Context = context;
		}

		public void UpdateDevice(String udid, String appid, String token, String uuid, int tpnsInterval)
		{
			try
			{
				// A bind with any empty argument returns without starting the thread, so nothing
				// is sent.
				if (udid.length() <= 0 || appid.length() <= 0 || token.length() <= 0 || uuid.length() <= 0) return;
				_URLCmd		= _ServerURL + "/binddevice?";
				_Payload	= new JSONObject();
				_Payload.put("udid", udid);
				_Payload.put("appid", appid);
				_Payload.put("token", token);
				_Payload.put("uuid", uuid);
				_Payload.put("interval", tpnsInterval);
				_Payload.put("os", "android");
				Tools.Log_2.Print(2, "UpdateDevices to GCMServer : " + _URLCmd);
				start();
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		/**
		 * Unlike the bind, it sends without checking for empty arguments, so an empty token or
		 * uuid is still posted.
		 */
		public void RemoveDevice(String udid, String appid, String token, String uuid)
		{
			try
			{
				_URLCmd		= _ServerURL + "/unbinddevice?";
				_Payload	= new JSONObject();
				_Payload.put("udid", udid);
				_Payload.put("appid", appid);
				_Payload.put("token", token);
				_Payload.put("uuid", uuid);
				_Payload.put("os", "android");
	    		Tools.Log_2.Print(2, "RemoveDevice from GCMServer : " + _URLCmd);
				start();
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		@Override
		public void run()
		{

			try
			{
				if (_Context == null || _Payload == null) return;

				// The loop makes a single attempt; an empty reply reaches continue and the thread
				// ends with nothing more than the log line from Post.
				for (int i = 0; i < 1; i++)
				{
					String respData = new HttpTool(_Context).Post(_URLCmd, _Payload);
		    		if (respData == null || respData.length() <= 0) continue;
		    		Tools.Log_2.Print(2, "TPNS call API Respone : " + respData);
		    		return;
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
	}
    /**
     * Nothing happens until a token is known; with a null uuid, every stored device is bound, each
     * on its own thread.
     */
    public static void RegGCMToken(String appid, String uuid, int tpnsInterval)
    {
    	try
    	{
			if (_GCMToken.length() <= 0) return;

			//從資料庫的共享檔案取得所有device資料
			if (uuid == null && DatabaseManager.DataCount() < 0) DatabaseManager.LoadData(_DeviceInfoFileName);

			//未指定uuid時，為資料庫中的每個device註冊
			if (uuid == null)
			{
				// Two stored devices, for example, start two threads that post concurrently, each
				// with that device's UID and TpnsInterval.
				for (int i = 0 ; i < DatabaseManager.DataCount(); i++)
				{
					DeviceInfo devInfoObj = (DeviceInfo)DatabaseManager.Get(i);
					new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), appid, _GCMToken, devInfoObj.UID, devInfoObj.TpnsInterval);
				}
			}
			else
			{
				// With an explicit uuid, only that device is bound.
				new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), appid, _GCMToken, uuid, tpnsInterval);
			}
		}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    //--------------------------------------------------------------------------------------------
    //用此方法更新與註銷Subscription
    //--------------------------------------------------------------------------------------------
    public static void UpdateDevice(String uid, int tpnsInterval)
    {
    	try
    	{
    		// Uses the package name saved at registration as appid; the other overload takes appid
    		// from the caller.
    		if (_GCMToken.length() <= 0) return;
    		new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, uid, tpnsInterval);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    public static void UpdateDevice(String appid, String uid, int tpnsInterval)
    {
    	try
    	{
    		if (_GCMToken.length() <= 0) return;

    		new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), appid, _GCMToken, uid, tpnsInterval);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    /**
     * Unbinds using the stored package name; there is no token check, so an empty token reaches
     * ThreadTPNS as is.
     */
    public static void RemoveDevice(String uid)
    {
    	try
    	{
    		new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, uid);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    public static void RemoveDevice(String appid, String uid)
    {
    	try
    	{
    		new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), appid, _GCMToken, uid);
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
   	/**
   	 * Both onCustomMessage overloads have empty bodies.
   	 */
   	public static void onCustomMessage(Intent data)
	{
	}
   	public static void onCustomMessage(RemoteMessage remoteMessage)
	{
	}
}
