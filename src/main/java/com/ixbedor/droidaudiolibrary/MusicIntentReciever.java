package com.ixbedor.droidaudiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps the sound on the speaker whenever something is plugged into or out of the headset jack
 */

public class MusicIntentReciever extends BroadcastReceiver
{
	private final BaseBypass mBypass;

	public MusicIntentReciever(BaseBypass bypass)
	{
		mBypass = bypass;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(mBypass.TAG, "Headset plug state " + intent.getIntExtra("state", -1));

		// destroy() holds the same lock while it tears the audio state down
		synchronized (mBypass.mLock)
		{
			mBypass.setSoundSpeaker();
		}
	}
}
