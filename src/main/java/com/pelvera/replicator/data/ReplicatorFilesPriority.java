/*
 * Converts the files priority setting between its lowercase text form and the enum; the output of
 * toStringValue parses back to the same constant.
 */
package com.pelvera.replicator.data;

import android.text.TextUtils;

import java.util.Locale;

public enum ReplicatorFilesPriority {
	Downloads, Uploads, Undefined;
	
	public static ReplicatorFilesPriority toEnum(String value) {
		ReplicatorFilesPriority retVal;
		
		if(TextUtils.isEmpty(value)) {
			return Undefined;
		}
	
		// Lowercasing with a fixed locale keeps the match independent of the device language;
		// null, empty or unknown text all yield Undefined.
		value = value.toLowerCase(Locale.US);
	
		switch(value) {
			case "downloads":
				retVal = Downloads;
				break;
			case "uploads":
				retVal = Uploads;
				break;
			case "undefined":
			default:
				retVal = Undefined;
				break;
		}
		
		return retVal;
	}

	public String toStringValue() {
		String retVal;
		
		switch(this) {
			case Downloads:
				retVal = "downloads";
				break;
			case Uploads:
				retVal = "uploads";
				break;
			case Undefined:
			default:
				retVal = "undefined";
				break;
		}
		
		return retVal;
	}
}
