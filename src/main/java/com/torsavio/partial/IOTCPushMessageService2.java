/*
 * Registers this device's push token with a push server and keeps the registration settings in the
 * app's shared preferences. Registration state lives in public static fields, so the service
 * instance, the static entry points and the background thread all read and write the same values.
 * A registration call stores the token, package and sender values, derives a device id, persists
 * them, and then starts ThreadTPNS, which sends HTTP requests through HttpTool with up to three
 * attempts each. ReadProperies restores the static fields from preferences when they are empty.
 * When started, the service creates a notification channel and runs in the foreground.
 */
package com.torsavio.partial;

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

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class IOTCPushMessageService2 extends FirebaseMessagingService {

    /**
     * Context used for preferences, the device id and network calls. It is set by the registration
     * methods and ReadProperies and is null until one of them runs; while it is null, reads return
     * empty and writes are skipped.
     */
    public static Context _Parent = null;
    /**
     * Shared registration state. Apart from the service name and URL, the fields start as empty
     * strings, so the length checks elsewhere never meet null. The server URL comes from the
     * mycamview.push.tpns system property when that is set, otherwise from the default here.
     * _ServiceName is also the action of the broadcast HttpTool sends with each response.
     */
    public static String _ServiceName = "Mars_IOTCServers", _SenderID = "", _GCMToken = "",
            _PackageName="", _ServerURL = System.getProperty("mycamview.push.tpns", "http://p2pserver1.push.example:8888/tpns/apns.php"),
            _DeviceInfoFileName = "", _UDID = "", _PrevRegTime = "", _LastPushTime="";

    /**
     * Preference keys, one for each stored field; WriteProperies and ReadProperies must use the
     * same key for a field or its value will not round-trip.
     */
    private static final String
            PROPERTY_REG_PREVREGTIME = "IOTC_REG_PREVREGTIME",
            PROPERTY_REG_SENDERID = "IOTC_REG_SENDERID",
            PROPERTY_REG_PACKAGE = "IOTC_REG_PACKAGE",
            PROPERTY_REG_GCMID = "IOTC_REG_GCMID",
            PROPERTY_REG_DEVINFOFILE = "IOTC_REG_DEVINFOFILE",
            PROPERTY_REG_TUTKDEVIMEI = "IOTC_REG_TUTKDEVIMEI",
            PROPERTY_MSG_LASTPUSHTIME = "PUSH_MSG_LASTPUSHTIME";

    private static PowerManager.WakeLock sWakeLock;
    private static final Object LOCK = IOTCPushMessageService.class;
    /**
     * Activity class opened from the foreground notification; only the constructor sets it.
     */
    private static Class<?> _MainClass;

    /**
     * Overwrites the static service name and main class, so the most recently constructed instance
     * decides both for every caller. A null or empty name is replaced by the class name in
     * ResetServiceName.
     */
    public IOTCPushMessageService2(String serviceName, Class<?> mainClass) {
        try {
            _ServiceName = serviceName;
            _MainClass = mainClass;
            ResetServiceName();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            final String CHANNEL_ID = "MarsPushMsg";
            // Notification channels exist only from API 26, and on those versions a foreground
            // notification must name an existing channel, so the channel is created before
            // startForeground.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
                        NotificationManager.IMPORTANCE_NONE);
                NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.createNotificationChannel(channel);
            }
            // Foreground notification whose content intent opens the main class
            Intent ITN = new Intent(this, _MainClass);
            // FLAG_NO_CREATE makes this return an existing matching PendingIntent, or null when
            // none exists, rather than creating a new one; FLAG_IMMUTABLE keeps the intent from
            // being altered by whoever fires it.
            PendingIntent NOTI = PendingIntent.getActivity(this, 0, ITN, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            // Notification id 1, with the app icon as the small icon; Android needs a small icon
            // before it will post the notification.
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                                                     .setSmallIcon(getApplicationInfo().icon)
                                                     .setContentIntent(NOTI)
                                                     .build());

            Tools.Log_2.Print(2, "IOTCGCMService Create");
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private static void SetServerURL(String ServerURL) {
        try {
            _ServerURL = ServerURL;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * When the name is null or empty, the anonymous Object's enclosing class is this class, so the
     * name becomes "com.torsavio.partial.IOTCPushMessageService2". A non-empty name is left
     * unchanged.
     */
    private static void ResetServiceName() {
        try {
            if(_ServiceName==null || _ServiceName.length() <= 0)
                _ServiceName = new Object() {}.getClass().getEnclosingClass().getName();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * The steps run in order. The fields are set first, the UDID is derived from the new context,
     * everything is persisted, and only then is the thread started, because RegGCMToken sends
     * nothing while the token or UDID is empty. The method returns true even when that send is
     * skipped; the server's answer arrives later on the thread and never reaches the return value.
     */
    public static boolean RegistryGCM(Context parent, String SenderID, String TokenID, String Package, String DeviceInfoFileName) {
        try {
            ResetServiceName();
            if(_ServiceName.length() > 0) {
                _Parent = parent;
                _SenderID = SenderID;
                _GCMToken = TokenID;
                _PackageName = Package;
                _DeviceInfoFileName = DeviceInfoFileName;
                _UDID = UDIDProduce();
                WriteProperies();
                RegGCMToken();
                Tools.Log_2.Print(2, _ServiceName+" get new GCM token : "+TokenID);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    /**
     *   UUID : device UID registered for mapping; RecvMode is sent to the server as the interval.
     */
    public static boolean RegistryGCMByUUID(Context parent, String SenderID, String TokenID, String Package, String UUID, int RecvMode) {
        // Unlike RegistryGCM, this keeps an existing UDID and blanks the device-info file name in
        // memory. It then starts two separate threads, one for token registration and one for UID
        // mapping, and their requests may reach the server in either order.
        try {
            ResetServiceName();
            if(_ServiceName.length() > 0) {
                _Parent = parent;
                _SenderID = SenderID;
                _GCMToken = TokenID;
                _PackageName = Package;
                _DeviceInfoFileName = "";
                if(_UDID.length() <= 0)
                    _UDID = UDIDProduce();
                WriteProperies();
                RegGCMToken();
                UpdateDevice(UUID, RecvMode);
                Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + TokenID);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }
    /**
     * Returns early when token, sender ID, package and UDID are all already set in memory, so
     * preference values are reread only when one of them is empty. A UDID missing from preferences
     * is derived again from the device but is not written back here.
     */
    public static void ReadProperies(Context Parent) {
        try {
            ResetServiceName();
            if(Parent != null)
                _Parent = Parent;
            if(_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0 && _UDID.length() > 0)
                return;
            _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
            _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
            _GCMToken = ReadProperty(PROPERTY_REG_GCMID);
            _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
            _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
            _UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
            if(_UDID.length() <= 0)
                _UDID = UDIDProduce();
            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName+" read GCM token : "+_GCMToken);
            Tools.Log_2.Print(2, _ServiceName+" read Sender ID : "+_SenderID);
            Tools.Log_2.Print(2, _ServiceName+" read Package : "+_PackageName);
            Tools.Log_2.Print(0, _ServiceName+" read UDID token : "+_UDID);
            Tools.Log_2.Print(0, _ServiceName+" read DeviceInfoFileName : "+_DeviceInfoFileName);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Stores the time as a decimal string. ThreadTPNS passes whole seconds
     * (currentTimeMillis()/1000) after each attempt and passes 0 when every attempt fails.
     */
    public static void UpdateRegTime(long UpdateTime) {
        try {
            _PrevRegTime = ""+UpdateTime;
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Keeps the time both in memory and in preferences; GetLastPushTime reads the preference, not
     * the field.
     */
    public static void UpdateLastPushTime(long UpdateTime){
        try {
            _LastPushTime = String.valueOf(UpdateTime);
            WriteProperty(PROPERTY_MSG_LASTPUSHTIME, _LastPushTime);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Returns "" when no context is set, when nothing is stored, or when the read throws.
     */
    public static String GetLastPushTime() {
        try {
            return ReadProperty(PROPERTY_MSG_LASTPUSHTIME);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return "";
    }
    /**
     * Persists every registration field. WriteProperty skips empty values, so a field that is
     * empty in memory leaves the previously stored value in place.
     */
    private static void WriteProperies() {
        try {
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
            WriteProperty(PROPERTY_REG_TUTKDEVIMEI, _UDID);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * All keys share one private preferences file named after the app's package. A null context
     * gives "", an empty key gives null, and an absent key gives the "" default.
     */
    private static String ReadProperty(String key) {
        try {
            if(_Parent == null)
                return "";
            if(key.length() <= 0)
                return null;
            SharedPreferences Config = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            String value = Config.getString(key, "");
            if(value.length() >= 0)
                return value;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return "";
    }
    /**
     * Writes nothing when the context is missing or when the key or value is empty. commit() saves
     * synchronously, so the calling thread waits until the file is written.
     */
    private static void WriteProperty(String key, String value) {
        try {
            if(_Parent == null)
                return;
            if(key.length() <= 0 || value.length() <= 0)
                return;
            SharedPreferences Config = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ShareData = Config.edit();
            ShareData.putString(key, value);
            ShareData.commit();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Returns "" when there is no context or the lookup throws. An empty UDID then stops
     * RegGCMToken, UpdateDevice and RemoveDevice from sending anything.
     */
    private static String UDIDProduce() {
        try {
            if(_Parent == null)
                return "";
            return Tools.GetDeviceUDID(_Parent);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return "";
    }
    /**
     * Each call starts a new thread, with nothing to merge repeated calls, so two calls send two
     * registrations.
     */
    public static void RegGCMToken() {
        try {
            if(_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;
            ThreadTPNS TPNS= new ThreadTPNS(_Parent, "", 0, ThreadTPNS.reg_RegistryGCMToken);
            TPNS.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Needs the same non-empty token and UDID as RegGCMToken. RecvMode becomes the thread's
     * interval value.
     */
    public static void UpdateDevice(String UID, int RecvMode) {
        try {
            if(_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;
            ThreadTPNS TPNS= new ThreadTPNS(_Parent, UID, RecvMode, ThreadTPNS.reg_RegistryDevice);
            TPNS.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Uses the same guard as RegGCMToken; the interval in the unmapping request is always 0.
     */
    public static void RemoveDevice(String UID) {
        try {
            if(_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;
            ThreadTPNS TPNS= new ThreadTPNS(_Parent, UID, 0, ThreadTPNS.reg_UnRegistryDevice);
            TPNS.start();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    // Hooks for custom message handling; empty here.
    public static void onCustomMessage(Intent IITN) {
    }

    public static void onCustomMessage(RemoteMessage IRM) {
    }

    /**
     * Small HTTP helper that creates a new DefaultHttpClient for each call and also broadcasts
     * every successful response within the app.
     */
    private static class HttpTool {
        private Context _Context = null;
        public HttpTool(Context context) {
            _Context = context;
        }

        /**
         * True only when an active network exists and reports itself connected; false when there
         * is no context or the check throws.
         */
        private boolean IsConnected() {
            boolean Return = false;
            try {
                if(_Context == null)
                    return Return;
                ConnectivityManager CM = (ConnectivityManager)_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo NI = CM.getActiveNetworkInfo();
                if(NI != null)
                    if(NI.isConnected())
                        Return = true;
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return Return;
        }
        /**
         * Returns "" when the URL is null, no network is connected, or the request throws.
         * BasicResponseHandler throws for statuses of 300 and above, so only bodies with statuses
         * below 300 come back. On success the body is broadcast with action _ServiceName, limited
         * to this app's package, under the extra "result".
         */
        private String Get(String URLs) {
            String Return = "";
            if(URLs != null) {
                DefaultHttpClient httpclient = null;
                try {
                    if(!IsConnected())
                        return Return;
                    httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(URLs);
                    httpget.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    String Response = httpclient.execute(httpget, new BasicResponseHandler());
                    if(Response != null) {
                        Return = Response;
                        Intent IITN = new Intent(_ServiceName);
                        IITN.setPackage(_Context.getPackageName());
                        IITN.putExtra("result", Response);
                        _Context.sendBroadcast(IITN);
                    }
                    httpclient.getConnectionManager().shutdown();
                    Tools.Log_2.Print(2, "Http Get : "+(Response != null?"SUCCESS":"FAIL")+" --> "+URLs);
                    Tools.Log_2.Print(0, "Http Get result : "+Return.trim());
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
            return Return;
        }
        /**
         * Follows the same result rules and broadcast as Get, with PostData sent as the request
         * body.
         */
        private String Post(String URLs, StringEntity PostData) {
            String Return = "";
            if(URLs != null) {
                DefaultHttpClient httpclient = null;
                try {
                    if(!IsConnected())
                        return Return;
                    httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(URLs);
                    httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    httppost.setEntity(PostData);
                    String Response = httpclient.execute(httppost, new BasicResponseHandler());
                    if(Response != null) {
                        Return = Response;
                        Intent IITN = new Intent(_ServiceName);
                        IITN.setPackage(_Context.getPackageName());
                        IITN.putExtra("result", Response);
                        _Context.sendBroadcast(IITN);
                    }
                    httpclient.getConnectionManager().shutdown();
                    Tools.Log_2.Print(2, "Http Post : "+(Response != null?"SUCCESS":"FAIL")+" --> "+URLs);
                    Tools.Log_2.Print(0, "Http Post result : "+Return.trim());
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
            return Return;
        }
    }
    /**
     * Makes one kind of server call per thread, chosen by type: token registration, unmapping,
     * mapping, or a JSON sync.
     */
    public static class ThreadTPNS extends Thread {
        /**
         * These values are passed as the type argument and matched in run; any other value sends
         * nothing and only logs the failure.
         */
        public static final int reg_RegistryGCMToken = 0;
        public static final int reg_UnRegistryDevice = 1;
        public static final int reg_RegistryDevice = 2;            //reg_mapping
        public static final int reg_SyncRegistryDevice = 3;

        private Context mContext = null;
        private int mReg = 0, mInterval = 0;
        private String mUID = "";

        /**
         * RecvMode is stored as the interval sent with mapping calls. UID is the device UID for
         * mapping calls and becomes the udid field of a sync call.
         */
        public ThreadTPNS(Context Parent, String UID, int RecvMode, int type) {
            mContext = Parent;
            mReg = type;
            mInterval = RecvMode;
            mUID = UID;
        }

        @Override
        public void run() {
            try {
                if(mContext == null)
                    return;
                String Result = "", URLs = "";
                // Each call is tried at most three times. A response counts only when it is
                // non-empty and contains the expected word in any letter case; otherwise Result is
                // reset to "" so the final check logs the failure.
                int i, maxCount = 3;

                String AppVer = DatabaseManagerV1.get_appver(mContext);
                // UDIDProduce reads the static _Parent, not mContext, so the UDID comes from
                // whichever context was last set on the class.
                String UDID = UDIDProduce();
                String OSVer = Build.VERSION.RELEASE;
                // Only spaces are escaped for the query string; for example, "A B" becomes
                // "A%20B".
                String Model = Build.MODEL.replace(" ", "%20");
                String Lang = Locale.getDefault().getLanguage();

                switch (mReg) {
                case reg_RegistryGCMToken:
                    for (i = 0; i < maxCount; i++) {
                        Result = new HttpTool(mContext).Get(_ServerURL + "?cmd=reg_client" + "&token=" + IOTCPushMessageService2._GCMToken + "&appid=" + IOTCPushMessageService2._PackageName + "&dev=0" + "&udid=" + UDID + "&os=android" + "&lang=" + Lang + "&osver=" + OSVer + "&appver=" + AppVer + "&model=" + Model);
                        // The registration time is written after every attempt, whether it
                        // succeeded or not, as whole seconds.
                        UpdateRegTime(System.currentTimeMillis() / 1000);
                        // Accepts a body that contains "success" or "login"; for example, "Login
                        // OK" lowercases to "login ok", which ends the retries.
                        if (Result.length() > 0 && (Result.toLowerCase().contains("success") || Result.toLowerCase().contains("login"))) {
                            Tools.Log_2.Print(2, "IOTCPushMessageService RegistryGCMToken : Success");
                            break;
                        } else Result = "";
                    }
                    // After three rejected attempts, the registration time is set to 0 and the
                    // token is cleared in memory. Later RegGCMToken, UpdateDevice and RemoveDevice
                    // calls then send nothing until a new token is registered.
                    if (Result.length() <= 0) {
                        UpdateRegTime(0);
                        _GCMToken = "";
                        WriteProperies();
                        Tools.Log_2.Print(2, "IOTCPushMessageService RegistryGCMToken : Fail");
                    }
                    break;

                case reg_UnRegistryDevice:
                    for (i = 0; i < maxCount; i++) {
                        // The unmapping and mapping requests carry the same parameters and differ
                        // only in cmd.
                        URLs = _ServerURL + "?cmd=unreg_mapping" + "&appid=" + IOTCPushMessageService2._PackageName + "&uid=" + mUID + "&udid=" + UDID + "&os=android" + "&interval=" + mInterval;
                        Result = new HttpTool(mContext).Get(URLs);
                        if (Result.length() > 0 && (Result.toLowerCase().contains("success") || Result.toLowerCase().contains("updated"))) {
                            Tools.Log_2.Print(2, "IOTCPushMessageService UnRegistryDevice : Success");
                            break;
                        } else Result = "";
                    }
                    break;

                case reg_RegistryDevice:
                    for (i = 0; i < maxCount; i++) {
                        URLs = _ServerURL + "?cmd=reg_mapping" + "&appid=" + IOTCPushMessageService2._PackageName + "&uid=" + mUID + "&udid=" + UDID + "&os=android" + "&interval=" + mInterval;
                        Result = new HttpTool(mContext).Get(URLs);
                        if (Result.length() > 0 && (Result.toLowerCase().contains("success") || Result.toLowerCase().contains("updated"))) {
                            Tools.Log_2.Print(2, "IOTCPushMessageService Mapping : Success");
                            break;
                        } else Result = "";
                    }
                    break;

                // Sync POSTs a JSON body to the bare server URL, with mUID rather than the derived
                // UDID as the udid field.
                case reg_SyncRegistryDevice:
                    JSONObject SyncJson = new JSONObject();
                    SyncJson.put("cmd", "sync");
                    SyncJson.put("udid", mUID);
                    SyncJson.put("token", IOTCPushMessageService2._GCMToken);
                    SyncJson.put("appid", IOTCPushMessageService2._PackageName);
                    SyncJson.put("os", "android");
                    for (i = 0; i < maxCount; i++) {
                        Result = new HttpTool(mContext).Post(IOTCPushMessageService2._ServerURL, new StringEntity(SyncJson.toString()));
                        if (Result.length() > 0 && (Result.toLowerCase().contains("success") || Result.toLowerCase().contains("updated")))
                            break;
                        else Result = "";
                    }
                    break;
                }
                // The failure is logged at level 3 with the type number; for example, a failed
                // mapping logs "method type --> 2".
                if (Result.length() <= 0)
                    Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> " + mReg);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    }
}
