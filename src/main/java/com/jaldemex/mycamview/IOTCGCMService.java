/*
 * Receives push messages through the Firebase messaging callback and either posts a notification
 * or alerts the running main activity. onMessageReceived copies every data pair into an Intent and
 * hands it to onCustomMessage, with "sn" and "timestamp" parsed as numbers. onCustomMessage checks
 * uid, alert, sn and timestamp, then branches on MainActivity.n_mainActivity_Status. When that
 * status is 0 it records the timestamp and calls SendNotification; otherwise it broadcasts the uid
 * to MainActivity. onNewToken registers the new token first, then refreshes each device held by
 * DatabaseManager.
 */
package com.jaldemex.mycamview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.IOTCPushMessageService2;
import com.torsavio.partial.PushMessage;

import java.util.Map;

/**
 * Handles IOTC push messages.
 */

public class IOTCGCMService extends IOTCPushMessageService2
{
	/**
	 * Passed unchanged to PushMessage.SendNotification on every notification; it is public and
	 * static, so other code can set it before messages arrive.
	 */
	public static int _NotifyType = -1;
	private static String _LastPushMsgID = "";


	public IOTCGCMService() {
		super(IOTCGCMService.class.getName(), MainActivity.class);
		Tools.Log_2.Print(0,"IOTGCMService Create");
	}


	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		try {
			Intent intent = new Intent();
			for (Map.Entry<String, String> e : message.getData().entrySet())
				intent.putExtra(e.getKey(), e.getValue());
			// A missing or non-numeric "sn" or "timestamp" throws here, and the catch below drops
			// the message without calling onCustomMessage.
			onCustomMessage(getApplicationContext(), intent, Integer.parseInt(message.getData().get("sn")), Long.parseLong(message.getData().get("timestamp")));
		}catch (Exception e){
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}


	@Override
	public void onNewToken(String token)
	{
		RegistryGCM(getApplicationContext(), "", token, getPackageName(), MainActivity._DeviceInfoFile);
		for (int i = 0; i < DatabaseManager.DataCount(); i++) {
			// Each entry is cast to DeviceInfo, so an entry of any other type throws
			// ClassCastException and ends the loop.
			DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(i);
			UpdateDevice(dev.UID, dev.TpnsInterval);
		}
	}


	public static void onCustomMessage(Context context, Intent intent, int sn, long timestamp)
	{
		try {
			Tools.Log_2.Print(2, "IOTCGCMService onMessage : " + intent.getExtras().toString());

			String uid = intent.getStringExtra("uid");
			String alert = intent.getStringExtra("alert");
			// Messages without a non-empty uid and alert are ignored; for example, an alert of ""
			// returns here.
			if (uid == null || uid.equals("") || alert == null || alert.length() <= 0)
				return;
			// An sn of 0 is accepted, but a negative sn or a timestamp of 0 or less returns
			// without notifying.
			if (sn < 0 || timestamp <= 0)
				return;

			// Notify only when the main activity is not shown, otherwise let it handle the message
			if (MainActivity.n_mainActivity_Status == 0) {
				UpdateLastPushTime(timestamp);
				SendNotification(context, uid, uid, alert, timestamp, sn);
			}
			else {
				// Send broadcast to MainActivity to show immediately
				Intent i = new Intent(MainActivity.class.getName());
				// Only the uid is sent; the alert, sn and timestamp are not passed to
				// MainActivity.
				i.putExtra("dev_uid", uid);
				context.sendBroadcast(i);
			}
		}catch (Exception e){
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}


	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	public static void SendNotification(Context context, String uid, String title, String alert, long timestamp, int sn)
	{
		if (uid == null || alert == null)
			return;

		try {
			if (uid.length() <= 0 || alert.length() <= 0)
				return;

			// A null title falls back to the uid; onCustomMessage passes the uid as both, so its
			// notifications are titled with the uid.
			PushMessage.SendNotification(context, sn, (title == null)?uid:title, alert, timestamp,
										 R.mipmap.ic_launcher, Color.parseColor("#ff4500"), R.mipmap.ic_launcher,
										 uid, _NotifyType, SplashScreenActivity.class);

			Tools.Log_2.Print(2, "IOTCGCMService SendNotification : " + uid + " -> " + alert);
		}catch (Exception e){
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
}
