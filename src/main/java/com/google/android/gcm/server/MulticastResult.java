package com.google.android.gcm.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of sending a message to several devices. The results are in the order of the
 * registration ids given to the sender.
 */
public final class MulticastResult
{
	private final int success;
	private final int failure;
	private final int canonicalIds;
	private final long multicastId;
	private final List<Result> results;

	MulticastResult(int success, int failure, int canonicalIds, long multicastId, List<Result> results)
	{
		this.success = success;
		this.failure = failure;
		this.canonicalIds = canonicalIds;
		this.multicastId = multicastId;
		this.results = Collections.unmodifiableList(new ArrayList<Result>(results));
	}

	public long getMulticastId()
	{
		return multicastId;
	}

	public int getSuccess()
	{
		return success;
	}

	public int getTotal()
	{
		return success + failure;
	}

	public int getFailure()
	{
		return failure;
	}

	public int getCanonicalIds()
	{
		return canonicalIds;
	}

	public List<Result> getResults()
	{
		return results;
	}

	@Override
	public String toString()
	{
		return "MulticastResult(multicast_id=" + multicastId + ",total=" + getTotal() + ",success=" + success
				+ ",failure=" + failure + ",canonical_ids=" + canonicalIds + ",results: " + results + ")";
	}
}
