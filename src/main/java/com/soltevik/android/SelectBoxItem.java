/*
 * Holds a value string and display text, both empty by default.
 */
package com.soltevik.android;

public class SelectBoxItem {
	
	public String value;
	
	public String text;
	
	public SelectBoxItem() {
		
		this.value = "";
		this.text = "";
	}

}
