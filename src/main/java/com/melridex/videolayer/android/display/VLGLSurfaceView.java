/*
 * GLSurfaceView that installs its own EGL context factory and config chooser when built from
 * layout attributes.
 */
package com.melridex.videolayer.android.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import app.gl.ConfigChooser;
import app.gl.ContextFactory;

public class VLGLSurfaceView extends GLSurfaceView {

    public static final int RENDER_FLAGS = 0;
    
    public VLGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // GLSurfaceView accepts these setters only before setRenderer, so they are set in the
        // constructor.
        setEGLContextFactory(new ContextFactory());
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, RENDER_FLAGS));
    }

}
