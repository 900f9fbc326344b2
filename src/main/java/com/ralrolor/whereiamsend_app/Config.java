/*
 * Shared constants: the four avatar colors and their German names indexed by figure type 0 to 3,
 * the request codes and the minimum id code length.
 */
package com.ralrolor.whereiamsend_app;

import android.graphics.Color;

public interface Config {

	static final int[] COLOR= {Color.GREEN, Color.RED, Color.BLUE, Color.WHITE};
	static final String[] COLORTEXT= {"grün", "rot", "blau", "weiss"};

	static final int REQUEST_CODE_0= 0;
	static final int REQUEST_CODE_1= 1;
	
	static final int LENGTHIDCODE= 6;
}
