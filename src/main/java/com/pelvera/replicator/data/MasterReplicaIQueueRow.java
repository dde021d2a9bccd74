package com.pelvera.replicator.data;

/**
 * One pending row of master_replica_iqueue: an operation received from the server that waits to
 * be applied to the local database.
 */
public class MasterReplicaIQueueRow {
	private int nId;
	private int nServerId;
	private String sOperId;
	private String sMap;
	private String sSql;
	private boolean bIsDmid;
	private int nDmidpr;

	public int getId() {
		return nId;
	}

	public void setId(int nId) {
		this.nId = nId;
	}

	public int getServerId() {
		return nServerId;
	}

	public void setServerId(int nServerId) {
		this.nServerId = nServerId;
	}

	public String getOperId() {
		return sOperId;
	}

	public void setOperId(String sOperId) {
		this.sOperId = sOperId;
	}

	public String getMap() {
		return sMap;
	}

	public void setMap(String sMap) {
		this.sMap = sMap;
	}

	public String getSql() {
		return sSql;
	}

	public void setSql(String sSql) {
		this.sSql = sSql;
	}

	public boolean getIsDmid() {
		return bIsDmid;
	}

	public void setIsDmid(boolean bIsDmid) {
		this.bIsDmid = bIsDmid;
	}

	public int getDmidpr() {
		return nDmidpr;
	}

	public void setDmidpr(int nDmidpr) {
		this.nDmidpr = nDmidpr;
	}
}
