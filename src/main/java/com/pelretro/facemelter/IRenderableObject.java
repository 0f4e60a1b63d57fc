package com.pelretro.facemelter;

import javax.microedition.khronos.opengles.GL10;

/**
 * An object the renderer draws over the mesh every frame while it is valid.
 */
public interface IRenderableObject {
    boolean valid();
    void render(GL10 gl);
}
