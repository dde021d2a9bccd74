/*
 * Reads one file row from a cursor's current position into immutable fields: name, status, replica
 * direction, block size, block count, current block and server id.
 */
package com.pelvera.replicator.data;

import android.database.Cursor;

import java.io.File;

import xone.utils.CursorUtils;

public class FileData {
	private final String sFileName;
	private final int nStatus;
	private final ReplicaType replicaType;
	private final int nBlockSize;
	private final int nBlocks;
	private final int nBlock;
	private final int nIdServer;
	
	public FileData(Cursor cursor) {
		sFileName = CursorUtils.getString(cursor, "FILENAME");
		nStatus = CursorUtils.getInt(cursor, "STATUS");
		// ReplicaType.toEnum accepts only 0 or 1, so any other REPLICATYPE value makes this
		// constructor throw IllegalArgumentException.
		replicaType = ReplicaType.toEnum(CursorUtils.getInt(cursor, "REPLICATYPE"));
		nBlockSize = CursorUtils.getInt(cursor, "BLOCKSIZE");
		nBlocks = CursorUtils.getInt(cursor, "BLOCKS");
		nBlock = CursorUtils.getInt(cursor, "BLOCK");
		nIdServer = CursorUtils.getInt(cursor, "IDSERVER");
	}
	
	public String getFileName() {
		return sFileName;
	}
	
	public int getStatus() {
		return nStatus;
	}
	
	public ReplicaType getReplicaType() {
		return replicaType;
	}
	
	public int getBlockSize() {
		return nBlockSize;
	}
	
	public int getBlocks() {
		return nBlocks;
	}
	
	public int getBlock() {
		return nBlock;
	}
	
	public int getIdServer() {
		return nIdServer;
	}
	
	/**
	 * Builds a new File from the stored name on each call.
	 */
	public File getFile() {
		return new File(sFileName);
	}
}
