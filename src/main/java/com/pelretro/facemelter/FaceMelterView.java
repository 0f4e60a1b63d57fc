package com.pelretro.facemelter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An implementation of a view for OpenGL rendering output and custom event handling
 *
 */
public class FaceMelterView extends GLSurfaceView {
    public FaceMelterView(Context context) {
        super(context);
        // The context must be the FaceMelter activity; otherwise this cast throws
        // ClassCastException.
        mController = (FaceMelter) context;
        init();
    }

    public FaceMelterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mController = (FaceMelter) context;
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        float x,y;
        x = ev.getX();
        y = ev.getY();

        // x becomes 0..1 across the width. y is flipped to bottom-up and divided by width/height,
        // so both axes use width units. On a 480x800 view the top edge gives y = 1/0.6 ≈ 1.667.
        x /= getWidth();
        y /= getHeight();

        y = 1 - y;
        y /= getWidth()/((float) getHeight());

        /* Events coming from the view are directed to the controller. */
        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mController.onTouchDownEvent(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            mController.onTouchMoveEvent(x, y);
            break;
        case MotionEvent.ACTION_UP:
            mController.onTouchUpEvent(x, y);
            break;
        }

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Trackball events are consumed here and not forwarded to the controller.
        return true;
    }

    void init() {
    }

    /**
     * Controller reference in the view.
     */
    public FaceMelter mController;
}
