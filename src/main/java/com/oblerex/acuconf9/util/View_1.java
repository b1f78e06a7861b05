/*
 * One-video layout: slot 0's matrix is fitted to the whole surface, and the sized constructor
 * applies the surface size right after Init().
 */
package com.oblerex.acuconf9.util;

public class View_1 extends BaseView {
    View_1() {
        mView = VIEWS.VIEW_1V;
        mVideoCount = 1;
        Init();
    }

    View_1(int width, int height) {
        mView = VIEWS.VIEW_1V;
        mVideoCount = 1;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[0]);
    }
}
