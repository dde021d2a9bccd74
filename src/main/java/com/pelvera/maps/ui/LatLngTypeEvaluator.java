/*
 * Wraps LatLngLinearFixedInterpolator as an Android TypeEvaluator, so property animators can move
 * a LatLng from start to end by passing the animation fraction straight through.
 */
package com.pelvera.maps.ui;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public class LatLngTypeEvaluator implements TypeEvaluator<LatLng>
{
    private final LatLngLinearFixedInterpolator latLngInterpolator;

    public LatLngTypeEvaluator(LatLngLinearFixedInterpolator latLngInterpolator)
    {
        super();

        this.latLngInterpolator = latLngInterpolator;
    }

    @Override
    public LatLng evaluate (float fraction, LatLng startValue, LatLng endValue)
    {
        return this.latLngInterpolator.interpolate(fraction, startValue, endValue);
    }
};
