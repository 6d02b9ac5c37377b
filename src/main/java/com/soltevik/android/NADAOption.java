/*
 * Parses "index:label" text such as "3:Roof" into index 3 and option "Roof".
 */
package com.soltevik.android;

import android.util.Log;

public class NADAOption {
	String option = "";
	int index = 0;
	
	public void fromResponse(String res) {
		String[] parts = res.split(":");
		Log.v("Array", parts.toString());
		index = Integer.parseInt(parts[0]);
		option = parts[1];
	}
}
