/*
 * Adapts Android's GLSurfaceView to the app's own Renderer interface. setRenderer installs a
 * config chooser fed by getConfigSpec and an Android renderer whose callbacks run on the view's
 * rendering thread. Those callbacks forward to surfaceCreated, to setAspect then sizeChanged on
 * each resize, and to drawFrame on each frame.
 */
package com.pelretro.facemelter;

import android.content.Context;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL view with the renderer interface this app is written against. Android's GLSurfaceView runs
 * the rendering thread; its callbacks are passed on to the Renderer.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

    public interface Renderer {
        int[] getConfigSpec();
        void surfaceCreated(GL10 gl);
        void sizeChanged(GL10 gl, int width, int height);
        void drawFrame(GL10 gl);
        void setAspect(float aspect);
    }

    public GLSurfaceView(Context context) {
        super(context);
    }

    public GLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(final Renderer renderer) {
        // The first config that matches the renderer's spec
        setEGLConfigChooser(new EGLConfigChooser() {
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                EGLConfig[] configs = new EGLConfig[1];
                egl.eglChooseConfig(display, renderer.getConfigSpec(), configs, 1, new int[1]);
                return configs[0];
            }
        });
        // The chooser is installed first because Android's GLSurfaceView refuses a config chooser
        // once setRenderer has started its thread.
        super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.surfaceCreated(gl);
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                // Aspect is width over height, so 480 by 800 gives 0.6. It is set before
                // sizeChanged, so that call already sees the new ratio.
                renderer.setAspect(width / (float) height);
                renderer.sizeChanged(gl, width, height);
            }

            public void onDrawFrame(GL10 gl) {
                renderer.drawFrame(gl);
            }
        });
    }
}
