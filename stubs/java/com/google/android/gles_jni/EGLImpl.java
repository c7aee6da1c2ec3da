/*
 * Stand-in for the platform's native EGL 1.0 binding (com.google.android.gles_jni.EGLImpl, what
 * EGLContext.getEGL() returns), which the host (Robolectric) lacks: a device with one display and one
 * configuration (RGB 888, no alpha, 16-bit depth, no stencil, OpenGL ES 2, pbuffer and window
 * surfaces). Contexts and surfaces are handles, a pbuffer keeps the size it was made with, and
 * nothing is drawn. Window and pixmap surfaces, which need a native window, are not offered.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EGLImpl implements EGL10 {
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_PBUFFER_BIT = 1;
    private static final int EGL_WINDOW_BIT = 4;
    /** The one configuration: attribute, value pairs. */
    private static final int[] CONFIG = {EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
            EGL_ALPHA_SIZE, 0, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0,
            EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_SURFACE_TYPE, EGL_PBUFFER_BIT | EGL_WINDOW_BIT};

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final EGLConfig config = new EGLConfigImpl(1);
    private final AtomicLong handles = new AtomicLong();
    private final Map<Long, int[]> surfaceSizes = new ConcurrentHashMap<Long, int[]>();
    private final ThreadLocal<EGLContext> current = new ThreadLocal<EGLContext>();
    private final ThreadLocal<Integer> error = new ThreadLocal<Integer>();

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    private boolean ours(EGLDisplay d) {
        return display.equals(d) || fail(EGL_BAD_DISPLAY);
    }

    private static int attribute(int[] list, int name, int otherwise) {
        for (int i = 0; list != null && i + 1 < list.length && list[i] != EGL_NONE; i += 2) {
            if (list[i] == name) {
                return list[i + 1];
            }
        }
        return otherwise;
    }

    /** Sizes must be at most the configuration's, bit masks within its bits; other keys are not checked. */
    private static boolean matches(int[] wanted) {
        for (int i = 0; wanted != null && i + 1 < wanted.length && wanted[i] != EGL_NONE; i += 2) {
            int have = attribute(CONFIG, wanted[i], Integer.MIN_VALUE);
            int want = wanted[i + 1];
            if (have == Integer.MIN_VALUE || want == EGL_DONT_CARE) {
                continue;
            }
            boolean mask = wanted[i] == EGL_RENDERABLE_TYPE || wanted[i] == EGL_SURFACE_TYPE;
            if (mask ? (want & have) != want : want > have) {
                return false;
            }
        }
        return true;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
    }

    public boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
        if (!ours(d)) {
            return false;
        }
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    public boolean eglTerminate(EGLDisplay d) {
        return ours(d);
    }

    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (!ours(d)) {
            return false;
        }
        int n = matches(attribs) ? 1 : 0;
        if (configs != null) {
            n = Math.min(n, size);
            if (n > 0) {
                configs[0] = config;
            }
        }
        count[0] = n;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(d, null, configs, size, count);
    }

    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int name, int[] value) {
        if (!ours(d)) {
            return false;
        }
        int v = attribute(CONFIG, name, Integer.MIN_VALUE);
        if (!config.equals(c) || v == Integer.MIN_VALUE) {
            return fail(config.equals(c) ? EGL_BAD_ATTRIBUTE : EGL_BAD_CONFIG);
        }
        value[0] = v;
        return true;
    }

    /**
     * Ignores share and attribs, so no context shares objects with another and none is made for a
     * requested client version, as EGL contexts are; a config other than the one returns
     * EGL_NO_CONTEXT without setting EGL_BAD_CONFIG as EGL does.
     */
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        if (!ours(d) || !config.equals(c)) {
            return EGL_NO_CONTEXT;
        }
        return new EGLContextImpl(handles.incrementAndGet());
    }

    public boolean eglDestroyContext(EGLDisplay d, EGLContext ctx) {
        return ours(d);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) {
        if (!ours(d) || !config.equals(c)) {
            return EGL_NO_SURFACE;
        }
        long h = handles.incrementAndGet();
        surfaceSizes.put(h, new int[]{attribute(attribs, EGL_WIDTH, 0), attribute(attribs, EGL_HEIGHT, 0)});
        return new EGLSurfaceImpl(h);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
        fail(EGL_BAD_NATIVE_WINDOW);
        return EGL_NO_SURFACE;
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) {
        fail(EGL_BAD_NATIVE_PIXMAP);
        return EGL_NO_SURFACE;
    }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
        return ours(d) && surfaceSizes.remove(((EGLSurfaceImpl) s).mEGLSurface) != null;
    }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int name, int[] value) {
        int[] size = ours(d) ? surfaceSizes.get(((EGLSurfaceImpl) s).mEGLSurface) : null;
        if (size == null || (name != EGL_WIDTH && name != EGL_HEIGHT)) {
            return fail(size == null ? EGL_BAD_SURFACE : EGL_BAD_ATTRIBUTE);
        }
        value[0] = name == EGL_WIDTH ? size[0] : size[1];
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext ctx) {
        if (!ours(d)) {
            return false;
        }
        // Neither surface is checked or kept, and ctx is not checked, whereas EGL fails on a
        // surface or context it does not know.
        current.set(ctx);
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        return current.get() != null ? current.get() : EGL_NO_CONTEXT;
    }

    /**
     * Gives the one display even when no context is current, where EGL gives EGL_NO_DISPLAY.
     */
    public EGLDisplay eglGetCurrentDisplay() {
        return display;
    }

    /**
     * Always EGL_NO_SURFACE, even after eglMakeCurrent, where EGL gives the bound draw or read
     * surface.
     */
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        return EGL_NO_SURFACE;
    }

    /**
     * Fails for every name, where EGL answers EGL_CONFIG_ID and the other context attributes.
     */
    public boolean eglQueryContext(EGLDisplay d, EGLContext ctx, int name, int[] value) {
        return fail(EGL_BAD_ATTRIBUTE);
    }

    /**
     * The same empty string for every name, where EGL gives the vendor, version and extension
     * strings.
     */
    public String eglQueryString(EGLDisplay d, int name) {
        return "";
    }

    public int eglGetError() {
        Integer e = error.get();
        error.set(EGL_SUCCESS);
        return e != null ? e : EGL_SUCCESS;
    }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
        return ours(d);
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) {
        return fail(EGL_BAD_NATIVE_PIXMAP);
    }

    public boolean eglReleaseThread() {
        current.remove();
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
