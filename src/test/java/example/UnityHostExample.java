/*
 * Calls the three plug-ins in the order a game would and prints the results. A MediaBypass loads,
 * plays, meets a headset plug and has its volume halved before destroy. The gallery is then told
 * of a clip path. NatCamProfessional records with audio for about 300 ms, and each saved path
 * logged as UpdateSave is passed to saveVideo.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ixbedor.droidaudiolibrary.MediaBypass;
import com.ixbedor.droidvideolibrary.DroidGallerySave;
import com.pelmeria.natcamprofessional.NatCamProfessional;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Unity's part: calls the three plug-ins as a game would and prints what comes back.
 * It asserts nothing; run it alone with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws InterruptedException {
        // Robolectric's log output goes to the console, so the plug-ins' own log lines show among
        // the printed results.
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        MediaBypass bypass = (MediaBypass) MediaBypass.createInstance(activity, 0);
        bypass.loadFile("beep.wav");
        // The load's preparation runs on the main looper, so the looper is idled before isPrepared
        // is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sound prepared: " + bypass.isPrepared());
        bypass.play();
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // Integer halving rounds down, so a maximum of 15 gives 7.
        bypass.setCurrentVolume(bypass.getMaxVolume() / 2);
        System.out.println("volume: " + bypass.getCurrentVolume() + " of " + bypass.getMaxVolume());
        bypass.destroy();

        String clip = DroidGallerySave.getDirectoryDCIM() + "clip.mp4";
        DroidGallerySave.NotifyNewMedia(clip, activity);
        System.out.println("gallery told of " + clip);

        NatCamProfessional.setContext(activity);
        NatCamProfessional.setBitrate(4);
        NatCamProfessional.setRecordAudio(true);
        NatCamProfessional.initializePreviewBuffer(true);
        NatCamProfessional.startRecording();
        Thread.sleep(300);
        System.out.println("recording: " + NatCamProfessional.isRecording());
        NatCamProfessional.stopRecording();
        // This pause gives the stop time to finish and log UpdateSave before the logs are
        // searched.
        Thread.sleep(300);
        // Each UpdateSave message holds the saved path after that name and a space, so
        // substring(11), ten letters plus the space, leaves only the path.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("UpdateSave "))
                System.out.println("video saved to gallery: " + NatCamProfessional.saveVideo(item.msg.substring(11), 0));
    }
}
