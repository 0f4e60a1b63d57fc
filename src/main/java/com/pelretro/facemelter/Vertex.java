package com.pelretro.facemelter;

/**
 * A 2D point or vector of the mesh, with the original position it can be undone towards.
 * All operations work in place.
 */
public class Vertex {
    public float x, y;
    public float origX, origY;

    public Vertex(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Signed angle in radians from this direction to v's, anticlockwise positive (y points up).
     * 0 where either vector is zero.
     */
    public float angle(Vertex v) {
        return (float) Math.atan2(x*v.y - y*v.x, x*v.x + y*v.y);
    }

    public void normalize() {
        float l = (float) Math.sqrt(x*x + y*y);
        // a zero vector stays zero
        if(l > 0.0f)
            div(l);
    }

    public void div(float f) {
        x /= f;
        y /= f;
    }

    public void mul(float f) {
        x *= f;
        y *= f;
    }

    public void add(Vertex v) {
        x += v.x;
        y += v.y;
    }

    public void sub(Vertex v) {
        x -= v.x;
        y -= v.y;
    }

    public float distance(Vertex v) {
        return distance(v.x, v.y);
    }

    public float distance(float px, float py) {
        float dx = x - px;
        float dy = y - py;
        return (float) Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Moves the fraction f of the way back to the original position.
     */
    public void undo(float f) {
        x += (origX - x)*f;
        y += (origY - y)*f;
    }
}
