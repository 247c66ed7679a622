/*
 * Sends debug and error messages to logcat under one fixed tag.
 */
package com.ixbedor.droidvideolibrary;

import android.util.Log;

//
// Log helper
//
class AC_Log
{
	private static final String TAG = "AndroidEGLConfigChooser";

	public static void info(String s)
	{
		Log.d(TAG, s);
	}

	public static void error(String s)
	{
		Log.e(TAG, s);
	}
}
