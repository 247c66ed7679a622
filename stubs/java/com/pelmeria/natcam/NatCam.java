// Stand-in for the NatCam core package's camera and preview (a camera device with a GL renderer,
// not rebuilt here). Once a frame callback is set, a fixed-size preview delivers frames at the
// camera's framerate on the render thread of NatCamRenderDispatch.
package com.pelmeria.natcam;

import java.util.concurrent.TimeUnit;

/**
 * The camera preview.
 */
public final class NatCam {

    private static final Renderer renderer = new Renderer();
    private static final Camera camera = new Camera();
    private static volatile NatCamRenderDispatch.RenderDelegate frameCallback;
    private static volatile long previewTimestamp;

    /**
     * @return The preview renderer.
     */
    public static Renderer getRenderer() {return renderer;}

    /**
     * @return The active camera.
     */
    public static Camera getCamera() {return camera;}

    /**
     * @return The current preview frame's timestamp in nanoseconds, from System.nanoTime.
     */
    public static long getPreviewTimestamp() {return previewTimestamp;}

    /**
     * Set the delegate that runs on the render thread for every preview frame.
     * The first one set starts the preview.
     * @param callback Frame delegate.
     */
    public static synchronized void setFrameCallback(NatCamRenderDispatch.RenderDelegate callback) {
        if (frameCallback == null)
            NatCamRenderDispatch.renderThread.scheduleAtFixedRate(() -> NatCamRenderDispatch.run(NatCam::onFrame),
                    0, 1000 / camera.getFramerate(), TimeUnit.MILLISECONDS);
        frameCallback = callback;
    }

    private static void onFrame() {
        previewTimestamp = System.nanoTime();
        renderer.frame++;
        NatCamRenderDispatch.RenderDelegate update = renderer.updateCallback;
        if (update != null) update.Invoke();
        frameCallback.Invoke();
    }

    /**
     * The preview renderer, which draws the camera's external texture.
     */
    public static final class Renderer {
        private volatile NatCamRenderDispatch.RenderDelegate updateCallback;
        private volatile long frame;

        /**
         * Set the delegate that runs on the render thread when a new preview frame is ready.
         * @param callback Update delegate.
         */
        public void setUpdateCallback(NatCamRenderDispatch.RenderDelegate callback) {updateCallback = callback;}

        /**
         * @return The context through which the current preview frame is read; it names that frame.
         */
        public long getFastReadContext() {return frame;}

        /**
         * @return Preview width in pixels.
         */
        public int getWidth() {return 1280;}

        /**
         * @return Preview height in pixels.
         */
        public int getHeight() {return 720;}

        /**
         * @return The camera's external texture.
         */
        public int getCameraTexture() {return 1;}
    }

    /**
     * The active camera.
     */
    public static final class Camera {
        /**
         * @return Preview framerate.
         */
        public int getFramerate() {return 30;}
    }
}
