/*
 * Holds one optional view layout, with hasFakeView true exactly when a view other than
 * VIEW_UNKNOWN is stored. Static helpers map slide layouts to their plain counterparts.
 */
package com.oblerex.acuconf9.util;

import com.oblerex.acuconf9.util.BaseView.VIEWS;

public class FakeViewHolder {
	
	private VIEWS mView = VIEWS.VIEW_UNKNOWN;
	
	private boolean mViewAvailable = false;
	
	public boolean hasFakeView() {
		return mViewAvailable;
	}
	
	public void setView(VIEWS v) {
		if (v == VIEWS.VIEW_UNKNOWN)
			clean();
		else {
			mViewAvailable = true;
			this.mView = v;
		}
	}
	
	public VIEWS getView() {
		return mView;
	}
	
	public void clean() {
		mViewAvailable = false;
		mView = VIEWS.VIEW_UNKNOWN;
	}
	
	/**
	 * Both 3V_S and 4V_S map to VIEW_4V; VIEWS_0V_S and non-slide views come back unchanged.
	 */
	public static VIEWS generateFakeView(VIEWS slideView) {
		if (slideView == VIEWS.VIEW_3V_S || slideView == VIEWS.VIEW_4V_S)
			return VIEWS.VIEW_4V;
		else if (slideView == VIEWS.VIEW_2V_S)
			return VIEWS.VIEW_2V;
		else if (slideView == VIEWS.VIEW_1V_S)
			return VIEWS.VIEW_1V;
		else 
			return slideView;
	}
	
	/**
	 * VIEWS_0V_S is not counted as a slide view here.
	 */
	public static boolean isSlideView(VIEWS v) {
		return (v == VIEWS.VIEW_3V_S || v == VIEWS.VIEW_4V_S 
				|| v == VIEWS.VIEW_2V_S || v == VIEWS.VIEW_1V_S);
	}

}
