/*
 * Keeps a push-registration record and uses it to bind or unbind device UIDs at a push server over
 * JSON POSTs. The record holds the sender id, token, package name, device-info file name and last
 * registration time. It lives in static fields that are mirrored into SharedPreferences named
 * after the service. RegistryGCM and RegistryGCMByUUID fill and persist the statics, then call
 * RegGCMToken, which starts one ThreadTPNS per UID; each thread posts through HttpTool, and a 200
 * or 204 reply writes the registration time back through UpdateRegTime. GCMReceive reroutes an
 * incoming intent to a named service, whose onCreate posts the foreground notification. _Parent
 * must be set first, or every preference read returns "" and every write is skipped.
 */
package com.torsavio.partial;

import android.app.IntentService;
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

import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarsPushMessageService extends IntentService {
    /**
     * Base push-server URL, read from a system property once at class initialisation; ThreadTPNS
     * appends "/binddevice?" to it for every request.
     */
    public  static String _ServerURL = System.getProperty("mycamview.push.mars", "http://push.service.example/api"); //GCM Message Server
    /**
     * The registration statics start as "" rather than null so the length() guards work; while the
     * token is empty, RegGCMToken, UpdateDevice and RemoveDevice return without doing anything.
     */
    public  static String _GCMToken = "";
    public  static String _SenderID = "";
    public  static String _PackageName = ""; //App's package name
    public  static String _PrevRegTime = "";
    public  static String _ServiceName = "";
    public  static String _DeviceInfoFileName = "";
    /**
     * Context used for SharedPreferences, the device UDID and connectivity checks; it is shared by
     * every static method and background thread.
     */
    public  static Context _Parent = null;
    /**
     * Activity class the foreground notification points at; it is set only by the constructor, so
     * onCreate depends on an instance having been built with it.
     */
    private static Class<?> _MainClass = null;
    /**
     * Preference keys for the five persisted fields, all stored in the preferences file named by
     * _ServiceName.
     */
    private static final String PROPERTY_REG_PREVREGTIME = "MARS_REG_PREVREGTIME";
    private static final String PROPERTY_REG_SENDERID = "MARS_REG_SENDERID";
    private static final String PROPERTY_REG_GCMID = "MARS_REG_GCMID";
    private static final String PROPERTY_REG_PACKAGE = "MARS_REG_PACKAGE";
    private static final String PROPERTY_REG_DEVINFOFILE = "MARS_REG_DEVINFOFILE";
    private static final Object LOCK = MarsPushMessageService.class;
    private static PowerManager.WakeLock sWakeLock;

    /**
     * The constructor writes into static fields, so the most recently constructed instance decides
     * the service name and main class for all callers.
     */
    public MarsPushMessageService(String inName, Class<?> MainClass) {
        super(inName);
        try {
            _ServiceName = inName;
            _MainClass = MainClass;
            ResetServiceName();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // On Android O and later a notification must name an existing channel; IMPORTANCE_NONE
            // keeps this one from making sound or showing up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel pushMsgChannel = new NotificationChannel("MarsPushMsg", "MarsPushMsg", NotificationManager.IMPORTANCE_NONE);
                (getSystemService(NotificationManager.class)).createNotificationChannel(pushMsgChannel);
            }

            Intent pushIntent = new Intent(this, _MainClass);
            // With FLAG_NO_CREATE, getActivity returns only an already existing matching
            // PendingIntent, and null otherwise, so the notification may have no tap action.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, pushIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MarsPushMsg")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentIntent(contentIntent);

            Notification notification = builder.build();
            // startForeground is needed here because GCMReceive starts this service with
            // startForegroundService on O and later, which requires the service to go foreground
            // soon after it starts.
            startForeground(1, notification);

            Tools.Log_2.Print(2, "IOTCGCMService Create");
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //------------------------------------------------------------------------------------
    // if  set  a true APIServerURL, GCM registration is only connection to this Server.
    //------------------------------------------------------------------------------------
    private static void SetServerURL(String Server) {
        try {
            _ServerURL = Server;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    private static void ResetServiceName() {
        try {
            // The anonymous class's enclosing class is this class, so an empty name falls back to
            // its fully qualified class name, which also becomes the preferences file name.
            if (_ServiceName == null || _ServiceName.length() <= 0) _ServiceName = new Object() { }.getClass().getEnclosingClass().getName();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //------------------------------------------------------------------------------------
    // Store the GCM registration and bind the token at the push server
    //------------------------------------------------------------------------------------
    public static boolean RegistryGCM(Context parent, String senderID, String gcmToken, String packageName, String deviceFileName) {
        try {
            ResetServiceName();
            if (_ServiceName.length() > 0) {
                _Parent = parent;
                _SenderID = senderID;
                _GCMToken = gcmToken;
                _PackageName = packageName;
                _DeviceInfoFileName = deviceFileName;
                // The values are persisted before any POST is made, so ReadProperies can restore
                // them later even if the server call fails.
                WriteProperies();

                // A null UID list makes RegGCMToken bind every device stored in DatabaseManager,
                // each one with its own interval.
                RegGCMToken(null);
                Tools.Log_2.Print(2, _ServiceName + "  registry GCM token : " + gcmToken);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }

    /**
     * Same as RegistryGCM, except that it binds exactly one given UID with interval 1 and does not
     * consult the device database.
     */
    public static boolean RegistryGCMByUUID(Context parent, String senderID, String gcmToken, String packageName, String uid) {
        try {
            ResetServiceName();
            if (_ServiceName.length() > 0) {
                _Parent = parent;
                _SenderID = senderID;
                _GCMToken = gcmToken;
                _PackageName = packageName;
                _DeviceInfoFileName = "";
                WriteProperies();

                RegGCMToken(uid);
                Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + gcmToken);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return false;
    }

    /**
     * Restores the statics from preferences. GCMReceive calls this when _Parent is still null, for
     * example in a process where no registration call has run yet.
     */
    public static void ReadProperies(Context parent) {
        try {
            _Parent = parent;
            ResetServiceName();
            // The in-memory record counts as complete only when the token, sender id and package
            // name are all non-empty; if any one of them is empty, all five fields are reloaded.
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0) return;

            _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
            _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
            _GCMToken = ReadProperty(PROPERTY_REG_GCMID);
            _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
            _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);

            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
            Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
            Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Stores epoch seconds after a successful bind, or 0 after an unbind. "0" is a non-empty
     * string, so WriteProperty does store it.
     */
    public static void UpdateRegTime(long regTime) {
        try {
            _PrevRegTime = "" + regTime;
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * _PrevRegTime is written here too, but while it is "" WriteProperty skips it and the stored
     * time stays as it was.
     */
    private static void WriteProperies() {
        try {
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Returns the stored string, or "" when the key is missing, when _Parent is null, or after an
     * exception; it returns null only for an empty key, which the constant keys never are.
     */
    private static String ReadProperty(String Key) {
        try {
            if (_Parent == null) return "";
            if (Key.length() <= 0) return null;

            SharedPreferences sharedPref = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            String rtnValue = sharedPref.getString(Key, "");
            if (rtnValue.length() >= 0) return rtnValue;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
        return "";
    }

    /**
     * commit() writes synchronously on the calling thread. Empty values are skipped, so this
     * method can never clear a key to "".
     */
    private static void WriteProperty(String Key, String Value) {
        try {
            if (_Parent == null) return;
            if (Key.length() <= 0 || Value.length() <= 0) return;
            SharedPreferences sPref = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sPref.edit();
            editor.putString(Key, Value);
            editor.commit();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //------------------------------------------------------------------------------------
    // Eventually share GCM token to GCM Server
    //------------------------------------------------------------------------------------
    public static void RegGCMToken(String inUIDs) {
        try {
            if (_GCMToken.length() <= 0) return;

            // The device list is loaded from _DeviceInfoFileName only on the all-devices path, and
            // only when DataCount reports a value below zero.
            if (inUIDs == null && DatabaseManager.DataCount() < 0) DatabaseManager.LoadData(_DeviceInfoFileName);

            if (inUIDs == null) {
                for (int i = 0; i < DatabaseManager.DataCount(); i++) {
                    DeviceInfo  Info = (DeviceInfo) DatabaseManager.Get(i);
                    ThreadTPNS tpns = new ThreadTPNS(_Parent);
                    tpns.UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, Info.UID, Info.TpnsInterval);
                }

            } else {
                ThreadTPNS tpns = new ThreadTPNS(_Parent);
                tpns.UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, inUIDs, 1);
            }

        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Binds one UID with a caller-chosen interval, using whatever token and package name are
     * currently held in the statics.
     */
    public static void UpdateDevice(String inUID, int Interval) {
        try {
            if (_GCMToken.length() <= 0) return;
            ThreadTPNS tpns = new ThreadTPNS(_Parent);
            tpns.UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, inUID, Interval);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    /**
     * Unbinds one UID; this path sends a URL containing binding=false, so a successful reply
     * resets the stored registration time to 0.
     */
    public static void RemoveDevice(String inUID) {
        try {
            if (_GCMToken.length() <= 0) return;
            ThreadTPNS tpns = new ThreadTPNS(_Parent);
            tpns.RemoveDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, inUID);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    //------------------------------------------------------------------------------------
    // Forward a received GCM message to the service
    //------------------------------------------------------------------------------------
    public static void GCMReceive(Context context, String ServiceName, Intent intent) {
        try {
            Tools.Log_2.Print(2, "MARS Service GCMReceive : " + ServiceName + " -> " + intent.getExtras().toString());
            if(_Parent == null) ReadProperies(context);
            ResetServiceName();

            // setClassName replaces the intent's target component, so the same intent object is
            // delivered to the named service.
            intent.setClassName(context, ServiceName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
        }
    }

    public static void onCustomMessage(Intent receviedGCM) {
    }

    private void onMessage(Intent receviedGCM) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Makes a single synchronous JSON POST with Commons HttpClient; it is used only from
     * ThreadTPNS.run, so it never runs on the thread that requested the bind.
     */
    private static class HttpTool {
        private Context _Context = null;

        public HttpTool(Context context) {
            _Context = context;
        }

        /**
         * Returns false when there is no context, no active network, or the active network is not
         * connected; in each of these cases Post skips the request.
         */
        private boolean IsConnected() {
            try {
                if (_Context == null) return false;
                ConnectivityManager cm = (ConnectivityManager) _Context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if ((ni != null) && ni.isConnected()) return true;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            return false;
        }

        /**
         * Returns "success" for HTTP 200 or 204, and "" for any other status, no connection, a
         * null URL or an exception. The connect and read timeouts are 30 seconds each.
         */
        private String Post(String URL, JSONObject Payload) {
            String rtnValue = "";
            try {
                if (URL != null && IsConnected() == true) {
                    HttpClient httpClient = new HttpClient();
                    httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30 * 1000);
                    httpClient.getHttpConnectionManager().getParams().setSoTimeout(30 * 1000);

                    //--Create and initialize a Post method handler--
                    PostMethod postMethod = new PostMethod(URL);

                    // Asks the server to close the connection after each request, because every
                    // POST uses its own HttpClient.
                    postMethod.setRequestHeader("Keep-alive", "false");
                    postMethod.setRequestHeader("Connection", "close");
                    postMethod.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
                    postMethod.setRequestBody(Payload.toString());
                    int Result = httpClient.executeMethod(postMethod);
                    //--Return result--
                    if (Result == HttpStatus.SC_OK || Result == HttpStatus.SC_NO_CONTENT) { //--success--
                        rtnValue = "success";
                        // The URL, not the payload, decides the stored time: RemoveDevice's
                        // "…/binddevice?binding=false" stores 0, while UpdateDevice's
                        // "…/binddevice?" stores the current epoch seconds.
                        MarsPushMessageService.UpdateRegTime(URL.contains("binding=false") ? 0 : System.currentTimeMillis() / 1000);
                    } else {
                        httpClient.getHttpConnectionManager().closeIdleConnections(0);
                        postMethod.releaseConnection();
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            Tools.Log_2.Print(2, "HTTP Post : " + (rtnValue.length() > 0 ? "SUCCESS" : "FAIL") + " --> " + URL);
            return rtnValue;
        }
    }

    /**
     * Each instance is single-use. A Thread can be started only once, so it is built, given one
     * call to UpdateDevice or RemoveDevice (which fills _URLCmd and _Payload and then starts it),
     * and then discarded.
     */
    private static class ThreadTPNS extends Thread {
        private Context _Context = null;
        private String _URLCmd = "";
        private JSONObject _Payload = null;

        public ThreadTPNS(Context context) {
            _Context = context;
        }

        public void UpdateDevice(String udid, String appId, String token, String uid, int interval) {
            try {
                // Any empty argument drops the request silently; a null argument throws inside the
                // try, is logged, and no thread is started.
                if (udid.length() <= 0 || appId.length() <= 0 || token.length() <= 0 || uid.length() <= 0) return;
                _URLCmd = _ServerURL + "/binddevice?";

                // The server takes an array of UID and interval entries; this method always sends
                // a single entry, for example [{"uid":"X","interval":1}] from RegistryGCMByUUID.
                JSONArray map = new JSONArray();
                JSONObject map_i = new JSONObject();
                map_i.put("uid", uid);
                map_i.put("interval", interval);
                map.put(map_i);

                _Payload = new JSONObject();
                _Payload.put("udid", udid);
                _Payload.put("appid", appId);
                _Payload.put("token", token);
                _Payload.put("binding", true);
                _Payload.put("map", map);
                _Payload.put("os", "android");

                Tools.Log_2.Print(2, "UpdateDevices to GCMServer : " + _URLCmd);
                start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        public void RemoveDevice(String udid, String appId, String token, String uuid) {
            try {
                // The binding=false query flag here is what Post checks when deciding whether to
                // store 0 as the registration time.
                _URLCmd = _ServerURL + "/binddevice?binding=false";

                _Payload = new JSONObject();

                JSONArray map = new JSONArray();
                JSONObject map_i = new JSONObject();
                map_i.put("uuid", uuid);
                map.put(map_i);

                _Payload = new JSONObject();
                _Payload.put("udid", udid);
                _Payload.put("appid", appId);
                _Payload.put("token", token);
                // The payload also carries binding=false, and the single map entry is keyed
                // "uuid", unlike the "uid" key that UpdateDevice sends.
                _Payload.put("binding", false);
                _Payload.put("map", map);
                _Payload.put("os", "android");

                Tools.Log_2.Print(2, "RemoveDevice to GCMServer : " + _URLCmd);
                start();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
        }

        @Override
        public void run() {
            try {
                // A null context or payload means no request was prepared, or _Parent was never
                // set; the thread then exits without posting anything.
                if (_Context == null || _Payload == null) return;

                // The loop bound is 1, so a single POST attempt is made; a failure is only logged
                // after the loop.
                for (int i = 0; i < 1; i++) {
                    HttpTool httpClient = new HttpTool(_Context);
                    String result = httpClient.Post(_URLCmd, _Payload);
                    if (result != null && result.length() > 0) {
                        Tools.Log_2.Print(3, "TPNS call API success : method type --> " + _URLCmd);
                        return;
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
            }
            Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> " + _URLCmd);
        }
    }
}
