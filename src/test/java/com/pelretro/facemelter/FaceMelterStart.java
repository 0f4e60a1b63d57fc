/*
 * Smoke run of the app's start: builds and sets up the FaceMelter activity and drives its view's
 * renderer through surface creation, one size change and one frame with a GL10 from StandInGL10.
 * It then prints the view size, the mesh columns by rows and the current tool's class, and asserts
 * nothing.
 */
package com.pelretro.facemelter;

import android.opengl.GLSurfaceView.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start: launches FaceMelter as its launcher would, plays the GL thread's part once with
 * the GL10 stand-in and prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceMelterStart {
    @Test
    public void start() {
        FaceMelter activity = Robolectric.buildActivity(FaceMelter.class).setup().get();
        FaceMelterView view = activity.findViewById(R.id.facemelter_view);
        // Read by reflection and typed as Android's renderer, so these calls enter the way the GL
        // thread's would.
        Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        GL10 gl = StandInGL10.create();
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(gl);

        FaceMelterData data = ReflectionHelpers.getField(activity, "mData");
        Object tool = ReflectionHelpers.getField(activity, "mCurrentTool");
        System.out.println("FaceMelter started: view " + view.getWidth() + " x " + view.getHeight()
                + ", mesh " + data.getN() + " x " + data.getM()
                + ", tool " + tool.getClass().getSimpleName());
    }
}
