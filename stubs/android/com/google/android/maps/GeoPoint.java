/*
 * Stand-in for the Google Maps add-on's GeoPoint (the add-on is served by no registry here).
 * A position in microdegrees that compares by value.
 */
package com.google.android.maps;

public class GeoPoint {
	private final int m_iLatitudeE6;
	private final int m_iLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		m_iLatitudeE6 = latitudeE6;
		m_iLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return m_iLatitudeE6;
	}

	public int getLongitudeE6() {
		return m_iLongitudeE6;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GeoPoint)) {
			return false;
		}
		GeoPoint point = (GeoPoint) other;
		return point.m_iLatitudeE6 == m_iLatitudeE6 && point.m_iLongitudeE6 == m_iLongitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * m_iLatitudeE6 + m_iLongitudeE6;
	}
}
