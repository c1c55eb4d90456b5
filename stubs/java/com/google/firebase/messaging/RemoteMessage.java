package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging can't be had here): the
 * data of one message, as the key/value strings it was sent with.
 */
public class RemoteMessage
{
	private final Map<String, String> data=new HashMap<>();

	public RemoteMessage(Bundle extras)
	{
		// Unlike Firebase, keeps google. and gcm. keys too.
		if(extras!=null)
			for(String key : extras.keySet())
				if(extras.get(key) instanceof String)
					data.put(key, extras.getString(key));
	}

	public Map<String, String> getData()
	{
		return data;
	}
}
