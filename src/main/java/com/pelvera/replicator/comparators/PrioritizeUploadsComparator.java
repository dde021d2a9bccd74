package com.pelvera.replicator.comparators;

import com.pelvera.replicator.data.FileData;
import com.pelvera.replicator.data.ReplicaType;

import java.util.Comparator;

/**
 * Puts files to send (ReplicaType.Out) before files to receive. Collections.sort is stable, so
 * the queue order is kept inside each group.
 */
public class PrioritizeUploadsComparator implements Comparator<FileData> {
	@Override
	public int compare(FileData lhs, FileData rhs) {
		return Integer.compare(getRank(lhs), getRank(rhs));
	}

	private static int getRank(FileData fileData) {
		return fileData.getReplicaType() == ReplicaType.Out ? 0 : 1;
	}
}
