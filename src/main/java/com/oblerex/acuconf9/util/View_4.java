/*
 * Four videos in a 2x2 grid: each is fitted to the whole surface, then halved in both axes and
 * placed in one quarter.
 */
package com.oblerex.acuconf9.util;

public class View_4 extends BaseView {
    View_4() {
        mView = VIEWS.VIEW_4V;
        mVideoCount = 4;
        Init();
    }

    View_4(int width, int height) {
        mView = VIEWS.VIEW_4V;
        mVideoCount = 4;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[0]);
        // dx is half the unused width, taken before the halving; the left column's centre moves
        // right by dx, so an x scale of 0.8 gives dx 0.1 and a span of -0.8 to 0.
        float dx = (1.0f - mModelMats[0][0])*0.5f;
        mModelMats[0][0] = mModelMats[0][0]*0.5f;
        mModelMats[0][5] = mModelMats[0][5]*0.5f;
        mModelMats[0][12] = dx+(-0.5f);
        mModelMats[0][13] = 0.5f;

        mModelMats[1] = BaseView.CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[1]);
        dx = (1.0f - mModelMats[1][0])*0.5f;
        mModelMats[1][0] = mModelMats[1][0]*0.5f;
        mModelMats[1][5] = mModelMats[1][5]*0.5f;
        // The right column moves left by dx, so the same 0.8 scale spans 0 to 0.8 and both columns
        // meet at the centre line.
        mModelMats[1][12] = 0.5f-dx;
        mModelMats[1][13] = 0.5f;

        mModelMats[2] = BaseView.CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[2]);
        dx = (1.0f - mModelMats[2][0])*0.5f;
        mModelMats[2][0] = mModelMats[2][0]*0.5f;
        mModelMats[2][5] = mModelMats[2][5]*0.5f;
        mModelMats[2][12] = dx+(-0.5f);
        mModelMats[2][13] = -0.5f;

        mModelMats[3] = BaseView.CalcScaleMatrix(mSurfaceWidth, mSurfaceHeight, mScales[3]);
        dx = (1.0f - mModelMats[3][0])*0.5f;
        mModelMats[3][0] = mModelMats[3][0]*0.5f;
        mModelMats[3][5] = mModelMats[3][5]*0.5f;
        mModelMats[3][12] = 0.5f-dx;
        mModelMats[3][13] = -0.5f;
    }
}
