/*
 * Holds one alert's fields, parsed from a colon-separated server record and turned into add or
 * delete request URLs. Instances are stored in AlertsActivity.alerts and serialized into
 * preferences, which is why the class implements Serializable.
 */
package com.soltevik.android;

import android.util.Log;

import java.io.Serializable;
import java.net.URLEncoder;

public class Alert implements Serializable {
	String name = "";
	String phone = "";
	String email = "";
	String zip = "";
	String reference = "";
	String year = "";
	String make = "";
	String model = "";	
	String mileage = "";
	/**
	 * Holds the server key, which is 0 until fromResponse sets it. It is sent in both URLs and is
	 * also the sort key in AlertComparator.
	 */
	int index = 0;
	
	public void fromResponse (String res) {
		// The record needs at least 11 colon-separated fields, and parts[1] is skipped. With fewer
		// fields this throws ArrayIndexOutOfBoundsException, and a non-numeric first field throws
		// NumberFormatException. A value containing a colon shifts every later field.
		String[] parts = res.split(":");
		Log.v("Array",parts.toString());
		index = Integer.parseInt(parts[0]);
		name = parts[2];
		phone = parts[3];
		email = parts[4];
		zip = parts[5];
		reference = parts[6];
		year = parts[7];
		make = parts[8];
		model = parts[9];
		mileage = parts[10];
	}
	
	public String toURL() {
		String s = "";
		try {
			Log.v("Request", "https://www.leasing-dealer.example/ilead.php?request=ALERT-ADD&key="+index+"&uuid="+MainActivity.android_id+"&name=" + URLEncoder.encode(name, "utf-8") +
					"&phone="+URLEncoder.encode(phone, "utf-8")+"&email="+URLEncoder.encode(email,"utf-8")+"&zipcode="+URLEncoder.encode(zip,"utf-8")+"&reference="+URLEncoder.encode(reference,"utf-8")+
					"&year="+URLEncoder.encode(year,"utf-8")+"&make="+URLEncoder.encode(make,"utf-8")+"&model="+URLEncoder.encode(model,"utf-8")+"&mileage="+URLEncoder.encode(mileage,"utf-8")+"&devicetype=2");
			// Each text field is URL-encoded as UTF-8, while index and android_id are inserted
			// raw. If encoding throws, the method returns an empty string.
			s = "https://www.leasing-dealer.example/ilead.php?request=ALERT-ADD&key="+index+"&uuid="+MainActivity.android_id+"&name=" + URLEncoder.encode(name, "utf-8") +
					"&phone="+URLEncoder.encode(phone, "utf-8")+"&email="+URLEncoder.encode(email,"utf-8")+"&zipcode="+URLEncoder.encode(zip,"utf-8")+"&reference="+URLEncoder.encode(reference,"utf-8")+
					"&year="+URLEncoder.encode(year,"utf-8")+"&make="+URLEncoder.encode(make,"utf-8")+"&model="+URLEncoder.encode(model,"utf-8")+"&mileage="+URLEncoder.encode(mileage,"utf-8")+"&devicetype=2";
					
		} catch (Exception e) {
			
		}
		return s;
	}
	
	public String toDeleteURL() {
		// No encoding is applied here, because only the numeric index and the device id are
		// included.
		return "https://www.leasing-dealer.example/ilead.php?request=ALERT-DELETE&key="+index+"&uuid="+MainActivity.android_id;
	}
	
	
	
}
