package com.pelretro.facemelter;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tool to undo changes in a region around a point
 */
public class FaceMelterUndoTool extends FaceMelterTool {
    public FaceMelterUndoTool(FaceMelterData data) {
        mData = data;

        // The starting radius lies inside the 0.1..0.5 range that the trackball allows.
        mDistance = 0.22f;

        mCircle = new RenderableCircle();
        mCircle.setType(3); // undo circle
        mCircle.setRotating(false);
    }

    @Override
    public boolean valid() {
        return true;
    }

    @Override
    public void render(GL10 gl) {
        if(mActive) {
            mCircle.setPos(mLastX, mLastY);
            mCircle.setColor(0.5f, 0.3f, 0.3f, 0.0f, 0.2f);
            mCircle.setRadius(mDistance);
            mCircle.render(gl);
        }
    }

    @Override
    public void onTouchMove(float x, float y) {

        float dx_ = x - mLastX;
        float dy_ = y - mLastY;
        if(Math.abs(dx_) < 0.01 && Math.abs(dy_) < 0.01)
            return; // filter events which are too close

        mLastX = x;
        mLastY = y;

        /* Undo points in the vicinity */

        ArrayList<Integer> selection = mData.getSelection();
        FloatBuffer fb = mData.getVertices();
        Vertex v = new Vertex(0, 0);
        float d = mDistance;

        for(int i = 0; i < selection.size(); i++) {
            int idx = selection.get(i);
            v.x = fb.get(idx*4);
            v.y = fb.get(idx*4+1);
            v.origX = fb.get(idx*4+2);
            v.origY = fb.get(idx*4+3);

            // The weight falls from 1 at the finger to 0 at the rim, and stays 0 beyond it.
            // Scaled by 0.25 and then by 0.9, each move passes at most 0.225 to undo.
            float distFactor = (d - v.distance(mLastX, mLastY))/d;
            distFactor *= 0.25f;
            if(distFactor < 0.0f)
                distFactor = 0.0f;

            v.undo(0.9f*distFactor);

            fb.put(idx*4, v.x);
            fb.put(idx*4+1, v.y);
        }

        mLastX = x;
        mLastY = y;

        mData.setSelection(x, y, mDistance);
    }

    @Override
    public void onTrackballEvent(float x, float y) {
        // Up and right of screen are positive.
        // An x of 1 widens the radius by 0.1. The result is clamped to 0.1..0.5.
        mDistance += x*0.1f - y*0.1f;
        if(mDistance < 0.1f)
            mDistance = 0.1f;
        if(mDistance > 0.5f)
            mDistance = 0.5f;
        mData.setSelection(mLastX, mLastY, mDistance);
    }

    @Override
    public void onTouchDown(float x, float y) {
        if(mMessageView != null)
            mMessageView.setText("Drag around to undo changes. Use the trackball to change the radius of the undo tool.");
        mActive = true;
        mLastX = x;
        mLastY = y;
        mData.setSelection(x, y, mDistance);
    }

    @Override
    public void onTouchUp(float x, float y) {
        mActive = false;
        if(mMessageView != null)
            mMessageView.setText("");
        mData.clearSelection();
    }

    @Override
    public void setData(FaceMelterData data) {
        mData = data;
    }

    // Active switch -- the tool is shown when this is set to true
    private boolean mActive;

    // Data
    private FaceMelterData mData;

    // Current position of the finger 
    private float mLastX, mLastY;

    // Radius of the undo circle
    private float mDistance;

    // Renderable circle for tool visualisation
    private RenderableCircle mCircle;
}
