/*
 * Stand-in for the Google Maps add-on's MapController (the add-on is served by no registry here).
 * It sets the centre and the zoom that its MapView then shows.
 */
package com.google.android.maps;

public class MapController {
	private final MapView m_mapView;

	MapController(MapView mapView) {
		m_mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		m_mapView.SetCenter(point);
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		m_mapView.ZoomToSpan(latSpanE6, lonSpanE6);
	}
}
