/*
 * Posts push messages to a remote API and shows local notifications that, when tapped, open a
 * given activity. PushMARSMessage sends a JSON body for one target UUID and returns the reply
 * body. The SendNotification variants all build a notification on the "notify_1" channel on
 * Android O and above, and with the plain builder below that; they differ in the extras attached
 * to the tap Intent and in PendingIntent reuse. BindGCMService starts a foreground service on O
 * and above, and on older versions binds to a registration service through GCMServiceConnection.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.torsavio.cloud.Tools;

import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class PushMessage
{
	/**
	 * Set only by the private constructor; BindGCMService uses its runtime class as the service to
	 * start on O and above.
	 */
	private static PushMessage	_thisIterator		= null;
	private PushMessage()
	{
		_thisIterator = this;
	}
	/**
	 * Always returns "", whether or not the start or bind succeeds.
	 */
	public static String BindGCMService(Context parent, String packageName)
	{
		if (parent == null) return "";
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				parent.startForegroundService(new Intent(parent, _thisIterator.getClass()));
			}
			else
			{
				// On versions before O it both binds with BIND_AUTO_CREATE and starts the service,
				// and the service is limited to packageName.
				GCMServiceConnection serviceConnection = new GCMServiceConnection(parent);
		        Intent serviceIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		        serviceIntent.setPackage(packageName);
				parent.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				parent.startService(serviceIntent);
			}
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
        return "";
	}
    /**
     * Returns the reply body for a 200 or 204, and "" for other statuses or any exception.
     */
    public static String PushMARSMessage(String targetUID, String message)
    {
    	int 		respCode 		= 0;
    	String 		respData 		= "";
    	HttpClient	httpClient		= null;
    	PostMethod	postMethod		= null;
    	try
    	{
    		httpClient = new HttpClient();
    		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
    		httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);
    		// The target UUID goes into the query string as is, and the base URL can be overridden
    		// through a system property.
    		postMethod = new PostMethod(System.getProperty("mycamview.push.api", "http://pushmsg.vendor.example/api") + "/pushmsg?uuid=" + targetUID);
    		postMethod.setRequestHeader("Keep-alive","false");
    	    postMethod.setRequestHeader("Connection","close");
    	    postMethod.setRequestHeader("Content-Type","application/json; charset=UTF-8");
    	    postMethod.setRequestBody(message);

    		respCode = httpClient.executeMethod(postMethod);
			if (respCode == HttpStatus.SC_OK || respCode == HttpStatus.SC_NO_CONTENT)
			{
   				byte[] resp	= postMethod.getResponseBody();
   	            respData = new String(resp, "UTF-8");
			}
			else
			{
				httpClient.getHttpConnectionManager().closeIdleConnections(0);
				postMethod.releaseConnection();
			}
    	}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    	return respData;
	}
    /**
     * Every call shares PendingIntent request code 0 with FLAG_UPDATE_CURRENT, so tapping any of
     * these notifications delivers the dev_uid of the most recent one.
     */
    public static void SendNotification(Context context, int msgID, String title, String text, int smallIcon, String notificationDevUID, int iconRes, Class<? extends Object> MainActivityClass)
    {
    	try
    	{
			if (context == null) return;

			NotificationManager notificationManager			= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingIntent_1					= null;
			// A non-positive ID is replaced by a random value from 1 to 98, since nextInt(98)
			// gives 0 to 97; a new notification with the same ID replaces the old one.
			if (msgID <= 0) msgID = new Random().nextInt(99-1)+1;
    		if (MainActivityClass != null)
    		{
    			Bundle bundle = new Bundle();
    			bundle.putString("dev_uid", notificationDevUID);
    			Intent notificationIntent = new Intent(context, MainActivityClass) ;
    			notificationIntent.setAction("notification_cancelled");
    			notificationIntent.putExtras(bundle);
	    		pendingIntent_1 = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		}
    		Notification notification	= null;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		{
    			if (notificationManager != null)
    			{
						// The channel is created again on each call, and its display name is taken
						// from the current title.
						NotificationChannel notificationChannel = new NotificationChannel("notify_1", title, NotificationManager.IMPORTANCE_DEFAULT);
						notificationChannel.setLightColor(Color.RED);
						notificationChannel.canShowBadge();
						notificationChannel.setShowBadge(true);
						notificationManager.createNotificationChannel(notificationChannel);
				}
				notification =
					new Notification.Builder(context, "notify_1").
							setContentTitle(title).
							setContentText(text).
							setBadgeIconType(smallIcon).
							setSmallIcon(smallIcon).
							setContentIntent(pendingIntent_1).
							build();
    		}
    		else
    		{
    			// Below O there is no channel, and neither badge nor colour is set.
    			notification =
				new Notification.Builder(context).
						setContentTitle(title).
						setContentText(text).
						setContentIntent(pendingIntent_1).
						setSmallIcon(smallIcon).
						build();
    		}

    		// Without a notification manager nothing is posted, and no error is raised.
    		if (notification != null && notificationManager != null)
    		{
    			notificationManager.notify(msgID, notification);
    			Tools.Log_2.Print(2, "SendNotification : " + title);
    		}
		}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    /**
     * The tap Intent carries motion-event extras, and each msgID gets its own one-shot
     * PendingIntent, so several notifications can each keep their own data.
     */
    public static void SendNotification(Context context, int msgID, String title, String text, long notificationTime, int smallIcon, int iconColor, int iconRes, String notificationDevUID, int iconRes_NEW, Class<? extends Object> MainActivityClass)
    {
    	try
    	{
			if (context == null) return;
			NotificationManager notificationManager	= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingIntent_1					= null;
    		if (MainActivityClass != null)
    		{
    			Bundle bundle = new Bundle();
    			// The extras are filled in only when the text contains "Motion"; otherwise the
    			// Intent carries an empty bundle, and notificationTime is not used at all.
    			if (text.contains("Motion"))
    			{
    				int ChannelNumber = 255;
					// The checks run in order from CH1 to CH4, so "Motion CH3" gives 3, "Motion
					// CH12" gives 1 because it matches "CH1" first, and text with no channel tag
					// keeps 255.
					if (text.contains("CH1"))
    					ChannelNumber = 1;
					else if (text.contains("CH2"))
    					ChannelNumber = 2;
					else if (text.contains("CH3"))
    					ChannelNumber = 3;
					else if (text.contains("CH4"))
    					ChannelNumber = 4;
					bundle.putInt("PushMsg_Login", 1);
					bundle.putInt("PushMsg_MsgID", msgID);
					bundle.putString("PushMsg_UID", notificationDevUID);
					bundle.putInt("PushMsg_Channel", ChannelNumber);
					bundle.putLong("PushMsg_Time", notificationTime);
    			}
    			Intent notificationIntent = new Intent(context, MainActivityClass) ;
    			notificationIntent.setAction("notification_clicked");
    			notificationIntent.putExtras(bundle);

	    		// Using msgID as the request code keeps notifications with different IDs from
	    		// overwriting each other's extras; FLAG_ONE_SHOT lets the PendingIntent be sent
	    		// only once.
	    		pendingIntent_1 = PendingIntent.getActivity(context, msgID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    		}

    		Notification notification	= null;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		{
    			if (notificationManager != null)
    			{
    				NotificationChannel notificationChannel = new NotificationChannel("notify_1", title, NotificationManager.IMPORTANCE_DEFAULT);
					notificationChannel.setLightColor(Color.RED);
					notificationChannel.canShowBadge();
					notificationChannel.setShowBadge(true);
					notificationManager.createNotificationChannel(notificationChannel);
				}

				notification =
					new Notification.Builder(context, "notify_1").
							setContentTitle(title).
							setContentText(text).
							setBadgeIconType(iconRes).
							setSmallIcon(smallIcon).
							setColor(iconColor).
							setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes)).
							setContentIntent(pendingIntent_1).
							setAutoCancel(true).
							build();
    		}
    		else
    		{
    			// Below O the default sound is set on the notification itself; both branches
    			// dismiss the notification when it is tapped.
    			notification =
				new Notification.Builder(context).
						setContentTitle(title).
						setContentText(text).
						setSmallIcon(smallIcon).
						setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes)).
						setContentIntent(pendingIntent_1).
						setDefaults(Notification.DEFAULT_SOUND).
						setAutoCancel(true).
						build();
    		}

    		if (notification != null && notificationManager != null)
    		{
    			notificationManager.notify(msgID, notification);
    			Tools.Log_2.Print(2, "SendNotification : " + title);
    		}
		}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
    /**
     * Works like the first overload but adds a colour and a large icon decoded from iconRes, and
     * does not auto-cancel.
     */
    public static void SendNotification_NEW(Context context, int msgID, String title, String text, int smallIcon, int iconColor, int iconRes, String notificationDevUID, int iconRes_NEW, Class<? extends Object> MainActivityClass)
    {
    	try
    	{
			if (context == null) return;
			NotificationManager notificationManager	= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent pendingIntent_1					= null;
			if (msgID <= 0) msgID = new Random().nextInt(99-1)+1;
    		if (MainActivityClass != null)
    		{
    			Bundle bundle = new Bundle();
    			bundle.putString("dev_uid", notificationDevUID);
    			Intent notificationIntent = new Intent(context, MainActivityClass) ;
    			notificationIntent.setAction("notification_cancelled");
    			notificationIntent.putExtras(bundle);

	    		// As in the first overload, request code 0 with FLAG_UPDATE_CURRENT means the
	    		// latest call's dev_uid replaces earlier ones.
	    		pendingIntent_1 = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		}

    		Notification notification	= null;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		{
    			if (notificationManager != null)
    			{
    				NotificationChannel notificationChannel = new NotificationChannel("notify_1", title, NotificationManager.IMPORTANCE_DEFAULT);
					notificationChannel.setLightColor(Color.RED);
					notificationChannel.canShowBadge();
					notificationChannel.setShowBadge(true);
					notificationManager.createNotificationChannel(notificationChannel);
				}

				notification =
					new Notification.Builder(context, "notify_1").
							setContentTitle(title).
							setContentText(text).
							setBadgeIconType(iconRes).
							setSmallIcon(smallIcon).
							setColor(iconColor).
							setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes)).
							setContentIntent(pendingIntent_1).
							build();
    		}
    		else
    		{
    			notification =
				new Notification.Builder(context).
						setContentTitle(title).
						setContentText(text).
						setSmallIcon(smallIcon).
						setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconRes)).
						setContentIntent(pendingIntent_1).
						build();
    		}

    		if (notification != null && notificationManager != null)
    		{
    			notificationManager.notify(msgID, notification);
    			Tools.Log_2.Print(2, "SendNotification : " + title);
    		}
		}
    	catch (Exception e)
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    	}
    }
	/**
	 * Keeps the bound service's binder and name until the system reports a disconnect, which
	 * clears both.
	 */
	private static class GCMServiceConnection implements ServiceConnection
	{
		private Context		_Parent				= null;
		public IBinder		_ServiceBinder		= null;
		public String		_ServiceName		= "";

		public GCMServiceConnection(Context parent)
		{
			_Parent = parent;
		}
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				// The stored name is the package, a dot, then getClassName.
				_ServiceName			= className.getPackageName() + "." + className.getClassName();
				_ServiceBinder		= service;
				Tools.Log_2.Print(2, "ServiceConnected : " + _ServiceName);
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}
		/**
		 * It logs the name before clearing it, so the log line still shows which service dropped.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
	       	Tools.Log_2.Print(2, "ServiceDisconnected : " + _ServiceName);
			_ServiceName		= "";
			_ServiceBinder		= null;
		}
	}

}
