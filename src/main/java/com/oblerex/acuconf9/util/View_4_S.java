package com.oblerex.acuconf9.util;

/**
 * Five videos: four stacked in the left third and the main one on the right.
 */
public class View_4_S extends BaseView {
    View_4_S() {
        mView = VIEWS.VIEW_4V_S;
        mVideoCount = 5;
        Init();
    }

    View_4_S(int width, int height) {
        mView = VIEWS.VIEW_4V_S;
        mVideoCount = 5;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/4, mScales[0]);
        // dy is half the unused height, taken from slot 0's y scale before it is quartered.
        float dy = (1.0f - mModelMats[0][5])*0.5f;

        float mms = 0.333333f;
        mModelMats[0][0] = mModelMats[0][0]*mms;
        mModelMats[0][5] = mModelMats[0][5]*0.25f;
        mModelMats[0][12] = mModelMats[0][0]-1.0f;
        mModelMats[0][13] = 0.75f-dy;

        mModelMats[1] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/4, mScales[1]);
        mModelMats[1][0] = mModelMats[1][0]*mms;
        mModelMats[1][5] = mModelMats[1][5]*0.25f;
        mModelMats[1][12] = mModelMats[1][0]-1.0f;
        mModelMats[1][13] = 0.25f-dy;

        mModelMats[2] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/4, mScales[2]);
        mModelMats[2][0] = mModelMats[2][0]*mms;
        mModelMats[2][5] = mModelMats[2][5]*0.25f;
        mModelMats[2][12] = mModelMats[2][0]-1.0f;
        // This is built from slot 1's offset, so the order matters. With dy 0 the rows centre at
        // 0.75, 0.25, -0.25 and -0.75.
        mModelMats[2][13] = mModelMats[1][13]-0.5f-dy;

        mModelMats[3] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/4, mScales[3]);
        mModelMats[3][0] = mModelMats[3][0]*mms;
        mModelMats[3][5] = mModelMats[3][5]*0.25f;
        mModelMats[3][12] = mModelMats[3][0]-1.0f;
        mModelMats[3][13] = mModelMats[2][13]-0.5f-dy;

        // main view is a bit narrower on surfaces narrower than 16:9
        float ratio = 16f/9f;
        float mpp = .75f;
        // The main view gets 0.75 of the width, or 0.725 below 16:9. For example, 1280x800 (ratio
        // 1.6) uses 0.725.
        if(mSurfaceWidth/(float)mSurfaceHeight<ratio) mpp = 0.725f;
        mModelMats[4] = BaseView.CalcScaleMatrix((int)(mSurfaceWidth*mpp), mSurfaceHeight, mScales[4]);
        mModelMats[4][0] = mModelMats[4][0]*mpp;
        // The x offset is slot 0's scaled x scale, so slot 0 must be computed first.
        mModelMats[4][12] = mModelMats[0][0];
    }
}
