package com.pelmeria.natcamprofessional;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.pelmeria.natcam.NatCamUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Record video and audio frames to an output file using MediaCodecs to encode frames.
 */
public class NatCamRecorder {

    /**
     * Recorder configuration.
     */
    public static class RecorderConfig {
        final int width;
        final int height;
        final int framerate;
        final int bitRate;
        public RecorderConfig (int width, int height, int framerate, int bitRate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            this.bitRate = bitRate;
        }
        public String toString() {
            return "["+width+"x"+height+"@"+framerate+":"+bitRate+"]";
        }
    }

    private List<NatCamEncoder> encoders = new ArrayList<>();
    private List<Integer> tracks = new ArrayList<>();
    private MediaMuxer muxer;
    private File outputFile;
    private Context mContext;
    private volatile boolean muxerStarted;
    private volatile boolean firstFrame;

    /**
     * Start recording with a configuration.
     */
    public void startRecording(RecorderConfig config) {
        // If the muxer cannot be created, no encoder is initialized, so isRecording stays false.
        if (initializeMuxer()) {
            NatCamUtilities.LogVerbose("Recorder starting with config: " + config);
            for (NatCamEncoder encoder : encoders)
                encoder.initialize(config);
        }
    }

    /**
     * Stop recording.
     */
    public void stopRecording() {
        // Clearing this first makes concurrent writeSampleData calls stop writing before the
        // encoders are released and the muxer is stopped.
        muxerStarted = false;
        if (muxer != null && encoders != null) {
            for (NatCamEncoder encoder : encoders) encoder.release();
            releaseMuxer();
        }
    }

    /**
     * Get whether the recorder is still recording.
     */
    public synchronized boolean isRecording() {
        boolean ret = false;
        // The recorder counts as recording while any one encoder is still running. With no
        // encoders, or after release, it returns false.
        if (encoders != null)
            for (NatCamEncoder encoder : encoders)
                ret = ret || encoder.isRunning();
        return ret;
    }

    /**
     * Get the output file.
     * @return Output file
     */
    public File getOutputFile() {return outputFile;}

    /**
     * Get whether a frame has been seen, or fewer than two encoders are attached.
     * This method is thread-safe.
     * @return Whether a frame has been seen
     */
    public synchronized boolean seenFrame() { return encoders == null || encoders.size() < 2 || firstFrame; }

    /**
     * Initializes the recorder with context.
     * @param context Application context
     */
    public void setContext(Context context) { mContext = context;}

    /**
     * Initialize the muxer.
     * @return Whether we successfully initialized the muxer.
     */
    private synchronized boolean initializeMuxer() {
        boolean success = false;
        File path = new File(mContext.getFilesDir().toString());
        path.mkdirs();
        // The name carries a timestamp down to the millisecond so successive recordings get
        // distinct files in the app's files directory.
        outputFile = new File(path, "video_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()) + ".mp4");
        try {
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            success = true;
        } catch (IOException ex) {
            NatCamUtilities.LogError("Failed to create video muxer with error: " + ex.getLocalizedMessage());
        }
        return success;
    }

    /**
     * Release the muxer.
     */
    private synchronized void releaseMuxer() {
        if (muxer != null) {
            // A muxer that never started, because not every track was added, can't be stopped
            try {
                muxer.stop();
            } catch (IllegalStateException ex) {
                NatCamUtilities.LogError("Failed to stop video muxer with error: " + ex.getLocalizedMessage());
            }
            muxer.release();
            muxer = null;
            // The encoder and track lists are nulled, so a recorder cannot be started again after
            // release; a new one is created per recording.
            encoders.clear();
            encoders = null;
            tracks.clear();
            tracks = null;
            NatCamUtilities.LogVerbose("Released recorder");
        }
    }

    /**
     * Add an encoder.
     * @param encoder NatCamEncoder;
     */
    public void addEncoder(NatCamEncoder encoder) {
        // Null is ignored, which lets callers pass null when an encoder is disabled.
        if (encoder != null) {
            if (encoder instanceof NatCamVideoEncoder || encoder instanceof NatCamAudioEncoder) {
                encoder.setRecorder(this);
                encoders.add(encoder);
            } else NatCamUtilities.LogError("Recorder received unsupported encoder");
        }
    }

    /**
     * Add a track to the muxer.
     * Once all tracks have been added, this method will start the muxer.
     * This method is thread-safe.
     * @param format Encoder track format
     * @return Muxer track ID
     */
    public synchronized int addTrack(MediaFormat format) {
        // A track added after start is rejected with -1 instead of being added to the muxer.
        if (muxerStarted) {
            NatCamUtilities.LogError("Attempted to add track while muxer is running");
            return -1;
        } else {
            int track = muxer.addTrack(format);
            tracks.add(track);
            NatCamUtilities.LogVerbose("Recorder added track: " + track + " with format: " + format);
            // The muxer starts only after every attached encoder has added its track, since
            // MediaMuxer accepts no tracks once started. With audio and video, the second addTrack
            // call starts it.
            if (tracks.size() == encoders.size()) {
                muxer.start();
                muxerStarted = true;
                NatCamUtilities.LogVerbose("Recorder started recording");
            }
            return track;
        }
    }

    /**
     * Write a sample buffer to the specified track in the output file.
     * This method is thread-safe.
     * @param trackIndex Track ID returned from `addTrack`
     * @param byteBuffer Encoder output stream
     * @param bufferInfo Sample metadata
     */
    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Samples that arrive before every track is added, or after stop begins, are silently
        // dropped.
        if (muxerStarted)
            muxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
    }

    /**
     * Using this method guarantees that `seenFrame` returns true
     * This method is thread-safe.
     */
    public synchronized void onFrame() {
        firstFrame = true;
    }
}
