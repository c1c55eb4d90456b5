package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not to be had here),
 * with the members Utils.IsGoogleServicesAvailable calls. Play services count as available when the
 * Google Play services package is installed on the device (Robolectric's package manager).
 */
public class GoogleApiAvailability {
	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	private static final GoogleApiAvailability _Instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return _Instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			// Any installed version succeeds here; the real library also checks the version.
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
