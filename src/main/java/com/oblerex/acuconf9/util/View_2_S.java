/*
 * Three-video layout: slots 0 and 1 are stacked in the left third and slot 2 fills the right two
 * thirds, each composed with Matrix4f and stored as its array.
 */
package com.oblerex.acuconf9.util;

import android.renderscript.Matrix4f;

public class View_2_S extends BaseView {
    View_2_S() {
        mView = VIEWS.VIEW_2V_S;
        mVideoCount = 3;
        Init();
    }

    View_2_S(int width, int height) {
        mView = VIEWS.VIEW_2V_S;
        mVideoCount = 3;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        Matrix4f mm0 = new Matrix4f(BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/2, mScales[0]));
        Matrix4f mm = new Matrix4f();

        // multiply post-multiplies, so a vertex is first fitted by mm0, then moved down by the
        // unused height, then scaled and moved into the upper-left cell, which leaves slot 0 at
        // the bottom of its cell.
        mm.translate(0.0f, -(1.0f-mm0.get(1, 1)), 0.0f);
        Matrix4f mm1 = new Matrix4f();
        mm1.translate(-0.666667f, 0.5f, 0.0f);
        mm1.scale(0.333333f, 0.5f, 1.0f);
        mm1.multiply(mm);mm1.multiply(mm0);
        mModelMats[0] = mm1.getArray();

        mm0 = new Matrix4f(BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/2, mScales[1]));
        mm.loadIdentity();
        // The opposite shift leaves slot 1 at the top of the lower cell, so the two videos meet at
        // the middle.
        mm.translate(0.0f, 1.0f-mm0.get(1, 1), 0.0f);
        mm1 = new Matrix4f();
        mm1.translate(-0.666667f, -0.5f, 0.0f);
        mm1.scale(0.333333f, 0.5f, 1.0f);
        mm1.multiply(mm);mm1.multiply(mm0);
        mModelMats[1] = mm1.getArray();

        mm0 = new Matrix4f(BaseView.CalcScaleMatrix(mSurfaceWidth*0.666667f, mSurfaceHeight, mScales[2]));
        mm.loadIdentity();
        mm1 = new Matrix4f();
        mm1.translate(0.333333f, 0.0f, 0.0f);
        mm1.scale(0.666667f, 1.0f, 1.0f);
        mm1.multiply(mm0);
        mModelMats[2] = mm1.getArray();
    }
}
