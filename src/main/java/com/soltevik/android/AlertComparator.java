/*
 * Orders alerts by ascending index when sorting the alerts list.
 */
package com.soltevik.android;

import java.util.Comparator;

public class AlertComparator implements Comparator<Alert> {

	@Override
	public int compare(Alert a1, Alert a2) {
		return a1.index - a2.index;
	}

}
