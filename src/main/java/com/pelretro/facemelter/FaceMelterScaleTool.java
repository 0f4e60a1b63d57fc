package com.pelretro.facemelter;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tool to locally scale an image in incrementally larger circles
 * It consists of two phases:
 * 1. Define radius by dragging finger around the center
 * 2. Scale image smoothly using rotation or trackball once the finger was rotated more than 22.5 degrees around the center
 */
public class FaceMelterScaleTool extends FaceMelterTool {
    // Modes
    private static final int SELECT_MODE = 1;
    private static final int SCALE_MODE = 2;

    public FaceMelterScaleTool(FaceMelterData data) {
        mData = data;

        mBaseVectorSet = false;
        mCurrentTrackBallValue = 0.0f;
        mLastScale = 1.0f;
        mRadius = 0.0f;

        mBaseVector = new Vertex(0, 0);
        mLastVector = new Vertex(0, 0);

        mCircle = new RenderableCircle();
        mCircle.setType(0); // normal circle
        mCircle.setRotating(false);
    }

    @Override
    public boolean valid() {
        return true;
    }

    @Override
    public void render(GL10 gl) {
        if(mActive) {
            mCircle.setPos(mCenterX, mCenterY);
            mCircle.setRadius(mRadius);
            mCircle.render(gl);
        }
    }

    @Override
    public void onTouchMove(float x, float y) {

        float dx_ = x - mLastX;
        float dy_ = y - mLastY;
        // Moves under 0.01 on both axes (in width-normalised units) are dropped. This also drops a
        // first move at the touch-down point.
        if(Math.abs(dx_) < 0.01 && Math.abs(dy_) < 0.01)
            return; // filter events which are too close

        mLastX = x;
        mLastY = y;

        float dx = x - mCenterX;
        float dy = y - mCenterY;

        float r = (float)Math.sqrt(dx*dx + dy*dy);

        // determineAngle normalises the vertex in place, hence the fresh Vertex. The accumulated
        // angle stays 0 until the base vector is set.
        determineAngle(new Vertex(dx, dy));

        /* Handle the touch event depending of the mode */
        switch(mMode) {

        case SELECT_MODE:
            mRadius = r;
            // The base vector is fixed only once the drag leaves a 0.15 radius, so short drags
            // merely size the circle.
            if(mRadius > 0.15 && !mBaseVectorSet) {
                mBaseVectorSet = true;
                mBaseVector = new Vertex(dx, dy);
                mBaseVector.div(r);
            }

            // PI*0.125 is 22.5 degrees of accumulated rotation around the center.
            if(Math.abs(mCurrentAngle) > Math.PI*0.125) {
                switchToScaleMode();
            }
            break;
        case SCALE_MODE:

            scale();

            break;
        }
    }

    private void switchToScaleMode() {
        // The selection is fixed at the radius reached at this moment.
        mData.setSelection(mCenterX, mCenterY, mRadius);
        mMode = SCALE_MODE;
        mCircle.setColor(0.5f, 0.3f, 0.1f, 0.0f, 0.4f);
        mCircle.setType(1); // steering circle
        mCircle.setRotating(true);
        mLastScale = 1.0f;
        mCurrentAngle = 0.0f;
        mCurrentTrackBallValue = 0.0f;
        if(mMessageView != null)
            mMessageView.setText("Rotate clock/anticlockwise around center or move trackball to warp image.");
    }

    private void scale() {
        // One full turn (2π) of rotation plus trackball gives ±1, clamped. Positive values map to
        // 1..4 and negative to 0.25..1. For example, π gives 2.5 and -π gives 0.625.
        float scaleFactor = (float)((mCurrentAngle + mCurrentTrackBallValue)/(2.0*Math.PI));
        if(scaleFactor > 1.0f)
            scaleFactor = 1.0f;
        if(scaleFactor < -1.0f)
            scaleFactor = -1.0f;

        if(scaleFactor > 0.0f)
            scaleFactor = 1.0f + scaleFactor*3.00f;
        else
            scaleFactor = 1.0f + scaleFactor*(0.75f);
        /* determine affected area; for each vertex contained, apply scaling
         * translated by (-mCenterX/Y) and scaled by pow(1/mLastScale, fadeOut(dist)) and
         * the scaled by pow(scaleFactor, fadeOut(dist))
         * and translated back by mCenterX/Y */
        Vertex center = new Vertex(mCenterX, mCenterY);
        float d = mRadius;
        ArrayList<Integer> selection = mData.getSelection();
        FloatBuffer fb = mData.getVertices();
        Vertex v = new Vertex(0, 0);
        // At a factor of 1 the region is unscaled, so the weights are taken then and kept.
        if(mLastScale == 1.0f)
            mDistFactors = new float[selection.size()];
        for(int i = 0; i < selection.size(); i++) {
            int idx = selection.get(i);
            // Each vertex uses 4 floats: current x, y, then origX, origY.
            v.x = fb.get(idx*4);
            v.y = fb.get(idx*4+1);
            // The weight is 1 at the center and 0 at the rim, then squared. Halfway out gives
            // 0.25.
            if(mLastScale == 1.0f)
                mDistFactors[i] = (d - v.distance(mCenterX, mCenterY))/d;
            float distFactor = mDistFactors[i];
            distFactor *= distFactor; // square
            v.sub(center);
            // The previous frame's factor is divided out first, so scaleFactor acts as a total
            // rather than compounding on every move. The exponent comes from the vertex's
            // unscaled position.
            v.div((float) Math.pow(mLastScale, distFactor));
            v.mul((float) Math.pow(scaleFactor, distFactor));
            v.add(center);
            fb.put(idx*4, v.x);
            fb.put(idx*4+1, v.y);
        }
        mLastScale = scaleFactor;
    }

    @Override
    public void onTouchDown(float x, float y) {
        if(mMessageView != null)
            mMessageView.setText("Drag from Center to select tool radius. Rotate around center or use trackball to start warping.");
        mActive = true;
        mCircle.setColor(0.3f, 0.5f, 0.3f, 0.0f, 0.2f);
        mCircle.setType(0); // normal circle
        mCircle.setRotating(false);
        mMode = SELECT_MODE;
        mCenterX = x;
        mCenterY = y;
        mLastX = x;
        mLastY = y;
    }

    @Override
    public void onTrackballEvent(float x, float y) {
        if(mMode == SELECT_MODE) {
            switchToScaleMode();
        } else if(mMode == SCALE_MODE) {
            // Up and right of screen are positive.
            // Right and down increase the value, left and up decrease it.
            mCurrentTrackBallValue += x * 0.60 - y * 0.60;

            scale();
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        if(mMessageView != null)
            mMessageView.setText("");
        mRadius = 0;
        mActive = false;
        mData.clearSelection();
        mBaseVectorSet = false;
        mLastScale = 1.0f;
    }

    /**
     * Accumulates the signed angle between successive finger directions and stores the normalised
     * vertex as mLastVector.
     */
    private float determineAngle(Vertex v) {

        v.normalize();

        if(!mBaseVectorSet) {
            mCurrentAngle = 0.0f;
        } else {
            mCurrentAngle += mLastVector.angle(v);
        }

        mLastVector = v;

        return mCurrentAngle;
    }

    /**
     * @param data: The new data to use
     */
    @Override
    public void setData(FaceMelterData data) {
        mData = data;

    }

    // Data
    private FaceMelterData mData;
    // Active switch -- the tool is shown when this is set to true
    private boolean mActive = false;

    // Mode of the tool, either SELECT_MODE or SCALE_MODE
    private int mMode;

    // Current position of the finger 
    private float mLastX, mLastY;

    // Center of the scaling circle and the accumulated rotation angle
    private float mCenterX, mCenterY;
    private float mCurrentAngle;
    private float mCurrentTrackBallValue;

    // The vector from the center to the clicked point
    private Vertex mBaseVector;
    // The last movement vector from one of the endpoints
    private Vertex mLastVector;
    // Whether the mBaseVector is set or not
    private boolean mBaseVectorSet;

    // Radius of the scaling circle
    private float mRadius;

    // Scale factor of the last frame
    private float mLastScale;

    // Weight of each selected vertex, from its unscaled position
    private float[] mDistFactors;

    // Renderable circle to display at the finger
    private RenderableCircle mCircle;
}
