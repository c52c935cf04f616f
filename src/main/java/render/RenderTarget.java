package render;

import android.view.SurfaceView;

/**
 * Told when a video surface (preview or display) becomes usable and when it goes away.
 */
public interface RenderTarget {
    void onSurfaceReady(SurfaceView surfaceView);

    void onSurfaceDestroyed();
}
