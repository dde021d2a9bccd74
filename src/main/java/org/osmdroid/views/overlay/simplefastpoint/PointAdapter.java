/*
 * An indexed, iterable source of geographic points that also reports whether its points carry
 * styles or labels.
 */
package org.osmdroid.views.overlay.simplefastpoint;

import org.osmdroid.api.IGeoPoint;

interface PointAdapter extends Iterable<IGeoPoint> {

	public IGeoPoint get(int index);

	public int size();

	public boolean isStyled();

	public boolean isLabelled();
}
