package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (play-services-base, not to be had here):
 * the result codes GoogleApiAvailability returns, with the values the real library uses.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
