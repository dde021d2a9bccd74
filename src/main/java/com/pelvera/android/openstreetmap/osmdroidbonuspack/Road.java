package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * A route as returned by a routing server: its full-detail shape, its length in km and the box
 * around it. mStatus is STATUS_OK once the shape has been filled in.
 */
public class Road {
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;

    public int mStatus;
    public double mLength;
    public ArrayList<GeoPoint> mRouteHigh;
    public BoundingBox mBoundingBox;

    public Road() {
        mStatus = STATUS_INVALID;
        mLength = 0.0;
        mRouteHigh = new ArrayList<>();
        mBoundingBox = null;
    }
}
