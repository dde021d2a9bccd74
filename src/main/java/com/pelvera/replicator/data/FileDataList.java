/*
 * Keeps a list of FileData entries with running counts of In and Out replicas, raised as items are
 * added and reset on clear; two synchronized methods reorder the list with the download-first or
 * upload-first comparators, which changes the order but not the counts.
 */
package com.pelvera.replicator.data;

import com.pelvera.replicator.comparators.PrioritizeDownloadsComparator;
import com.pelvera.replicator.comparators.PrioritizeUploadsComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDataList extends ArrayList<FileData> {
	/**
	 * These counters change through the two add overrides and clear and through nothing else in
	 * this class, so removing an entry leaves them unchanged.
	 */
	private final AtomicInteger nReplicaInCount = new AtomicInteger();
	private final AtomicInteger nReplicaOutCount = new AtomicInteger();
	
	@Override
	public boolean add(FileData object) {
		final boolean bRetVal = super.add(object);
		final ReplicaType replicaType = object.getReplicaType();
		
		if(replicaType == ReplicaType.In) {
			nReplicaInCount.addAndGet(1);;
		}
		else if(replicaType == ReplicaType.Out) {
			nReplicaOutCount.addAndGet(1);;
		}
		
		return bRetVal;
	}
	
	@Override
	public void add(int location, FileData object) {
		super.add(location, object);
		final ReplicaType replicaType = object.getReplicaType();
		
		if(replicaType == ReplicaType.In) {
			nReplicaInCount.addAndGet(1);;
		}
		else if(replicaType == ReplicaType.Out) {
			nReplicaOutCount.addAndGet(1);;
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		nReplicaInCount.set(0);;
		nReplicaOutCount.set(0);;
	}
	
	public synchronized void prioritizeDownloads() {
		Collections.sort(this, new PrioritizeDownloadsComparator());
	}
	
	public synchronized void prioritizeUploads() {
		Collections.sort(this, new PrioritizeUploadsComparator());
	}
	
	public int getReplicaInCount() {
		return nReplicaInCount.get();
	}

	public int getReplicaOutCount() {
		return nReplicaOutCount.get();
	}
}
