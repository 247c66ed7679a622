/*
 * Exercises NatCamRecorder directly, without NatCamProfessional: the first-frame rule that
 * NatCamAudioEncoder waits on before it feeds sound, addTrack answering -1 once its one video
 * encoder has a track, and a stop that comes before any track was added.
 */
package com.pelmeria.natcamprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NatCamRecorderTest {

    @Test
    public void tracksAndFirstFrameRules() {
        NatCamRecorder recorder = new NatCamRecorder();
        recorder.setContext(RuntimeEnvironment.getApplication());
        recorder.addEncoder(new NatCamVideoEncoder());
        recorder.startRecording(new NatCamRecorder.RecorderConfig(64, 64, 30, 16384));
        // Only the audio encoder waits on seenFrame, so with video alone the first frame counts as
        // seen from the start.
        assertTrue(recorder.seenFrame());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 64);
        assertEquals(0, recorder.addTrack(format));
        // A second track from the single encoder is refused with -1.
        assertEquals(-1, recorder.addTrack(format));
        recorder.stopRecording();

        NatCamRecorder withAudio = new NatCamRecorder();
        withAudio.addEncoder(new NatCamAudioEncoder());
        withAudio.addEncoder(new NatCamVideoEncoder());
        // With an audio encoder present, seenFrame stays false until onFrame, which
        // NatCamVideoEncoder.frameAvailable calls after each drawn frame.
        assertFalse(withAudio.seenFrame());
        withAudio.onFrame();
        assertTrue(withAudio.seenFrame());
    }

    @Test
    public void stopBeforeTheMuxerStartedReleasesIt() {
        NatCamRecorder recorder = new NatCamRecorder();
        recorder.setContext(RuntimeEnvironment.getApplication());
        recorder.addEncoder(new NatCamVideoEncoder());
        recorder.startRecording(new NatCamRecorder.RecorderConfig(64, 64, 30, 16384));
        recorder.stopRecording();
        // A stop that comes before any track was added must still leave the muxer field null and
        // the recorder stopped.
        assertNull(ReflectionHelpers.getField(recorder, "muxer"));
        assertFalse(recorder.isRecording());
        assertTrue(recorder.seenFrame());
    }
}
