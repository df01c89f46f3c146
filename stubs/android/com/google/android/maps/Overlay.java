/*
 * Stand-in for the Google Maps add-on's Overlay (the add-on is served by no registry here).
 * MapView calls draw for every overlay, first with shadow true, then with shadow false.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
