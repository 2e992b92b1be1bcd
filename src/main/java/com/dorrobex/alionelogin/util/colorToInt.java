/*
 * Converts a color string of the form rgb(...), rgba(...) or #hex into an Android packed ARGB int,
 * logging the result and returning 0 when no form matches.
 */
package com.dorrobex.alionelogin.util;

import android.graphics.Color;
import android.util.Log;

public class colorToInt {
	private static final String TAG = "colorToInt";
	public static int toNumb(String string){
		int color = 0;
		// A string shorter than four characters makes substring throw before any test. Because the
		// bracket is part of the test, rgba strings skip this branch.
		if (string.substring(0,4).equals("rgb(")) {
			String inner=string.substring(4,string.length()-1);
			String[] parts=inner.split(",");
			float[] channels=new float[]{ Float.parseFloat(parts[0]),Float.parseFloat(parts[1]),Float.parseFloat(parts[2])};
			// Dividing by 255 gives the 0–1 components this Color.rgb overload takes, so
			// rgb(255,128,0) becomes 0xFFFF8000.
			color = Color.rgb(channels[0] / 255, channels[1] / 255, channels[2] / 255);
		}
		if (string.substring(0,4).equals("rgba")) {
			String inner=string.substring(5,string.length()-1);
			String[] parts=inner.split(",");
			float[] channels=new float[]{ Float.parseFloat(parts[0]),Float.parseFloat(parts[1]),Float.parseFloat(parts[2]),Float.parseFloat(parts[3])};
			Log.e(TAG, "jsmethod_setAuthUIConfig: "+string.substring(0,3));
			Log.e(TAG, "jsmethod_setAuthUIConfig: "+string.substring(5,string.length()-1));
			// Alpha is not divided, so it must already lie in 0–1, as in rgba(255,0,0,0.5).
			color=Color.argb(channels[3],channels[0] / 255, channels[1] / 255, channels[2] / 255);
			Log.e(TAG, "jsmethod_setAuthUIConfig: "+color);
		}
		if (string.charAt(0)=='#') {
			color = Color.parseColor(string);
		}
		Log.e(TAG, "toNumb: "+color);
		return color;
	}
}
