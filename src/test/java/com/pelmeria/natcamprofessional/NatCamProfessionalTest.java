/*
 * Drives the NatCamProfessional static API while the NatCam preview's render thread keeps running
 * and the test thread waits. The record helper starts a recording and waits for preview frames
 * and, with audio, for the file to grow. It then stops and takes the saved path from the
 * UpdateSave message logged under the Unity tag. Other tests check the per-frame
 * UpdateFastReadContext messages, and that saveVideo asks the media scanner only for a file that
 * exists.
 */
package com.pelmeria.natcamprofessional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelmeria.natcam.NatCam;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NatCamProfessionalTest {

    /** Polls until the supplier gives a value that is not null or false, for at most ten seconds. */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        // 1000 rounds of 10 ms sleeps give the ten-second bound; time spent inside the supplier
        // comes on top of that.
        for (int i = 0; i < 1000; i++) {
            T value = condition.get();
            // A Boolean supplier ends on true and any other supplier on a non-null value, which is
            // returned, as the saved path is.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** What the native bridge handed to Unity, by name. */
    private static List<String> handedToUnity(String name) {
        // Each message reads as a name, a space and a value, so for an UpdateSave message only the
        // path after it is kept.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(name + " ")).map(msg -> msg.substring(name.length() + 1))
                .collect(Collectors.toList());
    }

    /** Records until the preview has drawn a frame into the recording, or until the file holds samples. */
    private static File record(boolean recordAudio) throws InterruptedException {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        NatCamProfessional.setContext(RuntimeEnvironment.getApplication());
        NatCamProfessional.setBitrate(4);
        NatCamProfessional.setRecordAudio(recordAudio);
        NatCamProfessional.initializePreviewBuffer(false);
        NatCamProfessional.startRecording();
        await(NatCamProfessional::isRecording);
        long frame = NatCam.getRenderer().getFastReadContext();
        // The frame counter must pass frame + 1, so at least two preview frames have run since the
        // recording was confirmed.
        await(() -> NatCam.getRenderer().getFastReadContext() > frame + 1);
        // The recording is taken to be the first file in the files directory, and with audio the
        // wait goes on until that file holds data.
        if (recordAudio) await(() -> filesDir.listFiles()[0].length() > 0);
        NatCamProfessional.stopRecording();
        File saved = new File(await(() -> handedToUnity("UpdateSave").stream().findFirst().orElse(null)));
        assertFalse(NatCamProfessional.isRecording());
        assertEquals(filesDir, saved.getParentFile());
        assertTrue(saved.getName().endsWith(".mp4"));
        return saved;
    }

    @Test
    public void recordsPreviewAndMicrophoneToAnMp4() throws InterruptedException {
        assertTrue(record(true).length() > 0);
    }

    @Test
    public void recordsPreviewAloneWithoutAudio() throws InterruptedException {
        assertTrue(record(false).exists());
        assertTrue(ShadowLog.getLogsForTag("NatCam").stream().noneMatch(item -> item.type == android.util.Log.ERROR));
    }

    @Test
    public void readablePreviewHandsEveryFrameToUnity() throws InterruptedException {
        NatCamProfessional.initializePreviewBuffer(true);
        await(() -> handedToUnity("UpdateFastReadContext").size() >= 3);
        List<String> contexts = handedToUnity("UpdateFastReadContext");
        // Consecutive contexts must differ by exactly one, so no preview frame was skipped between
        // the messages handed to Unity.
        for (int i = 1; i < contexts.size(); i++)
            assertEquals(Long.parseLong(contexts.get(i - 1)) + 1, Long.parseLong(contexts.get(i)));
    }

    @Test
    public void saveVideoScansAnExistingFileOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // saveVideo takes no context, and its broadcast is looked for on this activity, so the
        // activity is made UnityPlayer.currentActivity first.
        UnityPlayer.currentActivity = activity;
        File video = new File(activity.getFilesDir(), "clip.mp4");
        // A path with no file behind it yields false and no broadcast at all.
        assertFalse(NatCamProfessional.saveVideo(video.getPath(), 0));
        assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());

        assertTrue(video.createNewFile());
        assertTrue(NatCamProfessional.saveVideo(video.getPath(), 0));
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(video), scan.getData());
    }
}
