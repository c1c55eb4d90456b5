package com.jaldemex.mycamview;

import android.content.Intent;
import android.graphics.Color;

import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.MarsPushMessageService2;
import com.torsavio.partial.PushMessage;

import org.json.JSONObject;

import java.util.Map;

/**
 * Handles MARS push messages.
 */

public class MARSGCMService extends MarsPushMessageService2
{
	/**
	 * Passed to PushMessage.SendNotification unchanged for every notification.
	 */
	public static int _NotifyType = -1;


	public MARSGCMService() {
		super(MARSGCMService.class.getName(), MainActivity.class);
		Tools.Log_2.Print(0,"MARSGCMService Create");
	}


	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		ReadProperies(getApplicationContext());
		Intent intent = new Intent();
		for (Map.Entry<String, String> e : message.getData().entrySet())
			intent.putExtra(e.getKey(), e.getValue());
		onCustomMessage(intent);
	}


	@Override
	public void onNewToken(String token)
	{
		RegistryGCM(getApplicationContext(), "", token, getPackageName(), MainActivity._DeviceInfoFile);
	}


	public static void onCustomMessage(Intent intent)
	{
		try {
			Tools.Log_2.Print(0, "MARSGCMService onMessage : " + intent.getExtras().toString());

			// uuid, name, alert and timestamp are read as separate extras only when there is no
			// "message" extra.
			String uuid = null;
			String msg = intent.getStringExtra("message");
			if (msg == null)
				uuid = intent.getStringExtra("uuid");
			String name = null;
			if (msg == null)
				name = intent.getStringExtra("name");
			String alert = null;
			if (msg == null)
				alert = intent.getStringExtra("alert");
			// The "timestamp" extra is parsed only without a "message" extra; a missing or
			// non-numeric one throws NumberFormatException and the outer catch drops the message.
			long timestamp = (msg == null)?Long.parseLong(intent.getStringExtra("timestamp")):0;
			// Fields packed as JSON in the message extra
			if (uuid == null || alert == null) {
				if (msg != null && msg.contains("{")) {
					try {
						JSONObject json = new JSONObject(msg);
						uuid = json.optString("uuid", json.optString("uid", ""));
						name = json.optString("name", "");
						alert = json.optString("alert", "");
						// The JSON timestamp is read but not used; the timestamp stays 0.
						json.optString("timestamp", "");
					}catch(Exception e){
						Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
					}
				}
				if (msg == null)
					return;
				// This can only apply when the JSON parse failed, because optString never returns
				// null.
				if (alert == null)
					alert = msg;
				if (uuid == null)
					return;
			}

			// MainActivity handles the message itself while it is running
			if (MainActivity._this == null) {
				SendNotification(uuid, name, alert, timestamp);
			}
		}catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}


	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	public static void SendNotification(String uuid, String name, String alert, long timestamp)
	{
		if (uuid == null || alert == null)
			return;

		try {
			if (uuid.length() <= 0 || alert.length() <= 0)
				return;

			// Uses the inherited _Parent as the context and always passes 0 as the notification
			// id.
			PushMessage.SendNotification(_Parent, 0, (name == null)?uuid:name, alert, timestamp,
										 R.mipmap.ic_launcher, Color.parseColor("#ff4500"), R.mipmap.ic_launcher,
										 uuid, _NotifyType, MainActivity.class);
			Tools.Log_2.Print(2, "MARSGCMService SendNotification : " + uuid + " -> " + alert);
		}catch (Exception e){
			Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
		}
	}
}
