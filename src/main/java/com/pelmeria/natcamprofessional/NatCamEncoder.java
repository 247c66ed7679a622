package com.pelmeria.natcamprofessional;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelmeria.natcam.NatCamUtilities;

import java.io.IOException;

/**
 * Base for the encoders of a NatCamRecorder: holds a MediaCodec and hands its output to the recorder.
 */
public abstract class NatCamEncoder {

    protected NatCamRecorder recorder;
    protected MediaCodec codec;
    protected volatile boolean running;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int track = -1;

    /**
     * Set the recorder that receives this encoder's output.
     * @param recorder Recorder
     */
    public void setRecorder(NatCamRecorder recorder) {this.recorder = recorder;}

    /**
     * Create and start the encoder.
     * @param config Recorder configuration
     */
    public abstract void initialize(NatCamRecorder.RecorderConfig config);

    /**
     * Get whether the encoder is running.
     * @return Whether the encoder is running
     */
    public boolean isRunning() {return running;}

    /**
     * Stop and release the codec.
     */
    public void release() {
        running = false;
        codec.stop();
        codec.release();
        codec = null;
    }

    /**
     * Create an encoder codec for a format and configure it.
     * @param format Encoder format, naming its MIME type
     * @return Whether the codec was created
     */
    protected boolean configure(MediaFormat format) {
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException ex) {
            NatCamUtilities.LogError("Failed to create encoder with error: " + ex.getLocalizedMessage());
            return false;
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return true;
    }

    /**
     * Hand all the output that the codec has ready to the recorder.
     */
    protected void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) track = recorder.addTrack(codec.getOutputFormat());
            else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                    recorder.writeSampleData(track, codec.getOutputBuffer(index), bufferInfo);
                codec.releaseOutputBuffer(index, false);
            }
        }
    }
}
