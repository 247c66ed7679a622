// Stand-in for the NatCam core package's utilities (not rebuilt here): logging through android.util.Log.
package com.pelmeria.natcam;

import android.util.Log;

/**
 * Logging helpers.
 */
public final class NatCamUtilities {

    private static final String TAG = "NatCam";

    /**
     * Log a verbose message.
     * @param log Message.
     */
    public static void LogVerbose(String log) {Log.v(TAG, log);}

    /**
     * Log an error.
     * @param log Message.
     */
    public static void LogError(String log) {Log.e(TAG, log);}
}
