/*
 * Plays a packaged asset through a MediaPlayer bound to the stream that BaseBypass chose. loadFile
 * opens the asset, passes its offset and length to the player and prepares it. onPrepared then
 * sets the flag that play checks, so play does nothing until the player reports ready. destroy
 * runs the base teardown first and then releases the player under the same lock.
 */
package com.ixbedor.droidaudiolibrary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaBypass extends BaseBypass implements MediaPlayer.OnPreparedListener
{

	private MediaPlayer mMediaPlayer;
	private boolean mPrepared;

	/**
	 * The instance comes back typed as Object, so callers cast it to MediaBypass to use its
	 * methods.
	 */
	public static Object createInstance(Context context, int triggerStream)
	{
		return new MediaBypass(context, triggerStream);
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		mPrepared = true;
		Log.d(TAG, "Media prepared");
	}

	@Override
	public void destroy()
	{
		super.destroy();

		synchronized (mLock)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	protected MediaBypass(Context context, int triggerStream)
	{
		super(context, triggerStream);
		TAG = "MediaBypass";
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		// STREAM_TYPE has already been set by the super constructor at this point.
		mMediaPlayer.setAudioStreamType(STREAM_TYPE);
		Log.d(TAG, "MediaBypass created: " + context);
	}

	public void loadFile(String uri)
	{
		try
		{
			AssetFileDescriptor afd;

			afd = mAssetMan.openFd(uri);
			try
			{
				// An asset can sit inside the package file, so the offset and length select its
				// bytes; the descriptor is closed once setDataSource has been given it.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}
			mMediaPlayer.prepare();
			Log.d(TAG, "File Loaded, calling prepare");
		}
		catch (IOException e)
		{
			// Failures are only logged; mPrepared stays false, so play keeps refusing.
			Log.e(TAG, "error loading file " + uri + " exception " + e.getMessage());
		}
	}

	public void play()
	{
		if (mPrepared)
		{
			Log.d(TAG, "Media player is prepared, playing");
			mMediaPlayer.start();
		}
		else
		{
			Log.d(TAG, "Media player not prepared");
		}
	}

	public boolean isPrepared()
	{
		return mPrepared;
	}

	public void stop()
	{
		if (mMediaPlayer.isPlaying())
		{
			mMediaPlayer.stop();
		}
	}

	public void setLooping()
	{
		mMediaPlayer.setLooping(true);
	}
}
