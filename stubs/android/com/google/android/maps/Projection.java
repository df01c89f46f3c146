/*
 * Stand-in for the Google Maps add-on's Projection (the add-on is served by no registry here).
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
