// Stand-in for Google Play services' GooglePlayServicesUtil: the services count as installed
// on this host, so the app goes on to register for pushes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(android.content.Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services missing (" + errorCode + ")").create();
	}
}
