// Stand-in for the NatCam core package's render dispatch (its GL render thread is not rebuilt
// here): one daemon thread of its own, on which delegates run in the order they are dispatched.
package com.pelmeria.natcam;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs delegates on the render thread.
 */
public final class NatCamRenderDispatch {

    /**
     * Work to run on the render thread.
     */
    public interface RenderDelegate {
        void Invoke();
    }

    static final ScheduledExecutorService renderThread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NatCam Render Thread");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Run a delegate on the render thread, after those dispatched before it.
     * @param delegate Work to run.
     */
    public static void Dispatch(RenderDelegate delegate) {renderThread.execute(() -> run(delegate));}

    /** The executor keeps a task's exception to itself, so it is logged here. */
    static void run(RenderDelegate delegate) {
        try {
            delegate.Invoke();
        } catch (RuntimeException ex) {
            NatCamUtilities.LogError("Render delegate failed: " + ex);
        }
    }
}
