/*
 * One-video layout: slot 0's matrix is fitted to the whole surface, and the sized constructor
 * applies the width and height right after Init().
 */
package com.oblerex.acuconf9.util;

public class View_0_S extends BaseView {
    View_0_S() {
        mView = VIEWS.VIEWS_0V_S;
        mVideoCount = 1;
        Init();
    }

    View_0_S(int width, int height) {
        mView = VIEWS.VIEWS_0V_S;
        mVideoCount = 1;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[0]);
    }
}
