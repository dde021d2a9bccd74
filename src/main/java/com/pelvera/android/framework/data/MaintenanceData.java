package com.pelvera.android.framework.data;

/**
 * One maintenance action of a collection, scheduled every getFrequency() milliseconds.
 */
public class MaintenanceData {

	private final String sName;
	private final String sMaintenanceCollName;
	private final boolean bExecuteAlways;
	private final boolean bShowErrors;
	private final boolean bSerialize;
	private final boolean bRefresh;
	private final long nFrequency;

	public MaintenanceData(String sName, String sMaintenanceCollName, boolean bExecuteAlways, boolean bShowErrors, boolean bSerialize, boolean bRefresh, long nFrequency) {
		this.sName = sName;
		this.sMaintenanceCollName = sMaintenanceCollName;
		this.bExecuteAlways = bExecuteAlways;
		this.bShowErrors = bShowErrors;
		this.bSerialize = bSerialize;
		this.bRefresh = bRefresh;
		this.nFrequency = nFrequency;
	}

	public String getName() {
		return sName;
	}

	public String getMaintenanceCollName() {
		return sMaintenanceCollName;
	}

	public boolean getExecuteAlways() {
		return bExecuteAlways;
	}

	public boolean getShowErrors() {
		return bShowErrors;
	}

	public boolean getSerialize() {
		return bSerialize;
	}

	public boolean getRefresh() {
		return bRefresh;
	}

	public long getFrequency() {
		return nFrequency;
	}
}
