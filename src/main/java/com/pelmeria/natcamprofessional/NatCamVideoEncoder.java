package com.pelmeria.natcamprofessional;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Encode camera frames to H.264 by drawing the camera texture on the encoder's input surface.
 * All methods run on the render thread.
 */
public class NatCamVideoEncoder extends NatCamEncoder {

    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 texCoord;\n" +
            "varying vec2 uv;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    uv = texCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES cameraTexture;\n" +
            "varying vec2 uv;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(cameraTexture, uv);\n" +
            "}\n";
    /** The whole frame as a triangle strip: x, y, u, v for each corner. */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});

    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private int width, height, program, positionAttribute, texCoordAttribute, cameraTexture;

    /**
     * Create the encoder and an EGL window surface on its input surface, with a context shared with the render thread's.
     * @param config Recorder configuration
     */
    @Override
    public void initialize(NatCamRecorder.RecorderConfig config) {
        width = config.width;
        height = config.height;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        if (!configure(format)) return;
        eglDisplay = EGL14.eglGetCurrentDisplay();
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.eglGetCurrentContext(),
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], codec.createInputSurface(), new int[] {EGL14.EGL_NONE}, 0);
        codec.start();
        running = true;
    }

    /**
     * Set the camera's external texture, which the next frame draws.
     * @param cameraTexture Camera texture
     */
    public void setCameraTexture(int cameraTexture) {this.cameraTexture = cameraTexture;}

    /**
     * Draw the camera texture into the encoder at a preview timestamp, then hand the encoder's output to the recorder.
     * @param timestamp Preview timestamp in nanoseconds
     */
    public void frameAvailable(long timestamp) {
        EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext previousContext = EGL14.eglGetCurrentContext();
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        if (program == 0) {
            program = createProgram();
            positionAttribute = GLES20.glGetAttribLocation(program, "position");
            texCoordAttribute = GLES20.glGetAttribLocation(program, "texCoord");
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        // The cameraTexture sampler keeps its linked value, 0, so it reads texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 16, QUAD.position(0));
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 16, QUAD.position(2));
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestamp);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        EGL14.eglMakeCurrent(previousDisplay, previousDraw, previousRead, previousContext);
        recorder.onFrame();
        drain();
    }

    /**
     * Release the codec, then the EGL surface and context.
     */
    @Override
    public void release() {
        super.release();
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
