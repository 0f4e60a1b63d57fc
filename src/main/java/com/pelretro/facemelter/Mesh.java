package com.pelretro.facemelter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the bound image on the vertex grid of the data, two triangles a cell, and steps the
 * animation while it runs.
 */
public class Mesh {

    public Mesh(int m, int n) {
        build(m, n);
    }

    /**
     * Texture coordinates and triangle indices for n columns by m rows.
     */
    private void build(int m, int n) {
        mDimM = m;
        mDimN = n;
        mTexBuffer = ByteBuffer.allocateDirect(m*n*2*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for(int j = 0; j < m; ++j) {
            for(int i = 0; i < n; ++i) {
                // row 0 is the bottom of the image
                mTexBuffer.put(i/(float)(n-1));
                mTexBuffer.put(1.0f - j/(float)(m-1));
            }
        }
        mTexBuffer.position(0);

        mIndexBuffer = ByteBuffer.allocateDirect(m*n*6*2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for(int j = 0; j < m-1; ++j) {
            for(int i = 0; i < n-1; ++i) {
                int idx = j*n + i;
                mIndexBuffer.put((short) idx).put((short) (idx+1)).put((short) (idx+n));
                mIndexBuffer.put((short) (idx+1)).put((short) (idx+n+1)).put((short) (idx+n));
            }
        }
        mIndexCount = mIndexBuffer.position();
        mIndexBuffer.position(0);
    }

    public void draw(GL10 gl, FaceMelterData data) {
        // the data is rebuilt at other sizes
        if(data.getM() != mDimM || data.getN() != mDimN)
            build(data.getM(), data.getN());

        // animate before the step, which can end the animation
        if(data.animationRunning()) {
            data.animate();
            data.animationStep();
        }

        // four floats a vertex, current x and y first
        gl.glVertexPointer(2, GL10.GL_FLOAT, 16, data.getVertices());
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
    }

    // Grid size of the buffers
    private int mDimM, mDimN;

    private FloatBuffer mTexBuffer;
    private ShortBuffer mIndexBuffer;
    private int mIndexCount;
}
