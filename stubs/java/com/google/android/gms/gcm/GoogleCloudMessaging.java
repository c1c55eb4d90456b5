package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm can't be had here): tells
 * a GCM message apart from GCM's special messages by the intent it came in.
 */
public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE="gcm";
	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if(instance==null)
			instance=new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * The "message_type" extra of a received GCM intent, MESSAGE_TYPE_MESSAGE when it has none, or null
	 * when the intent is not a received GCM intent.
	 */
	public String getMessageType(Intent intent)
	{
		if(intent==null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type=intent.getStringExtra("message_type");
		return type==null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
