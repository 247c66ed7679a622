/*
 * Checks DroidGallerySave under Robolectric: NotifyNewMedia must both broadcast a scan request for
 * the path and hand that path to MediaScannerConnection, and getDirectoryDCIM must name the public
 * Movies folder.
 */
package com.ixbedor.droidvideolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DroidGallerySaveTest
{
	@Test
	public void notifyNewMediaBroadcastsAndScansThePath()
	{
		Application application = RuntimeEnvironment.getApplication();
		// The directory ends in a separator, so appending a bare name gives a full path ending in
		// Movies/clip.mp4.
		String path = DroidGallerySave.getDirectoryDCIM() + "clip.mp4";
		DroidGallerySave.NotifyNewMedia(path, application);

		Intent broadcast = shadowOf(application).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
		assertEquals(path, broadcast.getDataString());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
	}

	@Test
	public void directoryIsThePublicMoviesFolderWithSeparator()
	{
		String directory = DroidGallerySave.getDirectoryDCIM();
		// The trailing separator is checked here because File drops it, so the comparison below
		// matches with or without it.
		assertTrue(directory.endsWith(File.separator + Environment.DIRECTORY_MOVIES + File.separator));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), new File(directory));
	}
}
