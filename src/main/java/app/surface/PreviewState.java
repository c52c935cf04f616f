/*
 * Pairs a preview surface view with the render target told of its surface events.
 */
package app.surface;

import android.view.SurfaceView;

import render.RenderTarget;

public final class PreviewState {
    public SurfaceView surfaceView;
    public RenderTarget listener;
}
