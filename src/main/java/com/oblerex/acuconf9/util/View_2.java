/*
 * Two videos side by side, each fitted to half the surface width.
 */
package com.oblerex.acuconf9.util;

public class View_2 extends BaseView {
    View_2() {
        mView = VIEWS.VIEW_2V;
        mVideoCount = 2;
        Init();
    }

    View_2(int width, int height) {
        mView = VIEWS.VIEW_2V;
        mVideoCount = 2;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth/2, mSurfaceHeight, mScales[0]);
        // Fixed x scales of 0.5 with offsets of -0.5 and 0.5 map the two videos to -1..0 and 0..1;
        // the fitted y scale is kept.
        mModelMats[0][0] = 0.5f;
        mModelMats[0][12] = -0.5f;
        mModelMats[1] = BaseView.CalcScaleMatrix(mSurfaceWidth/2, mSurfaceHeight, mScales[1]);
        mModelMats[1][0] = 0.5f;
        mModelMats[1][12] = 0.5f;
    }
}
