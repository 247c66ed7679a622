/*
 * Makes a newly written media file known to the gallery. It also gives the public Movies directory
 * path, where such files can be written.
 */
package com.ixbedor.droidvideolibrary;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DroidGallerySave
{
	private static final String TAG = "DroidGallerySave";

	public static void NotifyNewMedia(String fileLocation, Context activity)
	{
		// Notify the media gallery that new media is available
		Uri contentUri = Uri.parse(fileLocation);
		Log.d(TAG, "Sending broadcast, new video file added " + fileLocation);
		// The scanner is notified twice: first by the scan-file broadcast with the parsed
		// location, then through MediaScannerConnection, whose callback only logs the resulting
		// content URI.
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

		MediaScannerConnection.scanFile(activity, new String[]
		{ fileLocation }, null, new MediaScannerConnection.OnScanCompletedListener()
		{

			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				Log.d(TAG, "Finished scanning " + path + " New row: " + uri);
			}
		});
	}

	public static String getDirectoryDCIM()
	{
		// The trailing separator lets a caller append a file name directly.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator;
	}
}
