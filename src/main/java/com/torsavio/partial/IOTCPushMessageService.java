/*
 * Registers this app's push token and its device mappings with a push server over HTTP, and
 * receives push messages as a foreground intent service. The registration values live in static
 * fields that also cache entries in SharedPreferences. ReadProperies loads them, and RegistryGCM
 * stores new ones and then calls RegGCMToken. RegGCMToken, UpdateDevice and RemoveDevice each
 * start a ThreadTPNS worker, which builds query URLs from those static fields and calls the server
 * through HttpTool. Those three methods return without starting a worker until a token and a UDID
 * are in memory. GCMReceive forwards an incoming intent to the service, and onHandleIntent checks
 * its sender while holding a partial wake lock.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torsavio.cloud.Tools;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class IOTCPushMessageService extends IntentService {
    /**
     * The class object serves as the monitor for sWakeLock, which every instance shares because
     * the field is static.
     */
    private static final Object LOCK = IOTCPushMessageService.class;
    /**
     * Keys for the registration fields in the app-private preferences file named after the
     * package; ReadProperies and WriteProperies use the same six keys.
     */
    private static final String PROPERTY_REG_TUTKDEVIMEI = "IOTC_REG_TUTKDEVIMEI";
    private static final String PROPERTY_REG_SENDERID = "IOTC_REG_SENDERID";
    private static final String PROPERTY_REG_GCMID = "IOTC_REG_GCMID";
    private static final String PROPERTY_REG_PACKAGE = "IOTC_REG_PACKAGE";
    private static final String PROPERTY_REG_PREVREGTIME = "IOTC_REG_PREVREGTIME";
    private static final String PROPERTY_REG_DEVINFOFILE = "IOTC_REG_DEVINFOFILE";
    /**
     * Activity class for the foreground notification's content intent; only the constructor sets
     * it.
     */
    private static Class<?> _MainClass = null;

    /**
     * Context used for preferences and for the Wi-Fi and power services; ReadProperty,
     * WriteProperty and UDIDProduce do nothing useful while it is null.
     */
    public static Context _Parent = null;
    /**
     * Also used as the broadcast action in HttpTool and in the wake lock tag, so ResetServiceName
     * keeps it non-blank.
     */
    public static String _ServiceName = "";
    /**
     * A blank string means the value is not known yet; the public starters check length, not null.
     */
    public static String _UDID = "";
    public static String _GCMToken = "";
    public static String _SenderID = "";
    public static String _PackageName = "";
    public static String _DeviceInfoFileName = "";
    /**
     * Holds seconds since the epoch as a decimal string, or "0" after a failed registration.
     */
    public static String _PrevRegTime = "";

    /**
     * Non-null only while onHandleIntent is running; guarded by LOCK.
     */
    private static PowerManager.WakeLock sWakeLock = null;
    /**
     * A JVM system property can override the built-in endpoint when the class loads.
     */
    public static String _ServerURL = System.getProperty("mycamview.push.tpns", "http://push.example:8888/tpns/apns.php");

    /**
     * Fills a null or empty service name with the generated name of an anonymous class declared
     * here, so log lines, the wake lock tag and the broadcast action get a non-empty name; a name
     * that is already set is kept.
     */
    protected static void ResetServiceName()
    {
        try {
            if (_ServiceName == null || _ServiceName.length() <= 0)
            {
                _ServiceName = new Object() {}.getClass().getName();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * The platform creates services with a no-argument constructor, so this runs through a
     * subclass constructor. Both arguments go into static fields, so the static helpers see the
     * values from the most recently created instance.
     */
    public IOTCPushMessageService(String serviceName, Class<?> mainClass) {
        super(serviceName);
        try {
            _ServiceName = serviceName;
            _MainClass = mainClass;
            ResetServiceName();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public static void onCustomMessage(Intent intent)
    {
    }

    private void onMessage(Intent intent) {
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // From Android 8.0 a notification must name an existing channel; importance NONE keeps
            // this channel's notifications from being shown.
            final String CHANNEL_ID = "MarsPushMsg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);

                NotificationManager notifManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notifManager.createNotificationChannel(channel);
            }

            // FLAG_NO_CREATE yields null when no matching pending intent already exists, and the
            // notification then has no content intent; recent Android versions require a
            // mutability flag such as FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, _MainClass), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(getApplicationInfo().icon).setContentIntent(pendingIntent).build();

            // GCMReceive uses startForegroundService on Android 8.0 and later, which obliges the
            // service to call startForeground soon after starting; otherwise the system stops the
            // app.
            startForeground(1, notification);

            Tools.Log_2.Print(2, "IOTCGCMService Create");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void SetServerURL(String url)
    {
        try {
            _ServerURL = url;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Stores a freshly issued token with its sender, package and device-info file name, persists
     * every field, and starts the background token registration. Returns false only when no
     * service name can be formed or an exception occurs. No UDID is produced here, so unless
     * ReadProperies has already set one, RegGCMToken returns without registering.
     */
    public static boolean RegistryGCM(Context parent, String senderID, String tokenID, String packageName, String devInfoFileName)
    {
        try {
            ResetServiceName();
            if (_ServiceName.length() <= 0)
                return false;

            _Parent = parent;
            _SenderID = senderID;
            _GCMToken = tokenID;
            _PackageName = packageName;
            _DeviceInfoFileName = devInfoFileName;
            // Runs before the worker starts; WriteProperty skips any empty field, which leaves
            // that key's earlier stored value in place.
            WriteProperies();
            RegGCMToken();

            Tools.Log_2.Print(2, _ServiceName + " get new GCM token : " + tokenID);

            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        return false;
    }

    /**
     * If token, sender, package and UDID are all in memory, it returns early. Otherwise it
     * overwrites every field from preferences. _Parent is set first because ReadProperty returns
     * an empty string without it.
     */
    public static void ReadProperies(Context parent)
    {
        try {
            _Parent = parent;
            ResetServiceName();
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0 && _UDID.length() > 0)
                return;

            _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
            _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
            _GCMToken = ReadProperty(PROPERTY_REG_GCMID);
            _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
            _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
            _UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
            // On a first launch no UDID is stored, so one is built here; it stays in memory only
            // until the next WriteProperies call persists it.
            if (_UDID.length() <= 0)
                _UDID = UDIDProduce();

            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
            Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
            Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log_2.Print(0, _ServiceName + " read UDID token : " + _UDID);
            Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * ThreadTPNS passes seconds since the epoch, or 0 to mark a failure; "0" is non-empty, so it
     * still gets written.
     */
    public static void UpdateRegTime(long regTime)
    {
        try {
            _PrevRegTime = (regTime + "");
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    private static void WriteProperies()
    {
        try {
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
            WriteProperty(PROPERTY_REG_TUTKDEVIMEI, _UDID);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Returns the stored string, or an empty string when there is no context, the key is absent or
     * the read fails.
     */
    private static String ReadProperty(String key)
    {
        try {
            if (_Parent == null)
                return "";
            if (key.length() <= 0)
                return null;

            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            String value = prefs.getString(key, "");
            if (value.length() >= 0)
                return value;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        return "";
    }

    /**
     * commit writes synchronously, so the value is on disk before this returns; an empty key or
     * value is ignored, so this method cannot clear a field.
     */
    private static void WriteProperty(String key, String value)
    {
        try {
            if (_Parent == null)
                return;
            if (key.length() <= 0 || value.length() <= 0)
                return;

            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Builds a device identifier from the hardware serial and the Wi-Fi MAC. A random eight-digit
     * number stands in for a missing serial, and the current local time for a missing MAC. The
     * halves of both are then interleaved behind the prefix AN.
     */
    private static String UDIDProduce()
    {
        try {
            if (_Parent == null)
                return "";

            String serialNumber = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                serialNumber = Build.SERIAL;

            // WIFI Mac
            String macAddress = "";
            WifiManager wifiManager = (WifiManager)_Parent.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null)
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null)
                    macAddress = wifiInfo.getMacAddress();
            }

            if (serialNumber.length() <= 0)
            {
                // Each term (int)(10^k * random + 1) lies between 1 and 10^k, so the eight terms
                // sum to between 8 and 11111111.
                int mark1 = ((int)(Math.random() + 1) + (int)(10 * Math.random() + 1) + (int)(100 * Math.random() + 1) + (int)(1000 * Math.random() + 1) + (int)(10000 * Math.random() + 1) + (int)(100000 * Math.random() + 1) + (int)(1000000 * Math.random() + 1) + (int)(10000000 * Math.random() + 1));
                // A sum below 10000000 is lifted by 10000000, for example 5432100 becomes
                // 15432100, so the result always has eight digits for the substring calls below.
                serialNumber = String.valueOf(mark1 < 10000000 ? mark1 + 10000000 : mark1);
            }

            if (macAddress == null || macAddress.equals(""))
            {
                // Without colons this pattern gives 14 digits, so it splits like a 12-digit MAC.
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                macAddress = simpledateformat.format(date);
            }
            macAddress = macAddress.replace(":", "");

            String[] strMac = new String[2];
            // Example: MAC 001122334455 with serial 12345678 gives AN + 001122 + 5678 + 334455 +
            // 1234, i.e. AN00112256783344551234.
            strMac[0] = macAddress.substring(0, 6);
            strMac[1] = macAddress.substring(6);

            String[] strSN = new String[2];
            // A serial shorter than four characters throws here; the catch then makes the method
            // return an empty string.
            strSN[0] = serialNumber.substring(0, 4);
            strSN[1] = serialNumber.substring(4);

            return ("A" + "N" + strMac[0] + strSN[1] + strMac[1] + strSN[0]);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        return "";
    }

    /**
     * Returns at once without waiting for the request; the outcome shows only in the log, the
     * result broadcast and, on failure, the reset time and cleared token.
     */
    public static void RegGCMToken()
    {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;

            ThreadTPNS th = new ThreadTPNS(_Parent, "", 0, ThreadTPNS.reg_RegistryGCMToken);
            th.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Starts a background request that maps the given UID to this phone's UDID; syncMode is sent
     * as the interval parameter.
     */
    public static void UpdateDevice(String uid, int syncMode)
    {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;

            ThreadTPNS th = new ThreadTPNS(_Parent, uid, syncMode, ThreadTPNS.reg_RegistryDevice);
            th.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Starts a background request that removes the mapping, with interval 0.
     */
    public static void RemoveDevice(String uid)
    {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0)
                return;

            ThreadTPNS th = new ThreadTPNS(_Parent, uid, 0, ThreadTPNS.reg_UnRegistryDevice);
            th.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Called with a push intent from a receiver. It loads the static registration state if needed,
     * because onHandleIntent compares the sender against it. It then retargets the same intent at
     * the component class named by packageName and starts it.
     */
    public static void GCMReceive(Context context, String packageName, Intent intent)
    {
        try {
            // An intent without extras throws here, and the catch below skips the forwarding.
            Tools.Log_2.Print(2, "IOTC Service GCMReceive : " + packageName + " -> " + intent.getExtras().toString());

            // Runs only when no context is cached, for example when a push starts the process;
            // otherwise the in-memory values are kept.
            if (_Parent == null)
                ReadProperies(context);

            ResetServiceName();

            intent.setClassName(context, packageName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Android Oreo (8.0 Special)
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. A partial wake lock keeps the
     * CPU on while the message is handled. Only intents whose from extra equals the stored sender
     * ID are examined, and ordinary data messages go to onMessage.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        try {
            try {
                synchronized (LOCK) {
                    // No lock is taken while _Parent is null, and the null check on sWakeLock
                    // allows only one lock at a time.
                    if (_Parent != null && sWakeLock == null) {
                        PowerManager mgr = (PowerManager) _Parent.getSystemService(Context.POWER_SERVICE);
                        sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _ServiceName + "_wakelock");
                        sWakeLock.acquire();
                    }
                }

                String action = intent.getAction();
                String senderId = intent.getStringExtra("from");
                // Intents with no from extra are ignored silently; a different sender is logged.
                if (senderId != null && senderId.equals(_SenderID))
                {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                    String messageType = gcm.getMessageType(intent);

                    // Was it a normal GCM message?
                    if (!messageType.equals( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE))
                    {
                        Tools.Log_2.Print(3, "IOTC Service onHandleIntent : Not a GCM ~");
                    } else {
                        onMessage(intent);
                    }
                } else if (senderId != null){
                    Tools.Log_2.Print(3, "IOTC Service onHandleIntent : Sender ID not match " + _SenderID + " <-> " + senderId);
                }
            }
            catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            finally
            {
                // The finally block releases the lock on every path, including exceptions, so the
                // device is not kept awake.
                synchronized (LOCK)
                {
                    if (sWakeLock != null)
                    {
                        sWakeLock.release();
                        sWakeLock = null;
                    }
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Blocking HTTP helper for the worker threads. Each call checks connectivity, sends one
     * request with a fresh client, broadcasts any body it receives, and returns that body or an
     * empty string.
     */
    private static class HttpTool
    {
        private Context _Context = null;

        public HttpTool(Context context)
        {
            _Context = context;
        }

        /**
         * Any failure counts as offline, so the request is skipped.
         */
        private boolean IsConnected()
        {
            try {
                if (_Context == null)
                    return false;

                ConnectivityManager cm = (ConnectivityManager)_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null)
                {
                    if (info.isConnected())
                        return true;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            return false;
        }

        /**
         * BasicResponseHandler throws for status codes of 300 and above, so those responses reach
         * the catch block and the method returns an empty string.
         */
        private String Get(String url)
        {
            String response = "";
            if (url == null)
                return response;

            try {
                if (!IsConnected())
                    return response;

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet(url);
                httpget.addHeader("Content-Type", "application/x-www-form-urlencoded");

                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                String result = httpclient.execute(httpget, responseHandler);

                if (result != null)
                {
                    // Use a BroadcastReceiver to catch the transmitting result
                    response = result;
                    // The action is the service name and the package is set to this app, so
                    // delivery is limited to this app's receivers for that action.
                    Intent i = new Intent(_ServiceName);
                    i.setPackage(_Context.getPackageName());
                    i.putExtra("result", result);
                    _Context.sendBroadcast(i);
                }

                httpclient.getConnectionManager().shutdown();

                Tools.Log_2.Print(2, "Http Get : " + ((result != null) ? "SUCCESS" : "FAIL") + " --> " + url);
                Tools.Log_2.Print(0, "Http Get result : " + response.trim());
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            return response;
        }

        /**
         * Follows the same steps as Get, but sends the entity as the request body.
         */
        private String Post(String url, StringEntity data)
        {
            String response = "";
            if (url == null)
                return response;

            try {
                if (!IsConnected())
                    return response;

                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.setEntity(data);

                ResponseHandler <String> responseHandler = new BasicResponseHandler();
                String result = httpclient.execute(httppost, responseHandler);

                if (result != null) {
                    // Use a BroadcastReceiver to catch the transmitting result
                    response = result;
                    Intent i = new Intent(_ServiceName);
                    i.setPackage(_Context.getPackageName());
                    i.putExtra("result", result);
                    _Context.sendBroadcast(i);
                }

                httpclient.getConnectionManager().shutdown();

                Tools.Log_2.Print(2, "Http Post : " + ((result != null) ? "SUCCESS" : "FAIL") + " --> " + url);
                Tools.Log_2.Print(0, "Http Post result : " + response.trim());
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            return response;
        }
    }

    /**
     * Each thread sends one kind of request to the push server, chosen by the action code. Static
     * service fields are read when the thread runs, not when it is constructed.
     */
    public static class ThreadTPNS extends Thread {
        public static final int reg_RegistryGCMToken = 0;
        public static final int reg_UnRegistryDevice = 1;
        public static final int reg_RegistryDevice = 2;
        public static final int reg_SyncRegistryDevice = 3;

        private Context mContext = null;
        private int mReg = 0;
        /**
         * Sent to the server as interval; UpdateDevice fills it with its syncMode.
         */
        private int mInterval = 0;
        private String mUID = "";

        public ThreadTPNS(Context context, String uid, int interval, int action)
        {
            mContext = context;
            mReg = action;
            mInterval = interval;
            mUID = uid;
        }

        @Override
        public void run() {
            try {
                if (mContext == null)
                    return;

                String udid = IOTCPushMessageService._UDID;
                String osver = android.os.Build.VERSION.RELEASE;
                String model = Build.MODEL;
                // The URL is built by concatenation, so spaces in the model name are
                // percent-encoded by hand; the other values go in unchanged.
                model = model.replace(" ", "%20");
                String lang = Locale.getDefault().getLanguage();
                int mCount = 0;
                String result = "";

                // Each request is tried up to three times; result stays empty unless one succeeded
                switch (mReg)
                {
                    case reg_RegistryGCMToken:
                        // Every attempt records the current time in seconds. Success is a
                        // non-empty body containing success or login, in any case; for example,
                        // replies empty, empty, then containing Success stop the loop with mCount
                        // at 2.
                        for (mCount = 0; mCount < 3; mCount++) {
                            result = (new HttpTool(mContext)).Get(IOTCPushMessageService._ServerURL + "?cmd=reg_client&token=" + IOTCPushMessageService._GCMToken + "&appid=" + IOTCPushMessageService._PackageName
                                    + "&dev=0&udid=" + udid + "&os=android&lang=" + lang + "&osver=" + osver + "&appver=&model=" + model);
                            IOTCPushMessageService.UpdateRegTime(System.currentTimeMillis() / 1000);
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("login")))
                                break;
                        }
                        // mCount reaches 3 only when no attempt broke out, so this discards a last
                        // reply that lacked the keywords.
                        if (mCount >= 3)
                            result = "";

                        // On failure the registration time becomes 0 and the in-memory token is
                        // cleared, so RegGCMToken, UpdateDevice and RemoveDevice do nothing until
                        // a new token arrives through RegistryGCM.
                        if (result.length() <= 0)
                        {
                            IOTCPushMessageService.UpdateRegTime(0);
                            IOTCPushMessageService._GCMToken = "";
                            IOTCPushMessageService.WriteProperies();
                        }

                        break;
                    case reg_UnRegistryDevice:
                        for (mCount = 0; mCount < 3; mCount++) {
                            result = (new HttpTool(mContext)).Get(IOTCPushMessageService._ServerURL + "?cmd=unreg_mapping&appid=" + IOTCPushMessageService._PackageName
                                    + "&uid=" + mUID + "&udid=" + udid + "&os=android&interval=" + mInterval);
                            // Here the keywords are success or updated.
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("updated")))
                                break;
                        }
                        if (mCount >= 3)
                            result = "";
                        break;
                    case reg_RegistryDevice:
                        // Each attempt first requests unmapping and ignores that reply; only the
                        // reply to the mapping request decides success.
                        for (mCount = 0; mCount < 3; mCount++) {
                            (new HttpTool(mContext)).Get(IOTCPushMessageService._ServerURL + "?cmd=unreg_mapping&appid=" + IOTCPushMessageService._PackageName
                                    + "&uid=" + mUID + "&udid=" + udid + "&os=android&interval=" + mInterval);
                            result = (new HttpTool(mContext)).Get(IOTCPushMessageService._ServerURL + "?cmd=reg_mapping&appid=" + IOTCPushMessageService._PackageName
                                    + "&uid=" + mUID + "&udid=" + udid + "&os=android&interval=" + mInterval);
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("updated")))
                                break;
                        }
                        if (mCount >= 3)
                            result = "";
                        break;

                    case reg_SyncRegistryDevice:
                        {
                            // The udid field carries the thread's UID argument, not the stored
                            // UDID.
                            JSONObject json = new JSONObject();
                            json.put("cmd", "sync");
                            json.put("udid", mUID);
                            json.put("token", IOTCPushMessageService._GCMToken);
                            json.put("appid", IOTCPushMessageService._PackageName);
                            json.put("os", "android");

                            for (mCount = 0; mCount < 3; mCount++) {
                                result = (new HttpTool(mContext)).Post(IOTCPushMessageService._ServerURL, new StringEntity(json.toString()));
                                if (result.length() > 0 && result.toLowerCase().contains("success"))
                                    break;
                            }
                            if (mCount >= 3)
                                result = "";
                        }

                        break;
                }

                // Only failures are logged here; HttpTool already logs each request and its reply.
                if (result.length() <= 0)
                    Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> " + mReg);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    }
}
