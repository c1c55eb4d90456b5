/*
 * Reacts to connectivity broadcasts by resetting or closing all cameras in MainActivity. It first
 * waits for the P2P library, then stops unless a running process name contains the app's package
 * name. When a network is connected, it compares the mobile and Wi-Fi flags with the ones stored
 * from the last broadcast, and resets cameras only if they differ. With no connected network it
 * clears both flags and closes the cameras. _IsActive gates both camera calls but not the flag
 * updates.
 */
package com.jaldemex.mycamview;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Static, so the last seen state is shared by every receiver instance and kept across
     * broadcasts within the process.
     */
    private static boolean _IsMobileConnected = false;
    private static boolean _IsWifiConnected = false;

    public static boolean _IsActive = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean mobileConnected = false;
        boolean wifiConnected = false;
        boolean changed = false;

        try
        {
            // Wait for the P2P library to be ready
            P2PTunnel.WaitForP2PLibReady(1000);

            // Check application is running
            boolean isAppRunning = false;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcs = am.getRunningAppProcesses();
            for (int i = 0; i < appProcs.size(); i++) {
                // Uses contains rather than equals, so a process named with the package plus a
                // suffix also counts as running.
                if (appProcs.get(i).processName.contains(context.getPackageName())) {
                    isAppRunning = true;
                    break;
                }
            }
            if (isAppRunning == false)
                return;

            // Lookup current connectivity
            Tools.Log_2.Print(3, "Network status changing ...");
            NetworkInfo ni = Tools.IsNetworkAvailable(context);
            if (intent != null && ni != null && ni.isConnected()) {
                Tools.Log_2.Print(3, "Network " + ni.getTypeName() + " is connected");
                mobileConnected = (ni.getType() == ConnectivityManager.TYPE_MOBILE);
                // A connected network of another type leaves both flags false.
                wifiConnected = (ni.getType() == ConnectivityManager.TYPE_WIFI);
                // Example: stored state Wi-Fi (false, true) and new Wi-Fi gives changed false, so
                // it returns with the cameras untouched; a switch to mobile (true, false) gives
                // changed true.
                changed = !(_IsMobileConnected == mobileConnected && _IsWifiConnected == wifiConnected);
                if (!changed)
                    return;
                _IsMobileConnected = mobileConnected;
                _IsWifiConnected = wifiConnected;
                if (_IsActive)
                    MainActivity.ResetAllCamera();
            }
            else
            {
                // Clearing the flags makes the next mobile or Wi-Fi connection count as a change,
                // so cameras get reset then.
                _IsMobileConnected = false;
                _IsWifiConnected = false;
                Tools.Log_2.Print(3, "No any network is available");
                if (_IsActive)
                    MainActivity.CloseAllCamera();
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }
}
