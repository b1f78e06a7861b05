/*
 * Two-video layout: slot 0 is fitted into the left third of the surface and slot 1 into the right
 * two thirds.
 */
package com.oblerex.acuconf9.util;

public class View_1_S extends BaseView {
    View_1_S() {
        mView = VIEWS.VIEW_1V_S;
        mVideoCount = 2;
        Init();
    }

    View_1_S(int width, int height) {
        mView = VIEWS.VIEW_1V_S;
        mVideoCount = 2;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight, mScales[0]);
        mModelMats[0][0] = mModelMats[0][0]*0.333333f;
        mModelMats[0][12] = mModelMats[0][0]-1.0f;

        mModelMats[1] = BaseView.CalcScaleMatrix((int)(mSurfaceWidth*0.666667f), mSurfaceHeight, mScales[1]);
        mModelMats[1][0] = mModelMats[1][0]*0.666667f;
        // Reuses slot 0's reduced x scale, so slot 0 must be set first; with a value of 1/3, slot
        // 1 spans -1/3 to 1.
        mModelMats[1][12] = mModelMats[0][0];
    }
}
