package com.pelretro.facemelter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A tool's circle, drawn blended over the mesh. Its type's texture gives the shape; the colour
 * fades from the centre alpha to the rim alpha.
 */
public class RenderableCircle {
    private static final int SEGMENTS = 32;

    // Texture per type: 0 normal, 1 steering, 3 undo
    private static final int[] TEXTURE_RESOURCES = {
        R.drawable.circle_normal, R.drawable.circle_steering, 0, R.drawable.circle_undo };
    private static int[] sTextures = new int[TEXTURE_RESOURCES.length];

    // Unit fan: the centre, then the rim, closed by its first point again
    private static FloatBuffer sVertexBuffer = floatBuffer(2);
    private static FloatBuffer sTexBuffer = floatBuffer(2);
    static {
        sVertexBuffer.put(0).put(0);
        sTexBuffer.put(0.5f).put(0.5f);
        for(int i = 0; i <= SEGMENTS; i++) {
            float c = (float) Math.cos(2*Math.PI*i/SEGMENTS);
            float s = (float) Math.sin(2*Math.PI*i/SEGMENTS);
            sVertexBuffer.put(c).put(s);
            sTexBuffer.put(0.5f + 0.5f*c).put(0.5f - 0.5f*s);
        }
        sVertexBuffer.position(0);
        sTexBuffer.position(0);
    }

    private static FloatBuffer floatBuffer(int perVertex) {
        return ByteBuffer.allocateDirect((SEGMENTS+2)*perVertex*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Uploads the circle textures into a new GL context.
     */
    public static void InitCircleTextures(GL10 gl, Context context) {
        for(int t = 0; t < TEXTURE_RESOURCES.length; t++) {
            if(TEXTURE_RESOURCES[t] == 0)
                continue;
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), TEXTURE_RESOURCES[t]);
            int[] textures = new int[1];
            gl.glGenTextures(1, textures, 0);
            sTextures[t] = textures[0];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            bmp.recycle();
        }
    }

    public void setType(int type) {
        mType = type;
    }

    public void setRotating(boolean rotating) {
        mRotating = rotating;
    }

    public void setPos(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setRadius(float r) {
        mRadius = r;
    }

    /**
     * @param a0 alpha at the centre
     * @param a1 alpha at the rim
     */
    public void setColor(float r, float g, float b, float a0, float a1) {
        mColorBuffer.position(0);
        mColorBuffer.put(r).put(g).put(b).put(a0);
        for(int i = 0; i <= SEGMENTS; i++)
            mColorBuffer.put(r).put(g).put(b).put(a1);
        mColorBuffer.position(0);
    }

    public void render(GL10 gl) {
        if(mRotating)
            mAngle += 3.0f; // degrees a frame

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, sTextures[mType]);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, sVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sTexBuffer);

        // the renderer's modelview maps mesh units already
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glTranslatef(mX, mY, 0.0f);
        gl.glRotatef(mAngle, 0.0f, 0.0f, 1.0f);
        gl.glScalef(mRadius, mRadius, 1.0f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, SEGMENTS+2);
        gl.glPopMatrix();

        // leave the state as the next mesh wants it
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glDisable(GL10.GL_BLEND);
    }

    private int mType;
    private boolean mRotating;
    // rotation in degrees
    private float mAngle;
    // position and radius in mesh units
    private float mX, mY, mRadius;
    // colour of the centre, then the rim
    private FloatBuffer mColorBuffer = floatBuffer(4);
}
