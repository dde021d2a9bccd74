package com.pelvera.android.framework.data;

public enum GpsServiceVersion {
	VERSION_1,
	VERSION_2
}
