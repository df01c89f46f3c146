/*
 * Holds one track point built from a relative time, a GeoPoint and an altitude. Speed and distance
 * start at zero and are filled in afterwards through their setters. No absolute time, description
 * or date is kept, so those getters return Long.MIN_VALUE or null.
 */
package KMLParser;

import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

import java.util.Date;

public class WayPoint implements WayPointInterface {
	private int m_iAltitude = Integer.MAX_VALUE;
	private GeoPoint m_GeoPoint = null;
	private float m_fSpeed = 0;
	private float m_fDistance = 0;
	/**
	 * These initial values are always replaced by the constructor.
	 */
	private long m_lRelTime = Long.MIN_VALUE;

	public WayPoint(long lRelTime, GeoPoint geoPoint, int iAltitude) {
		super();
		m_GeoPoint = geoPoint;
		m_lRelTime = lRelTime;
		m_iAltitude = iAltitude;
	}

	@Override
	public int GetDecimalLattitudeE6() {
		return m_GeoPoint.getLatitudeE6();
	}

	@Override
	public int GetDecimalLongitudeE6() {
		return m_GeoPoint.getLongitudeE6();
	}

	@Override
	public int GetAltitude() {
		return m_iAltitude;
	}

	@Override
	public String GetDescription() {
		return null;
	}

	@Override
	public GeoPoint GetGeoPoint() {
		return m_GeoPoint;
	}

	@Override
	public float GetSpeed() {
		return m_fSpeed;
	}

	@Override
	public void SetSpeed(float fSpeed) {
		m_fSpeed = fSpeed;
	}

	@Override
	public long GetRelTime() {
		return m_lRelTime;
	}

	/**
	 * Long.MIN_VALUE is the same value GGARecord reads as having no previous absolute time.
	 */
	@Override
	public long GetAbsTime() {
		return Long.MIN_VALUE;
	}

	@Override
	public void SetDistance(float fDistance) {
		m_fDistance = fDistance;
	}

	@Override
	public float GetDistance() {
		return m_fDistance;
	}

	public Date GetDate() {
		return null;
	}
}
