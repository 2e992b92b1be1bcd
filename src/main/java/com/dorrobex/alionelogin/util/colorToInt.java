package com.dorrobex.alionelogin.util;

import android.graphics.Color;
import android.util.Log;

public class colorToInt {
	private static final String TAG = "colorToInt";
	/**
	 * Accepts "rgb(...)", "rgba(...)" or a "#" string and returns 0 when no prefix matches. The
	 * input needs at least four characters.
	 */
	public static int toNumb(String string){
		int color = 0;
		if (string.substring(0,4).equals("rgb(")) {
			String str=string.substring(4,string.length()-1);
			String[] str1=str.split(",");
			float[] number=new float[]{ Float.parseFloat(str1[0]),Float.parseFloat(str1[1]),Float.parseFloat(str1[2])};
			color = Color.rgb(number[0] / 255, number[1] / 255, number[2] / 255);
		}
		if (string.substring(0,4).equals("rgba")) {
			// Skips the five characters of "rgba(" and drops the closing ")".
			String str=string.substring(5,string.length()-1);
			String[] str1=str.split(",");
			float[] number=new float[]{ Float.parseFloat(str1[0]),Float.parseFloat(str1[1]),Float.parseFloat(str1[2]),Float.parseFloat(str1[3])};
			Log.e(TAG, "jsmethod_setAuthUIConfig: "+string.substring(0,3));
			Log.e(TAG, "jsmethod_setAuthUIConfig: "+string.substring(5,string.length()-1));
			// The alpha is the fourth listed component but goes first in argb.
			color=Color.argb(number[3],number[0] / 255, number[1] / 255, number[2] / 255);
			Log.e(TAG, "jsmethod_setAuthUIConfig: "+color);
		}
		if (string.charAt(0)=='#') {
			color = Color.parseColor(string);
		}
		Log.e(TAG, "toNumb: "+color);
		return color;
	}
}
