package com.pelretro.facemelter;

/**
 * A tool that edits the mesh data from touch and trackball input.
 */
public interface IFaceMelterTool {
    void onTouchDown(float x, float y);
    void onTouchMove(float x, float y);
    void onTouchUp(float x, float y);
    void onTrackballEvent(float x, float y);
    void setData(FaceMelterData data);
}
