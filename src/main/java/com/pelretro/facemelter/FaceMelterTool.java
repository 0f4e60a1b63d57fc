/*
 * Base for tools that draw themselves and show prompts in an optional TextView, which stays null
 * until setMessageView is called.
 */
package com.pelretro.facemelter;

import android.widget.TextView;

public abstract class FaceMelterTool implements IFaceMelterTool, IRenderableObject {

    public void setMessageView(TextView m) {
        mMessageView = m;
    }

    protected TextView mMessageView;
}
