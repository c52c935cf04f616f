/*
 * Surface holder callback whose kind picks its target: 0 means a PreviewState, any other value a
 * DisplayWindow. On change and destroy it forwards to the target's render target, reading the
 * surface view from the same target. For a hidden display window, it first takes the window's
 * lock. Each event ends with a log line tagged for the window type.
 */
package app.surface;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;

import com.melridex.videolayer.android.display.DisplayWindow;

import render.RenderTarget;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final Object target;
    /**
     * Must agree with target's type; a mismatched pair fails with ClassCastException on the first
     * event.
     */
    public final int kind;

    public SurfaceCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        switch (kind) {
            case 0: {
                PreviewState st = (PreviewState) target;
                RenderTarget callback = st.listener;
                if (callback != null) {
                    // The listener gets the surface view on every format or size change, not just
                    // the first one.
                    callback.onSurfaceReady(st.surfaceView);
                }
                Log.i("PreviewWindow", "Preview surface is being changed.");
                break;
            }
            default: {
                DisplayWindow win = (DisplayWindow) target;
                // Only a hidden window takes its lock here, so this event waits for any thread
                // synchronized on that window; a visible window skips the lock.
                if (!win.visible) {
                    synchronized (win) {
                        // A bitmap of the new surface size is created and dropped; for example,
                        // 640 by 480 in RGB_565 allocates about 600 KB.
                        Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        holder.getSurface();
                    }
                }
                RenderTarget callback = ((DisplayWindow)target).renderer;
                if (callback != null) {
                    callback.onSurfaceReady(((DisplayWindow)target).surfaceView);
                }
                Log.i("DisplayWindow", "Display surface is being changed.");
                break;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String tag;
        switch (kind) {
            case 0: {
                tag = "PreviewWindow";
                break;
            }
            default: {
                tag = "DisplayWindow";
                break;
            }
        }
        // Picks the message with the same kind test that picked the tag.
        Log.i(tag, (kind == 0 ? "Preview surface created." : "Display surface created."));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        String tag;
        switch (kind) {
            case 0: {
                RenderTarget callback = ((PreviewState) target).listener;
                if (callback != null) {
                    // The listener is told before the log line, and this callback returns only
                    // after it does, so it can stop using the surface first.
                    callback.onSurfaceDestroyed();
                }
                tag = "PreviewWindow";
                break;
            }
            default: {
                DisplayWindow win = (DisplayWindow) target;
                if (!win.visible) {
                    synchronized (win) {
                        // Only takes the window's lock; nothing else is done here.
                    }
                }
                // Read afresh from the target, so a renderer set while waiting on the lock is
                // still notified.
                RenderTarget callback = ((DisplayWindow)target).renderer;
                if (callback != null) {
                    callback.onSurfaceDestroyed();
                }
                tag = "DisplayWindow";
                break;
            }
        }
        Log.i(tag, (kind == 0 ? "Preview surface destroyed." : "Display surface destroyed."));
    }
}
