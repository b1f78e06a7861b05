/*
 * Shows the about screen's layout; OnBack finishes the activity so the user returns to the
 * previous screen.
 */
package com.oblerex.acuconf9;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
	
	/**
	 * Closes the about screen.
	 */
	public void OnBack(View v){
		finish();
	}	
}
