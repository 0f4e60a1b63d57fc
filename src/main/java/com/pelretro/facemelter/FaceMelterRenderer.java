package com.pelretro.facemelter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * This is the main renderer class and contains the render code for the OpenGL rendering.
 */
public class FaceMelterRenderer implements GLSurfaceView.Renderer {

    /**
     * Bound to the thread that constructs the renderer. saveImage runs on the GL thread and posts
     * its error dialog through this handler, so the dialog is not built on the render thread.
     */
    final Handler mHandler = new Handler();

    /**
     * Initialization and constructor
     * @param context
     * @param data The image manipulation data to use in the renderer
     */
    public FaceMelterRenderer(Context context, FaceMelterData data) {
        // No surface size is known yet, so mWidth and mHeight are 0 and mImageAspect is still 0
        // here. sizeChanged initialises the vertices again once the real size arrives.
        setData(data);

        mImageAspect = 1.0f; /* default aspect until an image has been loaded */

        mContext = context;
        mContentResolver = null;

        /* Create mesh with the specified M,N */
        mMesh = new Mesh(data.getM(), data.getN());

        /* create vector of renderable objects */
        mRenderObjects = new Vector<IRenderableObject>(10);
    }

    private float mImageAspect; /* store the aspect of the input image after loading */

    @Override
    public void setAspect(float a) {
        mAspect = a;
    }

    /**
     * Adds an IRenderableObject implementing object to the render objects. Before its render() method is called, we check if it is valid, and if not, remove it again from the list.
     * @param renderObject
     */
    public void addRenderObject(IRenderableObject renderObject) {
        mRenderObjects.add(renderObject);
    }

    /**
     * Removes the specified object from the render objects list
     * @param renderObject
     */
    public void removeRenderObject(IRenderableObject renderObject) {
        mRenderObjects.remove(renderObject);
    }

    /**
     * Sets the modification data for the renderer (mainly used for initialisation)
     * @param data
     */
    public void setData(FaceMelterData data) {
        mData = data;
        float aspect = (float)mWidth/(float)mHeight;
        // The mesh gets one grid cell per 16 pixels. A 480x800 surface gives 30 x 50 cells.
        mData.initVertices(mWidth/16, mHeight/16, aspect, mImageAspect);
    }

    @Override
    public int[] getConfigSpec() {
        // We don't need a depth buffer, and don't care about our
        // color depth.
        int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
        return configSpec;
    }

    @Override
    public void surfaceCreated(GL10 gl) {
        mGLContext = gl;
        /*
         * By default, OpenGL enables features that improve quality
         * but reduce performance. One might want to tweak that
         * especially on software renderer.
         */
        gl.glDisable(GL10.GL_DITHER);

        /*
         * Some one-time OpenGL initialization can be made here
         * probably based on features of this particular context
         */
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        gl.glClearColor(0, 0, 0, 1);

        gl.glShadeModel(GL10.GL_SMOOTH);
        /* Draw order for overlapping objects */
        gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // On a recreated surface the existing bitmap is kept. Setting mBitmapChanged makes the
        // next drawFrame upload it into the new context.
        if(mCurrentBitmap == null) {
            /* Load initial image from resources on startup */
            InputStream is = mContext.getResources().openRawResource(R.drawable.start_image);
            Bitmap bmp;
            // The finally block closes the stream even if decoding throws. A failure to close is
            // ignored.
            try {
                bmp = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                }
                catch(IOException e) {
                    /* no-op */
                }
            }
            // decodeStream returns null for undecodable data. In that case no texture is loaded
            // and mTextureID stays unset.
            if(bmp != null) {
                setBitmap(bmp, true);
            }
        } else {
            mBitmapChanged = true;
        }

        /* Load helper texture for renderable circles */
        RenderableCircle.InitCircleTextures(gl, mContext);
    }

    /**
     * Takes ownership of bmp and recycles it, so callers must not use bmp afterwards. If lazy is
     * true, the upload waits for the next drawFrame. If lazy is false, the texture is uploaded
     * now, which issues GL calls and so must run on the GL thread.
     */
    public void setBitmap(Bitmap bmp, boolean lazy) {
        /* Resize bitmap */
        mImageAspect = (float)bmp.getWidth() / (float)bmp.getHeight();
        setData(mData);

        if(mCurrentBitmap != null) {
            mCurrentBitmap.recycle();
        }
        // The size is fixed at a square power of two, as OpenGL ES 1.x textures generally require.
        // Any source aspect is distorted here.
        mCurrentBitmap = Bitmap.createScaledBitmap(bmp, 1024, 1024, true);
        // An immutable bmp of that size comes back as it is and is kept.
        if(mCurrentBitmap != bmp)
            bmp.recycle();

        if(lazy) {
            mBitmapChanged = true;
        } else {
            if(mGLContext != null)
                loadTexture();
        }
    }

    /**
     * Triggers a save on the next draw frame.
     * @param cr
     */
    public void scheduleSave(ContentResolver cr) {
        // Only records the resolver. The save itself runs inside drawFrame, because glReadPixels
        // needs the GL context of the render thread.
        mContentResolver = cr;
    }

    /**
     * DON'T CALL THIS YOURSELF.
     * Call scheduleSave(ContentResolver)
     * Saves the current image as a bitmap file in the image storage
     */
    private void saveImage() {
        Bitmap bitmap = getBitmap();
        // mContentResolver is cleared only inside this branch.
        if(bitmap != null && mContentResolver != null) {
            String url = MediaStore.Images.Media.insertImage(mContentResolver, bitmap, "Face Melter Image", "Image generated by Face Melter");
            // insertImage returns null when the image could not be stored.
            if(url == null) {
                Runnable showErrorRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mContext);
                        dlgAlert.setMessage("File could not be saved. Please check if you have inserted an SD Card and have enough storage space left to store the image.");
                        dlgAlert.setTitle("Face Melter");
                        dlgAlert.setPositiveButton("OK", null);
                        dlgAlert.setCancelable(false);
                        dlgAlert.create().show();
                    }
                };
                mHandler.post(showErrorRunnable);
            }
        	// The bitmap is recycled whether or not the insert succeeded.
        	bitmap.recycle();
            // Clearing the resolver makes the scheduled save run once.
            mContentResolver = null;
        }
    }

    /**
     * Takes a screenshot and returns it in a bitmap (ARGB).
     * Must be called from the render thread.
     * @return The screenshot as a bitmap
     */
    private Bitmap getBitmap() {
        /* Read pixels into buffer */
        ByteBuffer pixels = ByteBuffer.allocateDirect(mWidth * mHeight * 4); // 4 bytes per pixel (r,g,b, and alpha)
        pixels.order(ByteOrder.nativeOrder());
        pixels.position(0);
        mGLContext.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

        int[] b = new int[mWidth * mHeight]; // pixels as read from GL
        int[] bt = new int[mWidth * mHeight]; // ARGB
        IntBuffer ib = IntBuffer.wrap(b); // ib writes directly into b
        ib.position(0);
        // The IntBuffer is read in native byte order. On a little-endian device the RGBA bytes 11
        // 22 33 FF arrive as the int 0xFF332211.
        mGLContext.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // Convert image to ARGB format by swapping red and blue
        for (int i = 0; i < mHeight; i++) {
            for (int j = 0; j < mWidth; j++) {
                int pix = b[i * mWidth + j];
                int pb = (pix >> 16) & 0xff; // move blue to the low byte
                int pr = (pix << 16) & 0xff0000; // move red to the third byte
                pix = (pix & 0xff00ff00) | pr | pb; // recompose
                bt[(mHeight - i - 1) * mWidth + j] = pix; // vertical mirror
            }
        }

        return Bitmap.createBitmap(bt, 0, mWidth, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Uploads the current Bitmap stored in mCurrentBitmap to the GPU
     */
    private void loadTexture() {
        mBitmapChanged = false;
        int textures[] = new int[] {mTextureID};
        // 0 means no texture has been generated yet; glGenTextures never hands out name 0.
        if(mTextureID > 0) {
            /* delete old texture */
            mGLContext.glDeleteTextures(1, textures, 0);
        }
        mGLContext.glGenTextures(1, textures, 0);
        mTextureID = textures[0];

        /* bind texture */
        mGLContext.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);
        /* texture parameters */
        mGLContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        mGLContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        mGLContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        mGLContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        // REPLACE is set here, but drawFrame switches the mode back to MODULATE on every frame.
        mGLContext.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

        /* assign bitmap to texture */
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mCurrentBitmap, 0);
    }

    /**
     * Called on every frame to redraw.
     * First redraws all mesh triangles; then all the render objects are rendered.
     */
    @Override
    public void drawFrame(GL10 gl) {

        // Texture uploads are deferred to this point so they always run on the GL thread.
        if(mGLContext != null && mBitmapChanged) {
            loadTexture();
        }

        gl.glDisable(GL10.GL_DITHER);

        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(-1.0f, -1.0f, -0.0f);
        // The mesh uses [0,1] coordinates: x=0 maps to -1, x=0.5 to 0 and x=1 to +1. y is
        // stretched by mAspect as well, and a z scale of 0 flattens depth.
        gl.glScalef(2f, 2*mAspect, 0f); // maps the [0, 1] range to [-1, +1]

        gl.glMatrixMode(GL10.GL_PROJECTION);
        // With an identity projection, the modelview output is used directly as clip coordinates.
        gl.glLoadIdentity();

        /* use vertex and texture coordinate arrays */
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

        mMesh.draw(gl, mData);

        // After a remove, i is decremented so the element that shifts into slot i is not skipped.
        for(int i = 0; i < mRenderObjects.size(); i++) {
            if(!mRenderObjects.get(i).valid()) {
                mRenderObjects.remove(i);
                i--;
            } else {
                mRenderObjects.get(i).render(gl);
            }
        }

        gl.glFlush();
        // Blocks until the GPU has finished this frame's commands.
        gl.glFinish();

        // The save reads this frame, once it is drawn.
        if(mContentResolver != null) {
            /* scheduleSave has been called, so we should save now */
            saveImage();
        }

    }

    /**
     * Notifies the renderer that the surface size has changed.
     * We store the new size in the renderer, and then reinitialize the vertex data
     */
    @Override
    public void sizeChanged(GL10 gl, int w, int h) {

        mWidth = w;
        mHeight = h;
        gl.glViewport(0, 0, w, h);

        float aspect = (float)mWidth/(float)mHeight;

        /* Initialize new vertices for mesh */
        if(w > 0 && h > 0)
            mData.initVertices(w/16, h/16, aspect, mImageAspect);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
    }

    int mWidth, mHeight;
    private FaceMelterData mData;

    private Mesh mMesh;
    private float mAspect; /* Aspect ratio of display */

    /* bitmap for texture */
    private Bitmap mCurrentBitmap;
    /* have we changed the bitmap? */
    private boolean mBitmapChanged;
    /* GL context (for loading textures etc.) */
    private GL10 mGLContext;
    /* texture ID */
    private int mTextureID;

    /* context for resources and asset manager */
    private Context mContext;
    /* content resolver */
    private ContentResolver mContentResolver;

    /* objects rendered over the mesh (e.g. effect circles) */
    private Vector<IRenderableObject> mRenderObjects;
}
