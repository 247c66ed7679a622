/*
 * Picks one audio stream for the whole process, puts the AudioManager into communication mode and
 * routes playback to the speakerphone, restoring a remembered speaker volume. The constructor
 * picks the stream, gets the system services, builds the headset receiver and registers it through
 * onResume. onPause and onResume pair that registration with the host lifecycle. destroy must come
 * last: it unregisters, saves the live volume, forces speaker output and then drops the context
 * and managers that the volume methods use.
 */
package com.ixbedor.droidaudiolibrary;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;

/**
 * Base class for handling audio bypass logic
 */

public class BaseBypass
{
	protected AudioManager mAudioManager;
	protected AssetManager mAssetMan;
	protected Context mContext;
	protected MusicIntentReciever mMusicIntentReciever;
	/**
	 * -1 means no speaker volume has been stored yet, so setSoundSpeaker reads the current volume
	 * instead of restoring one.
	 */
	protected int mCurrentSpeakerVolume = -1;
	/**
	 * Milliseconds setSoundSpeaker waits before it writes back a stored volume.
	 */
	protected long mSleepTime = 100;

	protected final Object mLock = new Object();
	/**
	 * Static, so every instance shares one stream choice, and the last constructor to run decides
	 * it for all of them.
	 */
	protected static int STREAM_TYPE;
	protected boolean mSpeakerIsOn = true;
	/**
	 * Lets onPause unregister only a receiver that onResume has registered, so unregisterReceiver
	 * is not called on an unregistered receiver.
	 */
	protected boolean mReceiverRegistered = false;
	protected String TAG = "BaseBypass";

	protected BaseBypass(Context context, int triggerStream)
	{
		Log.d(TAG, "BaseBypass created: " + context);

		if (context == null)
		{
			Log.e(TAG, "context must not be null");
			throw new NullPointerException("context arg");
		}

		// Determine if we should be using
		// AudioManager.STREAM_VOICE_CALL or AudioManager.STREAM_MUSIC
		Boolean triggerBool = false;

		// 0 asks the device check, 1 forces the voice-call stream and 2 forces the music stream;
		// any other value leaves triggerBool false and so picks voice call.
		if (triggerStream == 0)
		{
			// automatic
			triggerBool = isSamsungFail();
		}

		if (triggerStream == 1)
		{
			triggerBool = false;
		}

		if (triggerStream == 2)
		{
			triggerBool = true;
		}

		if (triggerBool)
		{
			BaseBypass.STREAM_TYPE = AudioManager.STREAM_MUSIC;
			Log.d(TAG, "Audio stream type set to stream_music");
		}
		else
		{
			BaseBypass.STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;
			Log.d(TAG, "Audio stream type set to stream_voice_call");
		}

		mContext = context;
		mAssetMan = mContext.getAssets();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mMusicIntentReciever = new MusicIntentReciever(this);
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		Log.d(TAG, "Volume on Startup " + mAudioManager.getStreamVolume(STREAM_TYPE));
		
		// register the headset receiver
		onResume();
	}

	/**
	 * Determine if the device is a Samsung Galaxy S4|S5|S6
	 */
	private Boolean isSamsungFail()
	{
		// The name is lower-cased before matching, so "Galaxy S5" becomes "galaxy s5" and returns
		// true; it must contain "galaxy" and one of s4, s5 or s6.
		String deviceName = DeviceName.getDeviceName().toLowerCase();

		// Determine if this is a Samsung Galaxy s4, 5 or 6
		Boolean bFail = false;
		if (deviceName.contains("galaxy"))
		{
			if (deviceName.contains("s4") || deviceName.contains("s5") || deviceName.contains("s6"))
			{
				bFail = true;
				Log.d(TAG, "Device detected as Samsung");
			}
		}

		return bFail;
	}

	public void destroy()
	{
		// make sure that nobody accesses the audio state at this time
		synchronized (mLock)
		{
			Log.d(TAG, "Releasing AudioBypass");

			// unregister the headset receiver, then reset to speaker playback
			onPause();

			if (mSpeakerIsOn)
			{
				Log.d(TAG, "mSpeakerIsOn so getting stream volume current speaker volume is "
						+ mCurrentSpeakerVolume + " current stream volume is " + mAudioManager.getStreamVolume(STREAM_TYPE));
				
				// Storing the live volume here sends setSoundSpeaker below into its restore
				// branch, which writes this value back after the pause.
				mCurrentSpeakerVolume = mAudioManager.getStreamVolume(STREAM_TYPE);
			}

			setSoundSpeaker();

			// Cleared only after setSoundSpeaker, which needs the manager; later onPause or
			// onResume calls then see a null context and do nothing.
			mAudioManager = null;
			mAssetMan = null;
			mContext = null;
		}// end sync
	}

	public void onPause()
	{
		if (mContext != null && mMusicIntentReciever != null && mReceiverRegistered)
		{
			mContext.unregisterReceiver(mMusicIntentReciever);
			mReceiverRegistered = false;
		}
	}

	public void onResume()
	{
		if (mContext != null && mMusicIntentReciever != null)
		{
			// Register for notifications
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
			// ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver may be called soon after
			// registering with the current headset state.
			mContext.registerReceiver(mMusicIntentReciever, filter);
			mReceiverRegistered = true;
		}

	}

	public void setSoundSpeaker()
	{
		if (mAudioManager == null)
		{
			Log.d(TAG, "AudioManager is null, returning");
			return;
		}

		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.setWiredHeadsetOn(false);
		mAudioManager.setSpeakerphoneOn(true);

		// With nothing stored, the stream's present level, for example 7 of a maximum of 15,
		// becomes the speaker volume, and nothing is written.
		if (mCurrentSpeakerVolume == -1)
		{
			mCurrentSpeakerVolume = mAudioManager.getStreamVolume(STREAM_TYPE);
			Log.d(TAG,
					"Speaker Volume was zero (unset), setting to " + mCurrentSpeakerVolume + " max speakerVolume "
							+ mAudioManager.getStreamMaxVolume(STREAM_TYPE));
		}
		else
		// restore the stored volume
		{
			Log.d(TAG, "Speaker Volume was set to " + mCurrentSpeakerVolume + " so resetting to "
					+ mCurrentSpeakerVolume);

			try
			{
				// Waits mSleepTime, 100 ms unless changed, after the routing calls above; an
				// interrupt ends the wait early and sets the thread's interrupt flag again.
				Thread.sleep(mSleepTime);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}

			// Flags 0 change the volume without showing the system volume panel or playing a
			// sound.
			mAudioManager.setStreamVolume(STREAM_TYPE, mCurrentSpeakerVolume, 0);

			Log.d(TAG,
					"After setStreamVolume to " + mCurrentSpeakerVolume + " it actually is "
							+ mAudioManager.getStreamVolume(STREAM_TYPE));
		}

		mSpeakerIsOn = true;
		logSpeakerSettings("speaker");
	}

	protected void logSpeakerSettings(String output)
	{
		Log.d(TAG, "Setting Sound to " + output + " : mCurrentSpeakerVolume " + mCurrentSpeakerVolume
				+ " speakerPhoneOn " + mAudioManager.isSpeakerphoneOn() + " actual stream volume "
				+ mAudioManager.getStreamVolume(STREAM_TYPE));
	}

	public int getCurrentVolume()
	{
		// These use the stream chosen in the constructor; setCurrentVolume leaves
		// mCurrentSpeakerVolume untouched, so a later setSoundSpeaker restores the stored value,
		// not this one.
		return mAudioManager.getStreamVolume(STREAM_TYPE);
	}

	public int getMaxVolume()
	{
		return mAudioManager.getStreamMaxVolume(STREAM_TYPE);
	}

	public void setCurrentVolume(int volume)
	{
		mAudioManager.setStreamVolume(STREAM_TYPE, volume, 0);
	}
}
