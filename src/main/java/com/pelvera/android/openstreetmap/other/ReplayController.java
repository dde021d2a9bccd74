/*
 * Records map-controller calls in a queue and later performs them, in recorded order, on the
 * MapController given at construction. The recording methods only add ReplayClass entries, so
 * nothing touches the map until replayCalls runs. replayCalls then empties the queue, so each
 * recorded call is performed once.
 */
package com.pelvera.android.openstreetmap.other;

import android.graphics.Point;

import java.util.LinkedList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapController;

public class ReplayController
{
	private final LinkedList<ReplayClass> lstReplay = new LinkedList<>();
	private final MapController mapController;

	public ReplayController(final MapController mapController)
	{
		this.mapController = mapController;
	}

	public void animateTo(final IGeoPoint geoPoint, Double zoom, Long speed, Float orientation, Boolean clockwise)
	{
		lstReplay.add(new ReplayClass(ReplayType.AnimateToGeoPoint, null, geoPoint,
			zoom, speed, orientation, clockwise));
	}

	public void animateTo(final int nLeft, final int nRight)
	{
		// The two ints are stored as the point's x and y and replayed as animateTo(x, y).
		lstReplay.add(new ReplayClass(ReplayType.AnimateToPoint,
			new Point(nLeft, nRight), null));
	}

	public void setCenter(final IGeoPoint geoPoint)
	{
		lstReplay.add(new ReplayClass(ReplayType.SetCenterPoint, null, geoPoint));
	}

	public void zoomToSpan(final int nLeft, final int nRight)
	{
		lstReplay.add(new ReplayClass(ReplayType.ZoomToSpanPoint,
			new Point(nLeft, nRight), null));
	}

	public void zoomToSpan(final double fLatitudeDelta, final double fLongitudeDelta)
	{
		// Degree spans are scaled to millionths and truncated toward zero, so 0.5 becomes 500000
		// and 1.2345678 becomes 1234567.
		final int latitudeDelta = (int) (fLatitudeDelta*1e6);
		final int longitudeDelta = (int) (fLongitudeDelta*1e6);

		lstReplay.add(new ReplayClass(ReplayType.ZoomToSpanPoint,
			new Point(latitudeDelta, longitudeDelta), null));
	}

	public void replayCalls()
	{
		for(ReplayClass replayData: lstReplay)
		{
			ReplayType replayType = replayData.getReplayType();

			IGeoPoint geoPoint = replayData.getGeoPoint();
			Point point = replayData.getPoint();

			// Entries missing the point or geo point their type needs are skipped rather than
			// failing the replay.
			switch (replayType)
			{
				case AnimateToGeoPoint:
					if(geoPoint != null) mapController.animateTo(geoPoint, replayData.getZoom(),
						replayData.getSpeed(), replayData.getOrientation(), replayData.getClockwise());
					break;
				case AnimateToPoint:
					if(point != null) mapController.animateTo(point.x, point.y);
					break;
				case SetCenterPoint:
					if(geoPoint != null) mapController.setCenter(geoPoint);
					break;
				case ZoomToSpanPoint:
					if(point != null) mapController.zoomToSpan(point.x, point.y);
					break;
			}
		}
		// Clearing after the loop means a second replayCalls does nothing until new calls are
		// recorded.
		lstReplay.clear();
	}
}
