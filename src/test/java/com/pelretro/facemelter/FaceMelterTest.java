/*
 * Exercises the FaceMelter activity under Robolectric: splash and first draw, the push, scale,
 * twist and undo tools, trackball input, menu checks, camera, load, save, animation and
 * shake-to-reset. setUp builds the activity, takes its view's Android renderer by reflection and
 * runs surface creation and sizing with a GL10 that logs every call name into mCalls. Each frame()
 * then plays one onDrawFrame as the GL thread would. Touches are given in mesh units and turned
 * into view pixels, and results are read back from private fields such as mData, mRenderer and
 * mCurrentTool, so those names must stay in step with the app.
 */
package com.pelretro.facemelter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The jobs, run from the activity; a test plays the GL thread with the GL10 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceMelterTest {
    // Menu ids as FaceMelter sets them
    private static final int PUSH_ID = Menu.FIRST, SCALE_ID = Menu.FIRST+1, TWIST_ID = Menu.FIRST+2,
            UNDO_ID = Menu.FIRST+3, CAMERA_ID = Menu.FIRST+4, LOAD_ID = Menu.FIRST+5,
            SAVE_ID = Menu.FIRST+6, ANIMATE_START_ID = Menu.FIRST+7, ANIMATE_STOP_ID = Menu.FIRST+8;

    private FaceMelter mActivity;
    private FaceMelterView mView;
    /**
     * Android's renderer interface as the view holds it; calling it directly plays the GL thread's
     * part on the test thread.
     */
    private android.opengl.GLSurfaceView.Renderer mRenderer;
    private GL10 mGL;
    // GL calls since setUp or the last frame
    private final List<String> mCalls = new ArrayList<String>();
    /**
     * Index count passed to the latest glDrawElements, taken from its second argument; it is
     * compared against six indices per grid cell.
     */
    private int mIndexCount;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FaceMelter.class).setup().get();
        mView = mActivity.findViewById(R.id.facemelter_view);
        mRenderer = ReflectionHelpers.getField(mView, "mRenderer");
        // Wraps StandInGL10's invoke so that each GL call is first logged by name, then handled
        // and answered by the super implementation.
        mGL = StandInGL10.create(new StandInGL10() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                mCalls.add(method.getName());
                if(method.getName().equals("glDrawElements"))
                    mIndexCount = (Integer) args[1];
                return super.invoke(proxy, method, args);
            }
        });
        // Surface creation and sizing run once here, so every test starts with a sized mesh.
        // mCalls still holds these calls when a test begins, which the texture count in the first
        // test relies on.
        mRenderer.onSurfaceCreated(mGL, null);
        mRenderer.onSurfaceChanged(mGL, mView.getWidth(), mView.getHeight());
    }

    private void frame() {
        // Clearing first leaves only this frame's calls in mCalls, so checks for glDrawArrays,
        // glReadPixels or glGenTextures see a single frame.
        mCalls.clear();
        mRenderer.onDrawFrame(mGL);
    }

    private FaceMelterData data() {
        // Read afresh on each call, because loading an image or taking a photo replaces the
        // activity's data object.
        return ReflectionHelpers.getField(mActivity, "mData");
    }

    private FaceMelterRenderer renderer() {
        return ReflectionHelpers.getField(mActivity, "mRenderer");
    }

    private String hint() {
        return ((TextView) mActivity.findViewById(R.id.message_view)).getText().toString();
    }

    // A touch at (x, y) in mesh units: widths, y up
    private void touch(int action, double x, double y) {
        float w = mView.getWidth(), h = mView.getHeight();
        // x scales by the width; y is measured up from the bottom, also in widths, so the pixel y
        // is h - y*w. On a 480 by 800 view, (0.5, 0.65) lands at pixel (240, 488).
        mView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x*w, h - (float) y*w, 0));
    }

    private void trackball(float x, float y) {
        mActivity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    // Moves around (cx, cy) at radius r through the angles, in degrees
    private void circle(double cx, double cy, double r, int... degrees) {
        // Each angle gives one ACTION_MOVE. Since y points up, growing angles go anticlockwise
        // round the centre.
        for(int d : degrees)
            touch(MotionEvent.ACTION_MOVE, cx + r*Math.cos(Math.toRadians(d)), cy + r*Math.sin(Math.toRadians(d)));
    }

    private float[] vertex(int idx) {
        // Four floats per vertex: the current x and y, then the two values that the undo and
        // animation tests compare against as the original position.
        float[] v = new float[4];
        for(int i = 0; i < 4; i++)
            v[i] = data().getVertices().get(idx*4 + i);
        return v;
    }

    // The inner vertex nearest (x, y)
    private int nearest(double x, double y) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        FaceMelterData d = data();
        // The bounds skip the border row and column on every side, so the answer is never an edge
        // vertex. It stays -1 on a grid with fewer than three rows or columns.
        for(int j = 1; j < d.getM()-1; j++) {
            for(int i = 1; i < d.getN()-1; i++) {
                double dist = distance(vertex(j*d.getN() + i), x, y);
                if(dist < bestD) {
                    bestD = dist;
                    best = j*d.getN() + i;
                }
            }
        }
        return best;
    }

    private static double distance(float[] v, double x, double y) {
        return Math.hypot(v[0] - x, v[1] - y);
    }

    // Pushes the mesh around (0.5, 0.65) to the right; answers the vertex at the finger
    private int pushRight() {
        int idx = nearest(0.5, 0.65);
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        // Three moves of 0.04 widths end at 0.62, a drag of 0.12 to the right in all.
        for(int i = 1; i <= 3; i++)
            touch(MotionEvent.ACTION_MOVE, 0.5 + 0.04*i, 0.65);
        touch(MotionEvent.ACTION_UP, 0.62, 0.65);
        return idx;
    }

    @Test
    public void startShowsSplashUploadsTexturesAndDrawsTheMesh() {
        View splash = mActivity.findViewById(R.id.splashscreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("", hint());
        // Lets the main looper's pending work for five seconds run; by then the splash must be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, splash.getVisibility());

        // a cell per 16 px, the view's aspect handed on
        assertEquals(mView.getWidth()/16, data().getN());
        // Integer division by 16 pixels: a 480 by 800 view gives N = 30 and M = 50, so the index
        // check below expects 29*49*6 = 8526.
        assertEquals(mView.getHeight()/16, data().getM());
        FaceMelterRenderer renderer = renderer();
        // The renderer's aspect must equal width over height, as passed on through
        // onSurfaceChanged.
        assertEquals(mView.getWidth()/(float) mView.getHeight(), (Float) ReflectionHelpers.getField(renderer, "mAspect"), 1e-6f);

        // three circle textures at surfaceCreated, the start image at the first frame
        assertEquals(3, mCalls.stream().filter("glGenTextures"::equals).count());
        frame();
        assertEquals(1, mCalls.stream().filter("glGenTextures"::equals).count());
        // two triangles a cell
        assertEquals((data().getN()-1)*(data().getM()-1)*6, mIndexCount);
    }

    @Test
    public void pushDragsTheVerticesNearTheFinger() {
        int idx = nearest(0.5, 0.65);
        float[] before = vertex(idx);
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        assertTrue(hint().startsWith("Drag around to warp image."));
        // The press selects the vertices round the finger, including the nearest inner one.
        assertTrue(data().getSelection().contains(idx));
        frame();
        // the mesh, then the tool's circle
        assertTrue(mCalls.indexOf("glDrawElements") < mCalls.indexOf("glDrawArrays"));

        // A purely horizontal drag of 0.05 must move the vertex right and leave its y unchanged to
        // within 1e-6.
        touch(MotionEvent.ACTION_MOVE, 0.55, 0.65);
        assertTrue(vertex(idx)[0] > before[0]);
        assertEquals(before[1], vertex(idx)[1], 1e-6f);

        touch(MotionEvent.ACTION_UP, 0.55, 0.65);
        // Lifting the finger clears the hint and the selection, and the next frame draws no
        // circle.
        assertEquals("", hint());
        assertTrue(data().getSelection().isEmpty());
        frame();
        assertFalse(mCalls.contains("glDrawArrays"));
    }

    @Test
    public void scaleEnlargesTurningOneWayAndShrinksTheOther() {
        shadowOf(mActivity).clickMenuItem(SCALE_ID);
        double cx = 0.5, cy = 0.65;
        int idx = nearest(cx + 0.1, cy);
        double d0 = distance(vertex(idx), cx, cy);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        assertTrue(hint().startsWith("Drag from Center to select tool radius."));
        // The watched vertex lies 0.1 right of the centre, inside the 0.2 radius set by this first
        // move at angle 0. That move sets the radius only, as the unchanged distance after the
        // frame shows.
        circle(cx, cy, 0.2, 0);
        frame();
        assertTrue(mCalls.contains("glDrawArrays"));
        assertEquals(d0, distance(vertex(idx), cx, cy), 1e-6);

        // past 22.5 degrees it scales
        circle(cx, cy, 0.2, 30);
        assertTrue(hint().startsWith("Rotate clock/anticlockwise around center or move trackball"));
        // Turning on anticlockwise to 90 degrees enlarges the region, pushing the vertex away from
        // the centre.
        circle(cx, cy, 0.2, 60, 90);
        assertTrue(distance(vertex(idx), cx, cy) > d0 + 0.001);
        // back at the start angle, the region is as it was
        circle(cx, cy, 0.2, 60, 30);
        assertEquals(d0, distance(vertex(idx), cx, cy), 1e-4);
        // Passing back through 0 down to -90 degrees turns clockwise and shrinks the region below
        // its start size.
        circle(cx, cy, 0.2, 0, -30, -60, -90);
        assertTrue(distance(vertex(idx), cx, cy) < d0 - 0.001);
        touch(MotionEvent.ACTION_UP, cx, cy - 0.2);
        assertEquals("", hint());
    }

    @Test
    public void twistTurnsTheRegionRoundTheCentre() {
        shadowOf(mActivity).clickMenuItem(TWIST_ID);
        double cx = 0.5, cy = 0.65;
        int idx = nearest(cx + 0.05, cy);
        float[] before = vertex(idx);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        assertTrue(hint().startsWith("Drag from Center to select tool radius."));
        // Angle 0 sets the radius; 30 degrees switches the tool to twisting, as the new hint
        // shows.
        circle(cx, cy, 0.2, 0, 30);
        assertTrue(hint().startsWith("Rotate clock/anticlockwise around center or use trackball to twist"));
        circle(cx, cy, 0.2, 60, 90, 120, 150);
        float[] after = vertex(idx);
        // anticlockwise round the centre, at the same distance
        double turned = Math.atan2(after[1] - cy, after[0] - cx) - Math.atan2(before[1] - cy, before[0] - cx);
        assertTrue(turned > 0.01);
        // An equal distance, to within 1e-4, shows a rotation about the centre with no scaling.
        assertEquals(distance(before, cx, cy), distance(after, cx, cy), 1e-4);
        touch(MotionEvent.ACTION_UP, cx, cy);
        assertEquals("", hint());
    }

    @Test
    public void undoPullsWarpedVerticesBack() {
        int idx = pushRight();
        // Distance from the current position to the original one.
        double warped = distance(vertex(idx), vertex(idx)[2], vertex(idx)[3]);
        assertTrue(warped > 0.005);

        shadowOf(mActivity).clickMenuItem(UNDO_ID);
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        assertTrue(hint().startsWith("Drag around to undo changes."));
        frame();
        assertTrue(mCalls.contains("glDrawArrays"));
        // A short move away and back. Undo acts during moves, so the vertex must end at least 10
        // percent closer to its original.
        touch(MotionEvent.ACTION_MOVE, 0.52, 0.65);
        touch(MotionEvent.ACTION_MOVE, 0.5, 0.65);
        assertTrue(distance(vertex(idx), vertex(idx)[2], vertex(idx)[3]) < warped*0.9);
        touch(MotionEvent.ACTION_UP, 0.5, 0.65);
        assertEquals("", hint());
        frame();
        assertFalse(mCalls.contains("glDrawArrays"));
    }

    @Test
    public void trackballResizesPushAndStartsAndDrivesScaleAndTwist() {
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        int small = data().getSelection().size();
        touch(MotionEvent.ACTION_UP, 0.5, 0.65);
        // A trackball move right before the next press enlarges the push tool's radius, so more
        // vertices are selected.
        trackball(1, 0);
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        assertTrue(data().getSelection().size() > small);
        touch(MotionEvent.ACTION_UP, 0.5, 0.65);

        for(int tool : new int[] { SCALE_ID, TWIST_ID }) {
            shadowOf(mActivity).clickMenuItem(tool);
            int idx = nearest(0.55, 0.65);
            float[] before = vertex(idx);
            touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
            circle(0.5, 0.65, 0.2, 0);
            // A zero trackball move already switches scale or twist to its rotating phase, as the
            // hint shows.
            trackball(0, 0);
            assertTrue(hint().startsWith("Rotate clock/anticlockwise"));
            // A move of 1 then changes the region by trackball alone, with no further touch.
            trackball(1, 0);
            assertTrue(distance(vertex(idx), before[0], before[1]) > 1e-4);
            touch(MotionEvent.ACTION_UP, 0.5, 0.65);
        }
    }

    @Test
    public void onlyTheChosenToolIsChecked() {
        shadowOf(mActivity).clickMenuItem(TWIST_ID);
        Menu menu = shadowOf(mActivity).getOptionsMenu();
        assertTrue(menu.findItem(TWIST_ID).isChecked());
        for(int id : new int[] { PUSH_ID, SCALE_ID, UNDO_ID })
            assertFalse(menu.findItem(id).isChecked());
        // built again
        Object before = menu.findItem(TWIST_ID);
        // Invalidating and idling the looper rebuilds the options menu. The new item objects must
        // carry the check from the current tool.
        mActivity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        menu = shadowOf(mActivity).getOptionsMenu();
        assertNotSame(before, menu.findItem(TWIST_ID));
        assertTrue(menu.findItem(TWIST_ID).isChecked());
        assertFalse(menu.findItem(PUSH_ID).isChecked());
        assertTrue(ReflectionHelpers.getField(mActivity, "mCurrentTool") instanceof FaceMelterTwistTool);
    }

    // Sends the menu item's intent back with the result
    private Intent sendAndReceive(int item, Intent result) {
        shadowOf(mActivity).clickMenuItem(item);
        // The request that the menu item started, answered at once with RESULT_OK and the given
        // intent. Request code 100 belongs to the camera and 99 to the image picker.
        ShadowActivity.IntentForResult sent = shadowOf(mActivity).getNextStartedActivityForResult();
        shadowOf(mActivity).receiveResult(sent.intent, Activity.RESULT_OK, result);
        assertEquals(item == CAMERA_ID ? 100 : 99, sent.requestCode);
        return sent.intent;
    }

    // The fresh mesh is drawn and the tool edits it, not the old one
    private void assertFreshMesh(FaceMelterData old) {
        assertNotSame(old, data());
        FaceMelterRenderer renderer = renderer();
        assertSame(data(), ReflectionHelpers.getField(renderer, "mData"));
        // Old x at the point pushRight will use. Both indices are found for the same point on
        // grids of the same view size, so they match.
        float oldX = old.getVertices().get(nearest(0.5, 0.65)*4);
        int idx = pushRight();
        assertTrue(vertex(idx)[0] > vertex(idx)[2]);
        // The old data must be untouched by the push, which proves the tool now edits the new
        // data.
        assertEquals(oldX, old.getVertices().get(idx*4), 0f);
    }

    // Bitmap scaling as on a device
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takePhotoPutsTheBitmapOnAFreshMesh() {
        FaceMelterData old = data();
        // A 40 by 80 bitmap has aspect 0.5. On a view of aspect 0.6 the next check expects vertex
        // 0 at 0.5 - 0.25/0.6, about 0.083, with the image centred across the width.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sendAndReceive(CAMERA_ID, result).getAction());
        // the tall image stands centred across the view
        assertEquals(0.5f - 0.5f*(40/80f)/(mView.getWidth()/(float) mView.getHeight()), vertex(0)[0], 1e-4f);
        assertFreshMesh(old);

        // one already of the texture's size stays usable
        Bitmap square = Bitmap.createBitmap(new int[1024*1024], 1024, 1024, Bitmap.Config.ARGB_8888);
        // A 1024 by 1024 image; the renderer's current bitmap must not be recycled afterwards.
        sendAndReceive(CAMERA_ID, new Intent().putExtra("data", square));
        FaceMelterRenderer renderer = renderer();
        assertFalse(((Bitmap) ReflectionHelpers.getField(renderer, "mCurrentBitmap")).isRecycled());
    }

    @Test
    public void loadPutsThePickedImageOnAFreshMesh() {
        FaceMelterData old = data();
        // The picked image comes back as a content URI in the result's data.
        Intent result = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
        Intent sent = sendAndReceive(LOAD_ID, result);
        assertEquals(Intent.ACTION_PICK, sent.getAction());
        // from the user's photos
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sent.getData());
        frame();
        // the new image is uploaded
        assertTrue(mCalls.contains("glGenTextures"));
        assertFreshMesh(old);
    }

    @Test
    public void saveInsertsTheFrameOnce() {
        shadowOf(mActivity).clickMenuItem(SAVE_ID);
        frame();
        // read once the frame is drawn
        assertTrue(mCalls.lastIndexOf("glReadPixels") > mCalls.indexOf("glDrawElements"));
        // A second frame must neither insert again nor read pixels, so the save request is served
        // only once.
        frame();
        List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(mActivity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals("Face Melter Image", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertFalse(mCalls.contains("glReadPixels"));
    }

    @Test
    public void saveShowsTheErrorWhenTheImageCannotBeStored() {
        // Registers a provider for the media authority whose insert returns null, so storing the
        // image fails.
        Robolectric.setupContentProvider(RefusingProvider.class, MediaStore.AUTHORITY);
        shadowOf(mActivity).clickMenuItem(SAVE_ID);
        frame();
        // No dialog exists right after the frame; it appears only once the main looper runs, so
        // the error is shown from the UI thread.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("File could not be saved."));
    }

    @Test
    public void savedPixelsAreUprightArgb() {
        FaceMelterRenderer renderer = renderer();
        final int w = renderer.mWidth, h = renderer.mHeight;
        // GL's bottom-left pixel R 11 G 22 B 33 A FF, its top-left A 80 only, read little-endian
        renderer.surfaceCreated(StandInGL10.create(new StandInGL10() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // args[6] is the pixel buffer of glReadPixels. Index 0 is GL's bottom-left pixel,
                // and (h-1)*w is the first pixel of its top row.
                if(method.getName().equals("glReadPixels") && args[6] instanceof IntBuffer) {
                    ((IntBuffer) args[6]).put(0, 0xFF332211);
                    ((IntBuffer) args[6]).put((h-1)*w, 0x80000000);
                }
                return super.invoke(proxy, method, args);
            }
        }));
        Bitmap bitmap = ReflectionHelpers.callInstanceMethod(renderer, "getBitmap");
        // After the flip, GL's bottom row becomes bitmap row h-1, and bytes 11 22 33 FF in RGBA
        // order read back as ARGB 0xFF112233.
        assertEquals(0xFF112233, bitmap.getPixel(0, h-1));
        assertEquals(0x80000000, bitmap.getPixel(0, 0));
    }

    @Test
    public void animationSwingsTheWarpAndStopPutsItBack() {
        int idx = pushRight();
        float[] warped = vertex(idx);
        // The animation starts from the pushed state; warped[0] is the pushed x and warped[2] the
        // original x.
        shadowOf(mActivity).clickMenuItem(ANIMATE_START_ID);
        // The first frame draws the warped position itself, before any step has moved it.
        frame();
        assertEquals(warped[0], vertex(idx)[0], 1e-6f);
        // from warped to original by 0.05 a frame, and back
        frame();
        frame();
        float x = vertex(idx)[0];
        assertTrue(x < warped[0] && x > warped[2]);
        for(int i = 0; i < 19; i++)
            frame();
        // After 22 frames in all, the vertex sits at its original x; three frames more head back
        // toward the warp.
        assertEquals(warped[2], vertex(idx)[0], 1e-5f);
        for(int i = 0; i < 3; i++)
            frame();
        assertTrue(vertex(idx)[0] > warped[2]);

        // touches are ignored while it runs
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        // A press during the animation leaves no hint, so no tool took it.
        assertEquals("", hint());
        touch(MotionEvent.ACTION_UP, 0.5, 0.65);

        shadowOf(mActivity).clickMenuItem(ANIMATE_STOP_ID);
        // Stopping restores the warped position at once, without waiting for a frame, and the next
        // frame keeps it.
        assertEquals(warped[0], vertex(idx)[0], 0f);
        frame();
        assertEquals(warped[0], vertex(idx)[0], 0f);
        touch(MotionEvent.ACTION_DOWN, 0.5, 0.65);
        assertTrue(hint().startsWith("Drag around"));
        touch(MotionEvent.ACTION_UP, 0.5, 0.65);
        // started and stopped again before a frame
        shadowOf(mActivity).clickMenuItem(ANIMATE_START_ID);
        shadowOf(mActivity).clickMenuItem(ANIMATE_STOP_ID);
        assertEquals(warped[0], vertex(idx)[0], 0f);

        // an animated reset ends on the originals
        data().doReset(true);
        // Thirty frames are enough for the animated reset to finish; it stops by itself and ends
        // exactly on the originals.
        for(int i = 0; i < 30; i++)
            frame();
        assertFalse(data().animationRunning());
        assertEquals(warped[2], vertex(idx)[0], 0f);
    }

    // A reading of g, as the sensor service hands it on
    private void sense(float g) {
        // Uses the older callback form that takes a sensor constant and a values array; only z
        // carries g times standard gravity.
        mActivity.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, g*SensorManager.GRAVITY_EARTH });
    }

    @Test
    public void shakeAsksToResetAllChanges() {
        int idx = pushRight();
        float[] warped = vertex(idx);
        // over 1.5 g, then back under it
        sense(1.6f);
        // Above 1.5 g nothing is shown yet; the dialog appears when the reading falls back under
        // that level.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sense(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to reset all changes?", shadowOf(dialog).getMessage().toString());
        // one dialog at a time
        sense(1.6f);
        sense(1);
        // A second shake while the dialog is open adds no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(warped[0], vertex(idx)[0], 0f);

        sense(1.6f);
        sense(1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Accepting resets the vertex at once to its original x, with no animation frames needed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(warped[2], vertex(idx)[0], 0f);

        // the sensor is let go while paused and taken again on resume
        ActivityController<FaceMelter> controller = Robolectric.buildActivity(FaceMelter.class);
        // A fresh activity whose sensor manager holds an accelerometer, added before setup so that
        // the activity can register for it.
        ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller.setup().pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors.getListeners().size());
    }

    /**
     * A media provider whose insert returns null, which is the failure the save error test needs;
     * the other methods return empty answers.
     */
    public static class RefusingProvider extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
