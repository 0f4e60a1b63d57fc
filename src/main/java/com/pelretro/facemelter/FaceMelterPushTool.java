/*
 * Drags grid vertices along with the finger: touch down selects vertices within the radius of the
 * point, each move shifts the selected vertices by the clamped finger delta weighted by distance
 * and then reselects around the new point, and touch up clears the selection. The trackball sets
 * the radius between 0.1 and 0.5, and render draws a circle of that radius at the last point while
 * a touch is active.
 */
package com.pelretro.facemelter;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class FaceMelterPushTool extends FaceMelterTool {

	private FaceMelterData mData;
	float mDistance;
	float mLastX;
	float mLastY;
	float mFirstX;
	float mFirstY;
	boolean mActive;
    private RenderableCircle mCircle;

	public FaceMelterPushTool(FaceMelterData d) {
		mData = d;
		mDistance = 0.22f;
        mCircle = new RenderableCircle();
        mCircle.setType(3);
        mCircle.setRotating(false);
	}

	@Override
	public boolean valid() {
		return true;
	}
	
	
	@Override
	public void render(GL10 gl) {
		if (mActive) {
            mCircle.setPos(mLastX, mLastY);
            mCircle.setColor(0.3f, 0.5f, 0.3f, 0.0f, 0.2f);
            mCircle.setRadius(mDistance);
            mCircle.render(gl);

		}
	}
	
	@Override
	public void onTouchMove(float x, float y) {
		float relX = x-mLastX;
		float relY = y-mLastY;
		// Moves under 0.01 on both axes return without updating mLastX and mLastY, so small steps
		// add up until they pass the threshold.
		if ((Math.abs(relX) < 0.01) && (Math.abs(relY) < 0.01)) 
			return;
		mLastX = x;
		mLastY = y;
		synchronized(this) {
			ArrayList<Integer> selection = mData.getSelection();
			FloatBuffer fb = mData.getVertices();
			float d = mDistance;
			if (relX > 0.07f)
				relX = 0.07f;
			if (relX < -0.07f)
				relX = -0.07f;
			if (relY > 0.07f)
				relY = 0.07f;
			if (relY < -0.07f)
				relY = -0.07f;
			for (int i = 0; i < selection.size(); ++i) {
				int idx = selection.get(i);
				float x_  = fb.get(idx*4);
				float y_  = fb.get(idx*4+1);
				float dx = x_ - mLastX;
				float dy = y_ - mLastY;
				float distance = (float)Math.sqrt(dx*dx+dy*dy);
				// 0 ... d
				float distFactor = (d - distance) / d;
				// The weight is 1 at the touch point and 0 at the radius, scaled to at most 0.25:
				// with d 0.22, a vertex 0.11 away gets 0.125, so a 0.04 move shifts it 0.005.
				distFactor *= 0.25f;
				if (distFactor > 1.0f)
					distFactor = 1.0f;
				if (distFactor < 0.0f)
					distFactor = 0.0f;
				x_ += relX*distFactor;
				y_ += relY*distFactor;
				fb.put(idx*4,x_);
				fb.put(idx*4+1,y_); 
			}
			mLastX = x;
			mLastY = y;
			mData.setSelection(x,y,mDistance);
		}
	}

	@Override
	public void onTrackballEvent(float x, float y) {
	    // Moving the ball by x = 1 grows the radius by 0.1, from 0.22 to 0.32.
	    mDistance += x*0.1f - y*0.1f;
	    if (mDistance < 0.1f) 
	    	mDistance = 0.1f;
	    if (mDistance > 0.5f) 
	    	mDistance = 0.5f;
		mData.setSelection(mLastX, mLastY, mDistance);
	}
	
	@Override
	public void onTouchDown(float x, float y) {
		if (mMessageView != null)
			mMessageView.setText("Drag around to warp image. Use the trackball to change the radius of the push tool.");
		mActive = true;
		mLastX = x;
		mLastY = y;
		mFirstX = x;
		mFirstY = y;
		mData.setSelection(x, y, mDistance);
	}


	@Override
	public void onTouchUp(float x,float y) {
		if (mMessageView != null)
			mMessageView.setText("");
		mActive = false;
		mData.clearSelection();
	}



	@Override
	public void setData(FaceMelterData d) {
		mData = d;	
	}
	
}
