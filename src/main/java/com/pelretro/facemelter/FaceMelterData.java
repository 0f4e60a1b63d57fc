/*
 * Holds a warp grid of N by M vertices in a direct native-order float buffer, four floats per
 * vertex: current x and y, then original x and y. initVertices lays the grid out to fit an image
 * aspect inside a view aspect. Tools pick vertices near a point with setSelection and move their
 * current positions, and resetVertices copies the originals back. startAnimation snapshots the
 * buffer, animate blends the snapshot's current and original positions by a phase that
 * animationStep bounces between 0 and 1, and stopAnimation writes the snapshot back.
 */
package com.pelretro.facemelter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class FaceMelterData {
	private FloatBuffer mFVertexBuffer;
	/**
	 * Set by startAnimation and cleared by stopAnimation; animate reads only from it and needs it
	 * non-null.
	 */
	private float[] mFVertexAnimationSaveBuffer;
	private ArrayList<Integer> mSelectedVertices;
	private boolean mAnimationRunning;
	/**
	 * Marks an animated reset, ended by animationStep once the phase falls below 0.
	 */
	private boolean mResetRunning;
	private float mAnimationPhase;
	private float mAnimationStepSize;
	private float mAnimationStepDirection;
	private int mDimM;
	private int mDimN;
	private float mAspect;
	private float mImageAspect;

	/**
	 * mAspect and mImageAspect start at 0, so the first initVertices(1, 1) differs from them and
	 * builds the buffer.
	 */
	public FaceMelterData(int n, int m) {
		mDimN = n;
		mDimM = m;
		mAnimationRunning = false;
		mResetRunning = false;
		mAnimationPhase = 0.0f;
		mAnimationStepSize = 0.05f;
		mAnimationStepDirection = 1.0f;
		mImageAspect = 0.0f;
		initVertices();
		mSelectedVertices = new ArrayList<Integer>(128);
	}
	
	public int getN() {
		return mDimN;
	}

	public int getM() {
		return mDimM;
	}

	public FloatBuffer getVertices() {
		return mFVertexBuffer;
	}

	public ArrayList<Integer> getSelection() {
		return mSelectedVertices;
	}

	
	public void initVertices() {
		initVertices(1.0f, 1.0f);
	}
	
	public void initVertices(float aspect, float imageAspect) {
		initVertices(mDimN, mDimM, aspect, imageAspect);
	}

	public void initVertices(int n, int m, float aspect, float imageAspect) {
		if (!((aspect != mAspect) || (mDimN != n) || (mDimM != m) || (imageAspect != mImageAspect))) 
			return;
		mAspect = aspect;
		mImageAspect = imageAspect;
		mDimN = n;
		mDimM = m;
		// Four floats of four bytes per vertex: 32 by 32 needs 16384 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(mDimM*mDimN*4*4);
		vbb.order(ByteOrder.nativeOrder());
		mFVertexBuffer = vbb.asFloatBuffer();
		
		
		// Aspect 2 with image aspect 1: cells start 2/31 wide and 1/31 high over a 2 by 1 area;
		// widthMul 0.5 cuts the cell width to 1/31 and newWidth to 1, so widthStart 0.5 centres a
		// 1 by 1 grid at x 0.5 to 1.5, y 0 to 1.
		float cellWidth = aspect <= 1.0f ? 1.0f / (mDimN-1) : 1.0f / (mDimN-1) * aspect;
		float cellHeight = aspect >= 1.0f ? 1.0f / (mDimM-1) : (1.0f / (mDimM-1) / aspect);
		float originalWidth = aspect <= 1.0f ? 1.0f : 1.0f * aspect;
		float originalHeight = aspect >= 1.0f ? 1.0f : 1.0f / aspect;
		float widthMul = imageAspect/aspect;
		float heightMul = aspect/imageAspect;
		cellWidth *=  (imageAspect > aspect) ? 1.0f : widthMul;
		cellHeight *= (imageAspect < aspect) ? 1.0f : heightMul;
		float newWidth = (imageAspect < aspect) ? originalWidth * widthMul : originalWidth;
		float newHeight = (imageAspect > aspect) ? originalHeight * heightMul : originalHeight;

		float widthStart = (imageAspect > aspect) ? 0.0f : (originalWidth - newWidth)*0.5f;
		float heightStart = (imageAspect < aspect) ? 0.0f : (originalHeight - newHeight)*0.5f;
		// each vertex holds the current position followed by its original position
		for(int j = 0; j < mDimM; ++j) {
			for(int i = 0; i < mDimN; ++i) {	
				mFVertexBuffer.put(i*cellWidth+widthStart);
				mFVertexBuffer.put(j*cellHeight+heightStart);
				mFVertexBuffer.put(i*cellWidth+widthStart);
				mFVertexBuffer.put(j*cellHeight+heightStart);
			}
		}
		// The relative puts left the position at the end, and the bulk get and put in
		// startAnimation and stopAnimation start from the current position.
		mFVertexBuffer.position(0);
	}
	
	public void animationStep() {
		// The phase moves 0.05 per step; startAnimation sets it to 1, so with direction 1 the
		// first step clamps at 1 and turns downward, and about twenty steps later it drops below 0
		// and turns back up.
		mAnimationPhase += mAnimationStepSize*mAnimationStepDirection;
		if (mAnimationPhase < 0.0f) {
			// stopAnimation writes the snapshot back, so resetVertices must come after it for the
			// original positions to remain.
			if (mResetRunning) {
				stopAnimation();
				resetVertices();
			}
			mAnimationPhase = 0.0f;
			mAnimationStepDirection = 1.0f;
		}
		if (mAnimationPhase > 1.0f) {
			mAnimationPhase = 1.0f;
			mAnimationStepDirection = -1.0f;
		}
	}
	
	
	/**
	 * true ends in resetVertices once animationStep takes the phase below 0; false resets
	 * immediately.
	 */
	public void doReset(boolean anim) {
		if (anim) {
			mResetRunning = true;
			startAnimation();
		} else {
			resetVertices();
		}
	}
	
	public void resetVertices() {
		final int length = mDimM*mDimN;
		for (int i = 0; i < length; ++i) {
			// Copies slots 2 and 3, the original position, over slots 0 and 1 with absolute puts,
			// leaving the position unchanged.
			mFVertexBuffer.put(i*4+0, mFVertexBuffer.get(i*4+2));
			mFVertexBuffer.put(i*4+1, mFVertexBuffer.get(i*4+3));
		}
	}

	public boolean animationRunning() {
		return mAnimationRunning;
	}
	
	public void stopAnimation() {
		mAnimationRunning = false;
		mResetRunning = false;
		if (mFVertexAnimationSaveBuffer != null)
			mFVertexBuffer.put(mFVertexAnimationSaveBuffer);
		// The put advanced the position, so it is rewound for readers.
		mFVertexBuffer.position(0);
		mAnimationPhase = 1.0f;
		mFVertexAnimationSaveBuffer = null;
	}

	public void startAnimation() {
		mAnimationPhase = 1.0f;
		mFVertexAnimationSaveBuffer = new float[mDimM*mDimN*4];
		if (mFVertexAnimationSaveBuffer != null) {
			// The bulk get reads all N*M*4 floats from position 0, so the position is rewound
			// afterwards.
			mFVertexBuffer.get(mFVertexAnimationSaveBuffer);
			mFVertexBuffer.position(0);
			mAnimationRunning = true;
		}
	}

	// temporal blending
	public void animate() {
		animate(mAnimationPhase);
	}
	
	public void animate(float phase) {
		final int length = mDimM*mDimN;
		for (int i = 0; i < length; ++i) {
			// Phase 1 gives the snapshot's current point and 0 its original: at 0.25, an x of 0.8
			// with original 0.4 becomes 0.25*0.8 + 0.75*0.4 = 0.5.
			float x = (mFVertexAnimationSaveBuffer[i*4+0])*phase + mFVertexAnimationSaveBuffer[i*4+2]*(1.0f-phase);
			float y = (mFVertexAnimationSaveBuffer[i*4+1])*phase + mFVertexAnimationSaveBuffer[i*4+3]*(1.0f-phase);
			mFVertexBuffer.put(i*4+0,x);
			mFVertexBuffer.put(i*4+1,y); 
		}
	}
 
	public void setSelection(float x, float y, float radius) {
		mSelectedVertices.clear();
		// Squared distances are compared, so no square root is needed; a vertex exactly on the
		// radius is not selected.
		float f = radius*radius;
		// border vertices are never selected
		for (int j=1; j < mDimM-1; ++j) {
			for (int i=1; i < mDimN-1; ++i) {
				// Row-major index whose four floats start at idx*4; the test uses current,
				// deformed positions.
				int idx = mDimN*j+i;
				float x_  = mFVertexBuffer.get(idx*4);
				float y_  = mFVertexBuffer.get(idx*4+1);
				float dx = x_ - x;
				float dy = y_ - y;
				float l = (dx*dx+dy*dy);
				if (l < f) {
					mSelectedVertices.add(idx);
				}
			}
		}
	}
	
	public void clearSelection() {
		mSelectedVertices.clear();
	}
}
