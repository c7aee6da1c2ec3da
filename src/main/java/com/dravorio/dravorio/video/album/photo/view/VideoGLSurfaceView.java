/*
 * Drives a native picture-movie player through VideoConvert on an OpenGL ES 2 surface. Custom
 * factories create the context and window surface. Each time the GL surface is created, the
 * renderer hands the stored media names, paths and scene to VideoProcessor. It then plays a scene
 * on every frame, but only while the view is resumed and playback is started. setMediaLists has to
 * run before the surface is created for that load to find any data. generateScene renders
 * offscreen on its own thread with a separate pbuffer context, and switches the view to on-demand
 * rendering while it runs.
 */
package com.dravorio.dravorio.video.album.photo.view;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.renrelor.video.jniinterface.VideoConvert;

import processor.VideoProcessor;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLSurfaceView extends GLSurfaceView {
    /**
     * Private copies made by setMediaLists; loadMediaLists uses them only when both this list and
     * names are non-empty.
     */
    private ArrayList<String> paths = null;
    private ArrayList<String> names = null;
    /**
     * Set by onResume and cleared by onPause on the UI thread, then read on the GL thread in
     * onDrawFrame.
     */
    private boolean resumed;
    /**
     * Playback state: 1 while playing, 2 once stopped.
     */
    private int videoStatus;
    /**
     * The egl context;
     */
    EGLContext eglContext;
    /**
     * the egl surface
     */
    EGLSurface eglSurface;
    /**
     * Scene index passed to VideoProcessor on each load and to the converter by setScene; 0 until
     * changed.
     */
    private int scene;
    /**
     * The default redSize.
     */
    protected int redSize = 8;
    /**
     * The default greenSize.
     */
    protected int greenSize = 8;
    /**
     * The default blueSize.
     */
    protected int blueSize = 8;
    /**
     * The default alphaSize.
     */
    protected int alphaSize = 0;
    /**
     * The default depthSize.
     */
    protected int depthSize = 16;
    /**
     * The default stencilSize.
     */
    protected int stencilSize = 0;
    /**
     * The renderer
     */
    VideoRenderer renderer;
    /**
     * The context
     */
    Context context;

    /**
     * Notified only from the GL-thread load, and only when both lists were non-empty.
     */
    private DataLoadListener dataLoadListener;

    public VideoGLSurfaceView(Context context) {
        super(context);
        this.context = context;
        init();
        videoStatus = 0;
        scene = 0;
    }

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
        videoStatus = 0;
        scene = 0;
    }

    /**
     * Initialize
     */
    private void init() {
        // GLSurfaceView requires the client version, config chooser and factories to be set before
        // setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        // Asks for 8-bit red, green and blue, no alpha, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize,
                depthSize, stencilSize);
        setEGLContextFactory(new EglContextFactory());
        setEGLWindowSurfaceFactory(new EglWindowSurfaceFactory());
        // Logs every GL call and checks for GL errors after each one.
        setDebugFlags(DEBUG_LOG_GL_CALLS | DEBUG_CHECK_GL_ERROR);
        renderer = new VideoRenderer();
        setRenderer(renderer);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        scene = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Resets status to 0 so a recreated surface draws nothing until startPlayback is called
        // again.
        videoStatus = 0;
        super.surfaceCreated(holder);
    }

    /**
     * All three callbacks run on the GL thread that setRenderer starts.
     */
    class VideoRenderer implements Renderer {
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // A zero or negative size is not forwarded to the converter.
            if (width > 0 && height > 0) {
                VideoConvert.getInstance(context).pictureMovieChangeSize(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // With status 0 (never started) or 2 (stopped), or while paused, nothing is played on
            // this frame.
            if (resumed && videoStatus == 1) {
                VideoConvert.getInstance(context).pictureMoviePlayScene();
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // load medias.
            loadMediaLists(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared after the GL thread is paused, so onDrawFrame stops playing scenes.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Start playback.
     */
    public void startPlayback() {
        videoStatus = 1;
    }

    /**
     * Stop playback.
     */
    public void stopPlayback() {
        videoStatus = 2;
    }

    public int getVideoStatus() {
        return videoStatus;
    }

    /**
     * Set media lists.
     *
     * @param names The names.
     * @param paths The paths.
     */
    public void setMediaLists(ArrayList<String> names, ArrayList<String> paths) {
        // Each list is replaced with a new copy, so later changes to the caller's lists have no
        // effect here. A null argument throws NullPointerException in the ArrayList copy
        // constructor.
        if (this.names != null) {
            this.names.clear();
            this.names = null;
        }
        this.names = new ArrayList<String>(names);

        if (this.paths != null) {
            this.paths.clear();
            this.paths = null;
        }
        this.paths = new ArrayList<String>(paths);
    }

    /**
     * Load the media lists.
     *
     * @param isGLThread whether called on the GL thread of this view
     */
    private void loadMediaLists(boolean isGLThread) {
        // If either list is null or empty, nothing reaches VideoProcessor and the listener is not
        // called.
        if (names != null && names.size() != 0 && paths != null
                && paths.size() != 0) {
            VideoProcessor.setMediaNames(names);
            VideoProcessor.setMediaPaths(paths);
            VideoProcessor.setScene(scene);
            // generateScene passes false, so its offscreen load never notifies the listener.
            if (isGLThread && dataLoadListener != null) {
                dataLoadListener.onDataLoaded();
            }
        }
    }

    /**
     * Set data load listener.
     *
     * @param listener {@link DataLoadListener }
     */
    public void setDataLoadListener(DataLoadListener listener) {
        this.dataLoadListener = listener;
    }

    /**
     * The listener interface for receiving data events. The class that is
     * interested in processing a data event implements this interface.
     * When the data event occurs, that object's appropriate
     * method is invoked.
     */
    public interface DataLoadListener {
        /**
         * On data loaded.
         */
        void onDataLoaded();
    }

    /**
     * Set the scene.
     *
     * @param scene scene
     */
    public void setScene(int scene) {
        // The scene is stored for the next load and also sent to the converter right away.
        this.scene = scene;
        VideoConvert.getInstance().pictureMovieChooseScene(this.scene);
    }

    /**
     * The egl context factory. for create EGLContext.
     */
    private class EglContextFactory implements EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display,
                                        EGLConfig config) {
            // Creates an ES 2 context that shares with no other context, and keeps it in
            // eglContext.
            eglContext = egl.eglCreateContext(display, config,
                    EGL10.EGL_NO_CONTEXT, new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL10.EGL_NONE});
            return eglContext;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * The egl Window Surface Factory. for create EGLSurface.
     */
    class EglWindowSurfaceFactory implements EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
                                              EGLConfig config, Object nativeWindow) {
            // Default attributes; the created surface is also kept in eglSurface.
            eglSurface = egl.eglCreateWindowSurface(display, config,
                    nativeWindow, null);
            return eglSurface;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display,
                                   EGLSurface surface) {
            // Destroys the surface kept by createWindowSurface, then clears the field.
            egl.eglDestroySurface(display, eglSurface);
            eglSurface = null;
        }
    }

    /**
     * Notify APP became inactive.
     */
    public void onAppInactive() {
        // Forwards the app's inactive state to the converter singleton; onAppActive forwards the
        // reverse.
        VideoConvert.getInstance().resignedActive();
    }

    /**
     * Notify app became active.
     */
    public void onAppActive() {
        VideoConvert.getInstance().becameActive();
    }

    /**
     * Runs eglChooseConfig twice: first to get the match count, then to fill an array of that
     * size. selectConfig then picks from the matches. Throws IllegalArgumentException if either
     * call fails, if nothing matches, or if no match has the exact colour sizes.
     */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int[] configSpec) {
        int[] spec = withEs2Attribs(2, configSpec);
        int[] numConfigs = new int[1];
        if (!egl.eglChooseConfig(display, spec, null, 0, numConfigs))
            throw new IllegalArgumentException("eglChooseConfig failed");
        int count = numConfigs[0];
        if (count <= 0)
            throw new IllegalArgumentException("No configs match configSpec");
        EGLConfig[] configs = new EGLConfig[count];
        if (!egl.eglChooseConfig(display, spec, configs, count, numConfigs))
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        EGLConfig config = selectConfig(egl, display, configs);
        if (config == null)
            throw new IllegalArgumentException("No config chosen");
        return config;
    }

    /**
     * For version 2 the final entry of attribs, assumed to be EGL_NONE, is replaced by
     * EGL_RENDERABLE_TYPE and the ES2 bit, and a new EGL_NONE is added. The 13-entry list from
     * generateScene becomes 15 entries: indices 0 to 11 are copied, 12 holds RENDERABLE_TYPE, 13
     * holds the ES2 bit and 14 holds EGL_NONE.
     */
    private int[] withEs2Attribs(int version, int[] attribs)
    {
        int[] result;
        if (version == 2)
        {
            int length = attribs.length;
            result = new int[length + 2];
            System.arraycopy(attribs, 0, result, 0, length - 1);
            result[(length - 1)] = EGL10.EGL_RENDERABLE_TYPE;
            result[length] = EGL14.EGL_OPENGL_ES2_BIT;
            result[(length + 1)] = EGL10.EGL_NONE;
        }
        else
        {
            result = attribs;
        }
        return result;
    }

    /**
     * Returns the first config whose depth and stencil are at least the field values and whose
     * red, green, blue and alpha sizes equal them exactly; returns null if none does. A config
     * with 8-bit alpha is rejected because alphaSize is 0.
     */
    public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
    {
        for (EGLConfig config : configs)
        {
            int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            if ((depth >= depthSize) && (stencil >= stencilSize))
            {
                int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if ((red == redSize) && (green == greenSize) && (blue == blueSize) && (alpha == alphaSize))
                    return config;
            }
        }
        return null;
    }

    /**
     * Returns defaultValue when the query fails; with the 0 used above, a failed depth query
     * cannot meet the 16-bit minimum.
     */
    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
    {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : defaultValue;
    }


    /**
     * Generate scene in background.
     *
     * @param sourcePath source file path.
     * @param destPath   destination file path.
     * @param listener   listener handed to the converter
     */
    public void generateScene(final String sourcePath, final String destPath,
                              final VideoConvert.PhotoMovieListener listener) {
        // Runs on a new thread, not the view's GL thread, so it needs its own display, context and
        // surface.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only redraws on request while generating, so the view's GL thread is not
                // rendering continuously at the same time.
                setRenderMode(RENDERMODE_WHEN_DIRTY);
                EGLDisplay dpy;
                EGL10 egl = (EGL10) EGLContext.getEGL();
                dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                egl.eglInitialize(dpy, version);
                // Same sizes as the view's defaults; selectConfig still checks candidates against
                // the fields.
                int[] configAttribs = new int[]
                        {
                                EGL10.EGL_RED_SIZE, 8,
                                EGL10.EGL_GREEN_SIZE, 8,
                                EGL10.EGL_BLUE_SIZE, 8,
                                EGL10.EGL_ALPHA_SIZE, 0,

                                EGL10.EGL_DEPTH_SIZE, 16,
                                EGL10.EGL_STENCIL_SIZE, 0,

                                EGL10.EGL_NONE
                        };

                EGLConfig eglConfig = chooseConfig(egl, dpy, configAttribs);

                EGLContext context = egl.eglCreateContext(dpy, eglConfig,
                        EGL10.EGL_NO_CONTEXT, new int[] {
                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                                EGL10.EGL_NONE });
                // A 480x480 offscreen pbuffer serves as the target for generation.
                EGLSurface surface = egl.eglCreatePbufferSurface(dpy,
                        eglConfig, new int[] { EGL10.EGL_WIDTH, 480,
                                EGL10.EGL_HEIGHT, 480, EGL10.EGL_NONE });
                int[] width = new int[1];
                int[] height = new int[1];
                egl.eglQuerySurface(dpy, surface, EGL10.EGL_WIDTH, width);
                egl.eglQuerySurface(dpy, surface, EGL10.EGL_HEIGHT, height);
                // Binds the context to this thread so the converter's GL calls below go to the
                // pbuffer.
                egl.eglMakeCurrent(dpy, surface, surface, context);

                // Pushes the lists and scene to VideoProcessor without notifying the listener.
                loadMediaLists(false);

                VideoConvert.getInstance().pictureMovieGenerateScene(sourcePath
                        , destPath, listener);

                // Unbinds the context from this thread once generation returns, then frees both.
                egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(dpy, surface);
                egl.eglDestroyContext(dpy, context);
                // Restores continuous rendering, which is GLSurfaceView's default mode.
                setRenderMode(RENDERMODE_CONTINUOUSLY);
            }
        }).start();
    }
}
