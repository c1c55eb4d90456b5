package com.google.firebase.messaging;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging can't be had
 * here). An android Service: a start with action MESSAGING_EVENT hands its data to onMessageReceived,
 * one with NEW_TOKEN hands its token to onNewToken. When a service is created and this install has no
 * token for it yet, it is issued one (kept in the app's preferences) and started with NEW_TOKEN, as the
 * SDK does after it registers. Each service class gets its own token so a push can reach either.
 * Send(token, data) plays the cloud side: it starts the service owning the token with the data, from
 * the main thread, like a delivered message. The phone is the app running here: tokens issued to an
 * earlier install (an earlier Application) reach nobody.
 */
public class FirebaseMessagingService extends Service
{
	public static final String ACTION_MESSAGE="com.google.firebase.MESSAGING_EVENT";
	public static final String ACTION_NEW_TOKEN="com.google.firebase.messaging.NEW_TOKEN";
	private static final Map<String, ComponentName> tokens=new HashMap<>();
	private static final Map<String, Context> installs=new HashMap<>();
	private static Context app;

	@Override
	public void onCreate()
	{
		super.onCreate();
		SharedPreferences pref=getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
		// Tokens are kept per service class here; the FCM SDK issues one token per app install,
		// shared by all its services.
		String token=pref.getString(getClass().getName(), null);
		boolean issued=token==null;
		if(issued) {
			token=UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString(getClass().getName(), token).commit();
		}
		ComponentName self=new ComponentName(this, getClass());
		synchronized(tokens) {
			tokens.put(token, self);
			installs.put(token, getApplicationContext());
			app=getApplicationContext();
		}
		if(issued)
			startService(new Intent(ACTION_NEW_TOKEN).setComponent(self).putExtra("token", token));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null && ACTION_NEW_TOKEN.equals(intent.getAction()))
			onNewToken(intent.getStringExtra("token"));
		else if(intent!=null && ACTION_MESSAGE.equals(intent.getAction()))
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void onMessageReceived(RemoteMessage message)
	{
	}

	public void onNewToken(String token)
	{
	}

	/**
	 * Delivers a data message to the service that was issued the token; false for an unknown token.
	 */
	public static boolean Send(String token, Map<String, String> data)
	{
		final ComponentName target;
		final Context context;
		synchronized(tokens) {
			target=tokens.get(token);
			context=app;
		}
		if(target==null || installs.get(token)!=context)
			return false;
		final Intent message=new Intent(ACTION_MESSAGE).setComponent(target);
		for(Map.Entry<String, String> e : data.entrySet())
			message.putExtra(e.getKey(), e.getValue());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				context.startService(message);
			}
		});
		return true;
	}
}
