package com.oblerex.acuconf9.util;

/**
 * Four videos: three stacked in the left third and the main one in the right two thirds.
 */
public class View_3_S extends BaseView {
    View_3_S() {
        mView = VIEWS.VIEW_3V_S;
        mVideoCount = 4;
        Init();
    }

    View_3_S(int width, int height) {
        mView = VIEWS.VIEW_3V_S;
        mVideoCount = 4;
        Init();
        OnSurfaceChanged(width, height);
    }
    @Override
    protected void CalcScaleMatrices() {
        mModelMats[0] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/3, mScales[0]);
        // dy is half the unused height, taken from slot 0's y scale before it is cut to a third.
        float dy = (1.0f - mModelMats[0][5])*0.5f;
        mModelMats[0][0] = mModelMats[0][0]*0.333333f;
        mModelMats[0][5] = mModelMats[0][5]*0.3333f;
        mModelMats[0][12] = mModelMats[0][0]-1.0f;
        mModelMats[0][13] = 0.6f-dy;

        mModelMats[1] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/3, mScales[1]);
        mModelMats[1][0] = mModelMats[1][0]*0.333333f;
        mModelMats[1][5] = mModelMats[1][5]*0.3333f;
        mModelMats[1][12] = mModelMats[1][0]-1.0f;
        mModelMats[1][13] = -0.06f-dy;

        mModelMats[2] = BaseView.CalcScaleMatrix(mSurfaceWidth/3, mSurfaceHeight/3, mScales[2]);
        mModelMats[2][0] = mModelMats[2][0]*0.333333f;
        mModelMats[2][5] = mModelMats[2][5]*0.3333f;
        mModelMats[2][12] = mModelMats[2][0]-1.0f;
        // This depends on slot 1's y offset, so the rows must be computed top to bottom. With dy 0
        // the rows sit at 0.6, -0.06 and -0.72.
        mModelMats[2][13] = mModelMats[1][13]-0.66f-dy;

        mModelMats[3] = BaseView.CalcScaleMatrix((int)(mSurfaceWidth*0.666667f), mSurfaceHeight, mScales[3]);
        mModelMats[3][0] = mModelMats[3][0]*0.666667f;
        // Using slot 0's scaled x span as the offset fills the right two thirds, as in View_1_S.
        mModelMats[3][12] = mModelMats[0][0];
    }
}
