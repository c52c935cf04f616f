/*
 * Context factory that creates OpenGL ES 2.0 contexts for a GLSurfaceView. It logs any EGL errors
 * found before and after creation, and destroys contexts through EGL.
 */
package app.gl;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.melridex.videolayer.android.display.VLGLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class ContextFactory implements GLSurfaceView.EGLContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Touches VLGLSurfaceView so that it is initialised before the context.
        int renderFlags = VLGLSurfaceView.RENDER_FLAGS;
        Log.w("VLGLSurfaceView", "creating OpenGL ES 2.0 context");
        int err;
        // Drains errors left by earlier EGL calls, so the later check reports only what
        // eglCreateContext itself raised.
        while ((err = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("VLGLSurfaceView", String.format("%s: EGL error: 0x%x", "Before eglCreateContext", err));
        }
        // Attribute list asks for client version 2 and shares with no other context.
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        // Errors are only logged; the context is returned anyway, which may be EGL_NO_CONTEXT if
        // creation failed.
        while ((err = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e("VLGLSurfaceView", String.format("%s: EGL error: 0x%x", "After eglCreateContext", err));
        }
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
