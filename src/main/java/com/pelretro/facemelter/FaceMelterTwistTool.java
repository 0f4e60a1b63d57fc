package com.pelretro.facemelter;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tool to twist an image in incrementally larger circles
 * After the radius has been selected by dragging away from the center,
 * rotating around the center twists the image
 */
public class FaceMelterTwistTool extends FaceMelterTool {

    /* Modes */
    private static final int SELECT_MODE = 1;
    private static final int TWIST_MODE = 2;

    public FaceMelterTwistTool(FaceMelterData data) {
        mData = data;

        mBaseVectorSet = false;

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
        // Drawn even when idle. After onTouchUp the radius is 0.
        mCircle.setPos(mCenterX, mCenterY);
        mCircle.setRadius(mRadius);
        mCircle.render(gl);
    }

    @Override
    public void onTouchMove(float x, float y) {

        float dx_ = x - mLastX;
        float dy_ = y - mLastY;
        if(Math.abs(dx_) < 0.01 && Math.abs(dy_) < 0.01)
            return; // filter events which are too close

        mLastX = x;
        mLastY = y;

        float dx = x - mCenterX;
        float dy = y - mCenterY;

        float r = (float)Math.sqrt(dx*dx + dy*dy);

        // Must run before determineAngle, which replaces mLastVector. The per-move angle is damped
        // by 0.07.
        mStepAngle = mLastVector.angle(new Vertex(dx, dy))*0.07f;

        determineAngle(new Vertex(dx, dy));

        /* Handle the touch event depending of the mode */
        switch(mMode) {

        case SELECT_MODE:
            mRadius = r;
            if(mRadius > 0.15 && !mBaseVectorSet) {
                mBaseVectorSet = true;
                mBaseVector = new Vertex(dx, dy);
                mBaseVector.div(r);
            }

            if(Math.abs(mCurrentAngle) > Math.PI*0.125) {
                switchToTwistMode();
            }
            break;
        case TWIST_MODE:
            // Twisting is incremental: each move rotates by that move's small angle only.
            twist();
            break;
        }
    }

    /**
     * The trackball twist applies only when either last value differs from -1.
     */
    private float mLastTBX, mLastTBY;

    @Override
    public void onTrackballEvent(float x, float y) {
        if(mMode == SELECT_MODE) {
            switchToTwistMode();
        } else if(mMode == TWIST_MODE) {
            if(mLastTBX != -1 || mLastTBY != -1) {
                // Up and right of screen are positive.
                // A per-event amount, reset to 0 after use so later touch moves do not reapply it.
                mCurrentTrackBallValue = x*0.05f - y*0.05f;

                twist();
                mCurrentTrackBallValue = 0;
            }
        }
        mLastTBX = x;
        mLastTBY = y;
    }

    private void switchToTwistMode() {
        mData.setSelection(mCenterX, mCenterY, mRadius);
        mMode = TWIST_MODE;
        mCircle.setColor(0.5f, 0.3f, 0.1f, 0.0f, 0.4f);
        mCircle.setType(1); // steering circle
        mCircle.setRotating(true);
        if(mMessageView != null)
            mMessageView.setText("Rotate clock/anticlockwise around center or use trackball to twist image.");
    }

    private void twist() {
        Vertex center = new Vertex(mCenterX, mCenterY);
        float d = mRadius;
        ArrayList<Integer> selection = mData.getSelection();
        FloatBuffer fb = mData.getVertices();
        Vertex v = new Vertex(0, 0);
        for(int i = 0; i < selection.size(); i++) {
            int idx = selection.get(i);
            v.x = fb.get(idx*4);
            v.y = fb.get(idx*4+1);
            // The weight is clamped to 0..1, inverted and cubed. It is 1 at the center and 0 at
            // the rim; halfway out gives 0.125.
            float distFactor = v.distance(center)/d;
            if(distFactor < 0.0f) distFactor = 0.0f;
            if(distFactor > 1.0f) distFactor = 1.0f;
            distFactor = 1.0f - distFactor;
            distFactor *= distFactor*distFactor; // cube!
            float a = (mStepAngle + mCurrentTrackBallValue)*distFactor;
            float sinA = (float) Math.sin(a);
            float cosA = (float) Math.cos(a);
            v.sub(center);
            // x is saved because v.x is overwritten before y is computed from it.
            float oldX = v.x;
            v.x = oldX*cosA - v.y*sinA;
            v.y = v.y*cosA + oldX*sinA;
            v.add(center);
            fb.put(idx*4, v.x);
            fb.put(idx*4+1, v.y);
        }
    }

    @Override
    public void onTouchDown(float x, float y) {
        if(mMessageView != null)
            mMessageView.setText("Drag from Center to select tool radius. Rotate around center or use trackball to start warping.");
        mMode = SELECT_MODE;
        mCircle.setColor(0.3f, 0.5f, 0.3f, 0.0f, 0.2f);
        mCircle.setType(0); // normal circle
        mCircle.setRotating(false);
        mCenterX = x;
        mCenterY = y;
        mLastX = x;
        mLastY = y;
    }

    @Override
    public void onTouchUp(float x, float y) {
        if(mMessageView != null)
            mMessageView.setText("");
        mRadius = 0;
        mData.clearSelection();
        mBaseVectorSet = false;
    }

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
     * @param data The new data to set
     */
    @Override
    public void setData(FaceMelterData data) {
        mData = data;
    }

    // Data
    private FaceMelterData mData;

    // Mode of the tool, either SELECT_MODE or TWIST_MODE
    private int mMode;

    // Current position of the finger 
    private float mLastX, mLastY;

    // Center of the twist circle, accumulated angle and per-move twist angle
    private float mCenterX, mCenterY;
    private float mCurrentAngle, mStepAngle;
    private float mCurrentTrackBallValue;

    // The vector from the center to the clicked point
    private Vertex mBaseVector;
    // The last movement vector from one of the endpoints
    private Vertex mLastVector;
    // Whether the mBaseVector is set or not
    private boolean mBaseVectorSet;

    // Radius of the twist circle
    private float mRadius;

    // Renderable circle to display at the finger
    private RenderableCircle mCircle;
}
