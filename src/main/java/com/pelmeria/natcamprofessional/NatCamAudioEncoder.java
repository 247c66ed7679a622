package com.pelmeria.natcamprofessional;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Encode the microphone to AAC on a thread of its own.
 */
public class NatCamAudioEncoder extends NatCamEncoder {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecord;
    private Thread thread;

    /**
     * Create the encoder, then start the microphone and the thread that feeds it to the encoder.
     * @param config Recorder configuration
     */
    @Override
    public void initialize(NatCamRecorder.RecorderConfig config) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        if (!configure(format)) return;
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        audioRecord.startRecording();
        codec.start();
        running = true;
        thread = new Thread(() -> record(new byte[bufferSize]), "NatCam Audio Encoder");
        thread.start();
    }

    /**
     * End the encoding thread, then release the microphone and the codec.
     */
    @Override
    public void release() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        super.release();
    }

    private void record(byte[] samples) {
        while (running) {
            // Sound from before the first video frame is dropped, so that the sound starts with the video
            if (!recorder.seenFrame()) {
                audioRecord.read(samples, 0, samples.length);
                continue;
            }
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                int size = Math.max(audioRecord.read(samples, 0, Math.min(samples.length, input.remaining())), 0);
                input.put(samples, 0, size);
                // Microseconds from the monotonic clock that the preview timestamps use
                codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
            }
            drain();
        }
    }
}
