/*
 * Callback that receives a clicked point's adapter and its Integer tag.
 */
package org.osmdroid.views.overlay.simplefastpoint;

public interface OnClickListener {
    void onClick(PointAdapter points, Integer tag);
}
