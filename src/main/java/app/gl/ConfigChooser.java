/*
 * EGL config chooser for a GLSurfaceView. chooseConfig asks EGL for every config that meets
 * configSpec (at least 4 bits per colour and ES 2.0 renderable). It then returns the first one
 * whose red, green, blue and alpha sizes equal the constructor's values exactly, or null. Depth
 * and stencil minimums are fixed at zero.
 */
package app.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    // RGB444 minimum with an OpenGL ES 2.0 renderable type.
    public static final int[] configSpec = {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
    };
    public final int blueSize;
    public final int redSize;
    public final int greenSize;
    public final int alphaSize;
    /**
     * Zero from the constructor, so any config's depth size passes the check.
     */
    public final int minDepthSize;
    public final int minStencilSize;
    /**
     * One-slot buffer that every getConfigAttrib call writes into and reads back from.
     */
    public final int[] attribValue;

    public ConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize) {
        attribValue = new int[1];
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        minDepthSize = 0;
        minStencilSize = 0;
    }

    public int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        // A failed query reads as 0, so a requested size of 0 also matches an attribute EGL would
        // not report.
        return egl.eglGetConfigAttrib(display, config, attribute, this.attribValue) ? this.attribValue[0] : 0;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // First pass, with a null array, only counts matching configs so the array can be sized.
        egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
        int numConfigs = numConfig[0];
        // An empty match list is reported by throwing rather than by returning null.
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }
        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig);
        for (int idx = 0; idx < numConfigs; idx++) {
            EGLConfig cfg = configs[idx];
            if (getConfigAttrib(egl, display, cfg, EGL10.EGL_DEPTH_SIZE) >= this.minDepthSize
             && getConfigAttrib(egl, display, cfg, EGL10.EGL_STENCIL_SIZE) >= this.minStencilSize) {
                int red = getConfigAttrib(egl, display, cfg, EGL10.EGL_RED_SIZE);
                int green = getConfigAttrib(egl, display, cfg, EGL10.EGL_GREEN_SIZE);
                int blue = getConfigAttrib(egl, display, cfg, EGL10.EGL_BLUE_SIZE);
                int alpha = getConfigAttrib(egl, display, cfg, EGL10.EGL_ALPHA_SIZE);
                // Exact match, not a minimum: with (5, 6, 5, 0), an RGB888 config with 8 bits per
                // colour is skipped even though it satisfies configSpec.
                if (red == this.redSize && green == this.greenSize && blue == this.blueSize && alpha == this.alphaSize) {
                    return cfg;
                }
            }
        }
        // Null means configs met configSpec but none had the exact sizes.
        return null;
    }
}
