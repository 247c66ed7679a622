/*
 * Checks MediaBypass against Robolectric shadows of the audio manager, media player and
 * application. Each test builds a bypass for a trigger stream through create, then drives it by
 * direct calls or by a headset plug broadcast. It reads the result back from the AudioManager,
 * from the wrapped MediaPlayer or from the receivers that are registered.
 */
package com.ixbedor.droidaudiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaBypassTest
{
	/**
	 * Receivers are matched by this intent's action, so the one instance serves both to send plugs
	 * and to ask whether a receiver is registered.
	 */
	private static final Intent HEADSET_PLUG = new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1);

	private Activity activity;
	private AudioManager audioManager;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Every data source the shadow player is given reports a 100 ms duration and no
		// preparation delay, so preparing finishes on the next idle of the main looper.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private MediaBypass create(int triggerStream)
	{
		return (MediaBypass) MediaBypass.createInstance(activity, triggerStream);
	}

	private void sendHeadsetPlug()
	{
		activity.sendBroadcast(HEADSET_PLUG);
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// receiver has run and the asserts can see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void triggerStreamPicksTheStream()
	{
		int music = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int voiceCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		// The two streams need different maxima, or the asserts below could not tell which stream
		// was picked.
		assertNotEquals(music, voiceCall);

		ShadowBuild.setDevice("klte");
		ShadowBuild.setModel("SM-G900F");
		// With trigger 0 the stream depends on the device: the first device and model pair is
		// expected to get the music stream and the second the voice call stream, while 1 and 2
		// pick voice call and music outright.
		assertEquals(music, create(0).getMaxVolume());
		ShadowBuild.setDevice("oriole");
		ShadowBuild.setModel("Pixel 6");
		assertEquals(voiceCall, create(0).getMaxVolume());
		assertEquals(voiceCall, create(1).getMaxVolume());
		assertEquals(music, create(2).getMaxVolume());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
	}

	@Test
	public void loadedAssetPlaysAndStops()
	{
		MediaBypass bypass = create(2);
		// The player is fetched before any load, so the test can check that play on an unloaded
		// bypass leaves it stopped.
		MediaPlayer player = ReflectionHelpers.getField(bypass, "mMediaPlayer");
		bypass.play();
		assertFalse(player.isPlaying());

		bypass.loadFile("missing.wav");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(bypass.isPrepared());

		bypass.loadFile("beep.wav");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bypass.isPrepared());
		bypass.setLooping();
		bypass.play();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		bypass.stop();
		assertFalse(player.isPlaying());
	}

	@Test
	public void headsetPlugRestoresTheSpeakerVolume()
	{
		MediaBypass bypass = create(2);
		bypass.setCurrentVolume(5);
		audioManager.setSpeakerphoneOn(false);
		sendHeadsetPlug();
		assertTrue(audioManager.isSpeakerphoneOn());

		bypass.setCurrentVolume(2);
		sendHeadsetPlug();
		// The second plug is expected to bring back 5, the volume set before the first plug, and
		// not the 2 set since.
		assertEquals(5, bypass.getCurrentVolume());
	}

	@Test
	public void volumeIsThatOfTheChosenStream()
	{
		MediaBypass bypass = create(1);
		bypass.setCurrentVolume(3);
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(3, bypass.getCurrentVolume());
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), bypass.getMaxVolume());
	}

	@Test
	public void pauseResumeAndDestroyMoveTheReceiver()
	{
		MediaBypass bypass = create(2);
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(HEADSET_PLUG));
		bypass.onPause();
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(HEADSET_PLUG));
		bypass.onResume();
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(HEADSET_PLUG));

		bypass.setCurrentVolume(4);
		audioManager.setSpeakerphoneOn(false);
		bypass.destroy();
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(HEADSET_PLUG));
		assertTrue(audioManager.isSpeakerphoneOn());
		assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// This bypass is paused before destroy, so its receiver is already gone, yet destroy must
		// still put the sound back on the speaker.
		MediaBypass paused = create(2);
		paused.onPause();
		audioManager.setSpeakerphoneOn(false);
		paused.destroy();
		assertTrue(audioManager.isSpeakerphoneOn());
	}
}
