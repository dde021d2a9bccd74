/*
 * Kinds of map-controller call that ReplayController records and replays.
 */
package com.pelvera.android.openstreetmap.other;

public enum ReplayType
{
	ZoomToSpanPoint,
	AnimateToPoint,
	AnimateToGeoPoint,
	SetCenterPoint
}
