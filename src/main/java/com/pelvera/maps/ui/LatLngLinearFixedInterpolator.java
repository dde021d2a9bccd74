package com.pelvera.maps.ui;

import com.google.android.gms.maps.model.LatLng;

public class LatLngLinearFixedInterpolator
{
    public LatLngLinearFixedInterpolator()
    {
    }

    public LatLng interpolate(float fraction, LatLng a, LatLng b)
    {
        // function to handle linear interpolation near the antimeridian (longitude +/-180)
        //   does (a->b) using linear interpolation, going the other way around if the longitude difference between points is > 180.0 deg

        double deltaLng = b.longitude - a.longitude;
        double lngOut;

        // Goes the short way across ±180. For example, from 170 to -170: delta -340 becomes 20,
        // and fraction 0.5 gives 180.
        if (Math.abs(deltaLng) > 180.0)
        {
            double deltaLngBi = deltaLng - Math.signum(deltaLng) * 360.0;
            // The result can pass 180 (fraction 0.75 gives 185). The LatLng constructor wraps it
            // back into range.
            lngOut = deltaLngBi * fraction + a.longitude;
        }
        else
        {
            lngOut = deltaLng * fraction + a.longitude;
        }

        double deltaLat = b.latitude - a.latitude;
        // Latitude has no wraparound, so it is interpolated directly.
        double latOut = deltaLat * fraction + a.latitude;

        return new LatLng(latOut, lngOut);
    }
}
