/*
 * Plain holder grouping a SurfaceView, its RenderTarget and a visibility flag.
 */
package com.melridex.videolayer.android.display;

import android.view.SurfaceView;

import render.RenderTarget;

public class DisplayWindow {

    public SurfaceView surfaceView;
    public RenderTarget renderer;
    public boolean visible;
    
}
