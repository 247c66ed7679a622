package com.pelmeria.natcamprofessional;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamRenderDispatch;

import java.io.File;

/**
 * <p>NatCamProfessional is an extension to the NatCam core package that allows you to
 * record videos from the camera preview.
 * You can also get access to camera frames in a fast resource sharing way.</p>
 */
public final class NatCamProfessional {

    /** Load plugin native library */
    static {System.loadLibrary("NatCamProfessional");}

    /**
     * Get whether we are currently recording
     * @return Whether we are currently recording
     */
    public static boolean isRecording() {return recorder != null && recorder.isRecording();}

    private static Context mContext;
    private static boolean recordAudio;
    private static float bitrate;
    private static NatCamRecorder recorder;
    private static NatCamVideoEncoder videoEncoder;


    public static void initializePreviewBuffer(boolean readablePreview) {
        if (readablePreview)
            NatCam.getRenderer().setUpdateCallback(new NatCamRenderDispatch.RenderDelegate() {
                @Override
                public void Invoke() {
                    UpdateFastReadContext(NatCam.getRenderer().getFastReadContext());
                }
            });
        // The frame callback is always installed so recording receives frames. The fast-read
        // update callback is only installed when a readable preview is requested.
        NatCam.setFrameCallback(new NatCamRenderDispatch.RenderDelegate() {
            @Override
            public void Invoke() {
                updateRecorder();
            }
        });
    }

    /**
     * Set plugin context.
     * @param context Plugin context.
     */
    public static void setContext(Context context) {mContext = context;}

    /**
     * Start recording frames from the NatCam preview.
     */
    public static void startRecording() {
        // Setup runs inside a dispatched delegate rather than on the caller's thread. It reads the
        // renderer's current size and the camera framerate when the delegate runs.
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            public void Invoke() {
                int width = NatCam.getRenderer().getWidth();
                int height = NatCam.getRenderer().getHeight();
                int framerate = NatCam.getCamera().getFramerate();
                recorder = new NatCamRecorder();
                recorder.setContext(mContext);
                // When audio is off this passes null, which addEncoder ignores. The muxer then
                // starts once the single video track is added.
                recorder.addEncoder(recordAudio ? new NatCamAudioEncoder() : null);
                // Keep a reference to the video encoder so updateRecorder can feed it camera
                // frames.
                recorder.addEncoder(videoEncoder = new NatCamVideoEncoder());
                // bitrate is a per-pixel factor, not bits per second. For example, 1280x720 with a
                // factor of 4 gives 921600 * 4 = 3686400.
                recorder.startRecording(new NatCamRecorder.RecorderConfig(width, height, framerate, (int)(width * height * bitrate)));
            }
        });
    }

    /**
     * Stop recording frames from the NatCam preview.
     */
    public static void stopRecording() {
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            public void Invoke() {
                // Stopping with no active recorder does nothing.
                if (recorder != null) {
                    recorder.stopRecording();
                    // Read the output file before dropping the recorder reference, because the
                    // path is passed to the native side.
                    File outputFile = recorder.getOutputFile();
                    recorder = null;
                    videoEncoder = null;
                    UpdateSave(outputFile.getAbsolutePath());
                }
            }
        });
    }

    private static void updateRecorder() {
        // isRecording is false while no recorder exists or no encoder is running yet, so those
        // frames are skipped.
        if (isRecording()) {
            // The camera texture is handed over on every frame before the encoder is told a frame
            // is ready at the preview timestamp.
            videoEncoder.setCameraTexture(NatCam.getRenderer().getCameraTexture());
            videoEncoder.frameAvailable(NatCam.getPreviewTimestamp());
        }
    }

    /**
     * Set the video bitrate for our recorder.
     * This must be set before starting the recorder.
     * @param bitrate The bitrate factor.
     */
    public static void setBitrate(float bitrate) {NatCamProfessional.bitrate = bitrate;}

    /**
     * Whether we should record audio.
     * This must be set before starting the recorder.
     * This defaults to false.
     * @param recordAudio Whether we should record audio.
     */
    public static void setRecordAudio(boolean recordAudio) {NatCamProfessional.recordAudio = recordAudio;}

    /**
     * Save an MP4 file in the photo gallery by requesting a media scan of it.
     * @param videoPath Path of MP4 video file.
     * @param operation Unused.
     * @return Whether the video file exists and a media scan was requested.
     */
    public static boolean saveVideo(String videoPath, int operation) {
        File file = new File(videoPath);
        // A missing file returns false without broadcasting anything.
        if (!file.exists()) return false;
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        UnityPlayer.currentActivity.sendBroadcast(mediaScanIntent);
        return true;
    }
    private static native void UpdateFastReadContext(long fastReadContext);
    private static native void UpdateSave(String path);
}
