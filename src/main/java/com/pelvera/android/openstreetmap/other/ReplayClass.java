/*
 * Holds one recorded map-controller call: its kind plus the arguments that call needs, in final
 * fields set once by the constructor.
 */
package com.pelvera.android.openstreetmap.other;

import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;

public class ReplayClass
{
	private final ReplayType mReplayType;
	private final Point mPoint;
	private final IGeoPoint mGeoPoint;
	/**
	 * Optional arguments use boxed types so null can mean not given, and they are passed to
	 * MapController.animateTo as they are.
	 */
	private final Long mSpeed;
	private final Double mZoom;
	private final Boolean mClockwise;
	private final Float mOrientation;

	public ReplayClass(final ReplayType replayType, final Point point,
		final IGeoPoint geoPoint)
	{
		// The short form leaves zoom, speed, orientation and clockwise null, as the point, centre
		// and span calls use none of them.
		this(replayType, point, geoPoint, null, null, null, null);
	}

	public ReplayClass(final ReplayType replayType, final Point point,
		final IGeoPoint geoPoint, final Double zoom, final Long speed, final Float orientation, final Boolean clockwise)
	{
		this.mReplayType = replayType;
		this.mPoint = point;
		this.mGeoPoint = geoPoint;
		this.mSpeed = speed;
		this.mZoom = zoom;
		this.mOrientation = orientation;
		this.mClockwise = clockwise;
	}

	public ReplayType getReplayType()
	{
		return mReplayType;
	}

	public Point getPoint()
	{
		return mPoint;
	}

	public IGeoPoint getGeoPoint()
	{
		return mGeoPoint;
	}

	public Double getZoom()
	{
		return mZoom;
	}

	public Long getSpeed()
	{
		return mSpeed;
	}

	public Float getOrientation()
	{
		return mOrientation;
	}

	public Boolean getClockwise()
	{
		return mClockwise;
	}
}
