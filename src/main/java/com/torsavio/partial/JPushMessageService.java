/*
 * Registers this device's push token with a push server over HTTP and keeps the registration state
 * in SharedPreferences. All state is static: the constructor sets the service name, which also
 * names the preferences file, and a RegistryJPush call stores the context, token and package
 * before any bind or unbind can send. Each bind or unbind builds a JSON payload in a new
 * ThreadTPNS, which posts it on its own thread through HttpTool; a successful post updates the
 * stored registration time. ReadProperies restores the stored fields when the token or package is
 * not held in memory.
 */
package com.torsavio.partial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class JPushMessageService {
	/**
	 * Base URL for the bind and unbind endpoints; the system property, when set, takes precedence
	 * over the built-in default, and SetServerURL can replace it at run time. Each thread reads it
	 * when its command is built, so a change affects only later requests.
	 */
	public static String _ServerURL = System.getProperty("mycamview.push.jpush", "http://pushserver.example:8888/tpns");

	/**
	 * Context for preference access and connectivity checks; the property read and write helpers
	 * do nothing while it is null.
	 */
	public static Context _Parent = null;
	private static Class<?> _MainClass = null;
	/**
	 * Also used as the SharedPreferences file name, so changing it after registration reads and
	 * writes a different file.
	 */
	public static String _ServiceName = "";
	/**
	 * Keys under which the registration fields are stored in the preferences file named by the
	 * service name.
	 */
	private static final String PROPERTY_REG_PREVREGTIME = "MARS_REG_PREVREGTIME";
	private static final String PROPERTY_REG_JPUSHID = "MARS_REG_JPUSHID";
	private static final String PROPERTY_REG_PACKAGE = "MARS_REG_PACKAGE";
	private static final String PROPERTY_REG_DEVINFOFILE = "MARS_REG_DEVINFOFILE";
    private static final Object LOCK = MarsPushMessageService.class;
    private static PowerManager.WakeLock sWakeLock;
    /**
     * Registration time in seconds as text, or "0" after a successful unbind.
     */
    public static String _PrevRegTime = "";
    public static String _JPushToken = "";
    public static String _PackageName = "";
    public static String _DeviceInfoFileName = "";
    private static boolean _isInit = false;

    /**
     * Only sets static state, so a later instance overwrites the service name and main class for
     * every caller; a null or empty name falls back to this class's qualified name.
     */
    public JPushMessageService(String serviceName, Class<?> mainClass)
    {
    	try
    	{
    		_ServiceName = serviceName;
    		_MainClass = mainClass;
    		ResetServiceName();
    	}
    	catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());                        
        }
    }

    public static void SetServerURL(String serverURL)
    {
    	try
    	{
    		_ServerURL = serverURL;
    	}
    	catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private static class HttpTool
    {
    	private Context _Context = null;
    	
    	public HttpTool(Context context)
    	{
    		_Context = context;
    	}
    	
    	/**
    	 * Returns false when there is no context, no active network or the lookup throws, so a
    	 * post is skipped rather than attempted offline.
    	 */
    	private boolean IsConnected()
    	{
    		try
    		{
    			if (_Context == null)
    				return false;
    			
    	    	ConnectivityManager conMgr = (ConnectivityManager)_Context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    	    	
    	    	NetworkInfo activeInfo = conMgr.getActiveNetworkInfo(); 
    	    	
    	    	if (activeInfo != null && activeInfo.isConnected())
    	    		return true;
    		}
    		catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
    		
    		return false;
    	}
    	    	
    	/**
    	 * Returns the response body as text, or an empty string when the URL is null, the device
    	 * is offline, the status is other than 200 or 204, or the request throws. A 204 with no
    	 * body still updates the registration time, yet returns empty and logs FAIL.
    	 */
    	private String Post(String urlCmd, JSONObject objData)
        {
        	String strJson = "";
        	
        	try
            {
        		byte[] bData = null;
        		
   				if (urlCmd != null && IsConnected() == true)
   				{
   					final HttpClient httpClient = new HttpClient();
   					// Connect and read timeouts of 30000 ms each bound how long the worker thread
   					// can block.
   					httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
   					httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);   														
    				final PostMethod post = new PostMethod(urlCmd);
    				post.setRequestHeader("Keep-alive","false");
    				post.setRequestHeader("Connection", "close");                                
   					post.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
   					post.setRequestBody(objData.toString());
   							
    				int nStatusCode = httpClient.executeMethod(post);
                                
   					if (nStatusCode == HttpStatus.SC_OK || nStatusCode == HttpStatus.SC_NO_CONTENT)
   					{
   						bData = post.getResponseBody();
                        if (bData != null)
                        	strJson = new String(bData, "UTF-8");
                        
                        // unbinding resets the stored registration time
                        UpdateRegTime(urlCmd.contains("unbinddevice") == true ? 0 : System.currentTimeMillis() / 1000);
   					}
   					else
   					{
                   		// On any other status the connection is released without reading the body.
                   		httpClient.getHttpConnectionManager().closeIdleConnections(0);
                        post.releaseConnection();
   					}
   				}
                        
         	}
         	catch (Exception e)
         	{
         		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
         	}
        	
        	Tools.Log_2.Print(2, "HTTP Post : " + ((strJson.length() > 0) ? "SUCCESS" : "FAIL") + " --> " + urlCmd);
        	
        	return strJson;
        }
    }
    
    /**
     * Each instance carries one command and payload and is started once by UpdateDevice or
     * RemoveDevice; a Thread cannot be started twice, so callers create a new instance per
     * request.
     */
    private static class ThreadTPNS extends Thread
    {
    	private Context _Context = null;
		private String _URLCmd = "";
		private JSONObject _Payload = null;
		
        public ThreadTPNS(Context context)
        {
        	_Context = context;
        }
        
        public void UpdateDevice(String udid, String appID, String token, String uuid, int interval)
        {
        	try
        	{
        		// Empty fields end the bind without starting the thread; a null field throws here
        		// and is logged, with the same result.
        		if (udid.length() <= 0 || appID.length() <= 0 || token.length() <= 0 || uuid.length() <= 0)
        			return;
                
        		_URLCmd = _ServerURL + "/binddevice?";
        		
        		_Payload = new JSONObject();
        		
    			_Payload.put("udid", udid);
    			_Payload.put("appid", appID);
    			_Payload.put("token", token);
    			_Payload.put("uuid", uuid);
    			_Payload.put("interval", interval);
    			_Payload.put("os", "jpush");     		
        		
    			Tools.Log_2.Print(2, "UpdateDevices to JPushServer : " + _URLCmd);
    			
        		this.start();
        	}
        	catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        
        public void RemoveDevice(String udid, String appID, String token, String uuid)
        {
        	try
        	{
        		// No fields are checked here; whatever values arrive are sent.
        		_URLCmd = _ServerURL + "/unbinddevice?";
        		
        		_Payload = new JSONObject();
        		
    			_Payload.put("udid", udid);
    			_Payload.put("appid", appID);
    			_Payload.put("token", token);
    			_Payload.put("uuid", uuid);
    			_Payload.put("os", "jpush");
    			
    			Tools.Log_2.Print(2, "RemoveDevice from JPushServer : " + _URLCmd);
    			
        		this.start();
        	}
        	catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
        
		@Override
		public void run()
		{
			try
			{
				// A thread started without a payload or with a null context does nothing.
				if (_Context == null || _Payload == null)
					return;
				
				// The loop makes a single pass, so each request is posted once; a non-empty reply
				// is logged and ends it.
				for (int i=0; i<1; i++)
				{
			        String strMsq = new HttpTool(_Context).Post(_URLCmd, _Payload);     
			        
			        if (strMsq != null)
			        {
			        	if (strMsq.length() > 0)
			        	{
			        		Tools.Log_2.Print(2, "TPNS call API Respone : " + strMsq);
			        		break;
			        	}
			        }
				}
			}
			catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
		}
    }

    /**
     * Sets the flag on the first call with a non-null context and returns it; a null context
     * leaves the flag unchanged, so the result is true if any earlier call initialised.
     */
    public static boolean Init(Context context)
    {
    	try
    	{
    		if (context != null)
    		{
    			if (_isInit == false)
    			{
	            	_isInit = true;
	            	Tools.Log_2.Print(2, "JPush Init : " + _isInit);
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
    	}
    	
    	return _isInit;
    }

    /**
     * Returns an empty string for a non-null context, since Init then yields true, and null for a
     * null context or an exception; no token is looked up.
     */
    public static String GetToken(Context context)
    {
    	try
    	{
    		if (context != null)
    		{
    			if (Init(context) == true)
    				return "";
    		}
    	}
    	catch (Exception ex)
    	{
    		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
    	}
    	
    	return null;
    }

    /**
     * Needs a non-empty service name, which here only the constructor sets, otherwise it returns
     * false without storing anything. _Parent is assigned before WriteProperies because the
     * writers skip while it is null; the bind then runs for each stored device.
     */
    public static boolean RegistryJPush(Context context, String token, String packageName, String deviceInfoFileName)
    {
    	boolean isSuccess = false;
    	
    	try
    	{
    		if (_ServiceName.length() > 0)
    		{
    			Init(context);
    			
    			_Parent = context;
    			
    			_JPushToken = token;
    			_PackageName = packageName;
    			_DeviceInfoFileName = deviceInfoFileName;
    			
    			WriteProperies();
    			
    			RegJPushToken(packageName, null, 0);
    			
    			Tools.Log_2.Print(2, _ServiceName + "  registry JPush token : " + token);
    			isSuccess = true;
    		}
    	}
    	catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            isSuccess = false;    
        }
    	
    	return isSuccess;
    }
    
    /**
     * An empty name becomes the fully qualified name of this class, found through an anonymous
     * class's enclosing class, e.g. com.torsavio.partial.JPushMessageService.
     */
    private static void ResetServiceName()
    {
    	try
    	{
	    	if (_ServiceName == null || _ServiceName.length() <= 0)
	    		_ServiceName = new Object(){}.getClass().getEnclosingClass().getName();
    	}
    	catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
    /**
     * Calls ResetServiceName first, so unlike RegistryJPush it proceeds even when no instance was
     * built. It empties the in-memory device info file name, but because empty values are not
     * written, the stored one keeps its prior value; only the given uuid is bound, with the given
     * interval.
     */
    public static boolean RegistryJPushByUUID(Context context, String token, String packageName, String uuid, int tpnsInterval)
    {
    	boolean isSuccess = false;
    	
    	try
    	{
    		ResetServiceName();
    		
    		if (_ServiceName.length() > 0)
    		{
    			Init(context);
    			
    			_Parent = context;
    			
    			_JPushToken = token;
    			_PackageName = packageName;
    			_DeviceInfoFileName = "";
    			
    			WriteProperies();
    			
    			RegJPushToken(packageName, uuid, tpnsInterval);
    			
    			Tools.Log_2.Print(2, _ServiceName + " registry Jiguang token : " + token);
    			
    			isSuccess = true;
    		}
    	}
    	catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            isSuccess = false;    
        }
    	
    	return isSuccess;
    }
    
	public void onCreate() 
	{
	}
	
	/**
	 * Leaves memory untouched when both token and package name are already held; otherwise it
	 * overwrites all four fields from the file, with empty strings for missing keys.
	 */
	public static void ReadProperies(Context context)
	{
		try
		{
			_Parent = context;
			ResetServiceName();			
			
			if (_JPushToken.length() > 0 && _PackageName.length() > 0)
				return;
			
	    	_PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
			_JPushToken = ReadProperty(PROPERTY_REG_JPUSHID);
	        _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
	        _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
		        
			Tools.Log_2.Print(2, "------------------------------------------------------------------------");
			Tools.Log_2.Print(2, _ServiceName + " read JPush token : " + _JPushToken);
			Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
			Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
		}
		catch (Exception ex)
		{
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
	}
	
	/**
	 * Keeps memory and storage in step; callers pass seconds, e.g. 1234567890123 ms from the clock
	 * is stored as "1234567890", and 0 after an unbind.
	 */
	public static void UpdateRegTime(long newTime)
	{
		try
		{
			_PrevRegTime = "" + newTime;
			WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
		}
		catch (Exception ex)
		{
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
	}
	
	/**
	 * Writes all four fields in memory under their keys; _Parent must already be set for any of
	 * them to be stored.
	 */
	private static void WriteProperies()
    {
		try
		{
			WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
			WriteProperty(PROPERTY_REG_JPUSHID, _JPushToken);
			WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
			WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
		}
		catch (Exception ex)
		{
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
    /**
     * Returns an empty string when no context is set or the key is missing, and null only for an
     * empty key name.
     */
    private static String ReadProperty(String proName)
    {
    	try
		{
	    	if (_Parent == null)
	    		return "";
	    	
	    	if (proName.length() <= 0)
	    		return null;
	    	
	    	SharedPreferences prefs = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
	    	
	    	String strValue = prefs.getString(proName, "");
	    	if (strValue.length() >= 0)
	    		return strValue;
		}
		catch (Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
	    
	    return "";
    }
    
    private static void WriteProperty(String proName, String proValue)
    {
    	try
		{
	    	if (_Parent == null)
	    		return;
	    	
	    	// Empty names or values are never written, so a stored value cannot be cleared through
	    	// this method.
	    	if (proName.length() <= 0 || proValue.length() <= 0)
	    		return;
	    	
	        SharedPreferences.Editor configEditor = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE).edit();
	        configEditor.putString(proName, proValue);
	        // commit writes synchronously, so the value is on disk before the method returns.
	        configEditor.commit();
		}
		catch (Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
    /**
     * Does nothing without a token. With a uuid it binds that one device; with null it loads the
     * device list from the stored file when DataCount reports a negative count, then starts one
     * bind thread per entry, using each entry's UID and interval.
     */
    public static void RegJPushToken(String packageName, String uuid, int tpnsInterval)
    {
    	try
    	{
    		if (_JPushToken.length() <= 0)
    			return;
    		
    		if (uuid == null && DatabaseManager.DataCount() < 0)
    		{
    			DatabaseManager.LoadData(_DeviceInfoFileName);    			
    		}
    		
    		if (uuid == null)
    		{
    			for (int i=0; i<DatabaseManager.DataCount(); i++)
	    		{
    				DeviceInfo deviceInfo = (DeviceInfo)DatabaseManager.Get(i);    				
    				new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, deviceInfo.UID, deviceInfo.TpnsInterval);
	    		}
    		}
    		else
    			new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, uuid, tpnsInterval);
    	}
    	catch (Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
    /**
     * Binds a single device with the held token; nothing is sent until a token has been registered
     * or read back.
     */
    public static void UpdateDevice(String packageName, String uuid, int tpnsInterval)
    {
    	try
    	{
    		if (_JPushToken.length() <= 0)
    			return;
	        
    		new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, uuid, tpnsInterval);
    	}
    	catch (Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
    /**
     * Unbinds with the held token; a successful unbind resets the stored registration time to 0.
     */
    public static void RemoveDevice(String packageName, String uuid)
    {
    	try
    	{
    		if (_JPushToken.length() <= 0)
    			return;
    		
    		new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, uuid);
    	}
    	catch (Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
	public static void onCustomMessage(Intent intent)
    {
    }

    public static void onCustomMessage(RemoteMessage remoteMessage)
    {
	}
}
