/*
 * Turns the comma-split fields of a $GPGGA sentence into a way point. Field 1 gives the UTC time,
 * fields 2 to 5 the coordinates, and fields 9 and 10 the altitude and its unit. Relative time
 * builds up from the previous record's absolute and relative times, so callers must build records
 * in order, passing Long.MIN_VALUE for the first. ParseLat and ParseLong are shared with
 * WPLRecord. Speed and distance are set after construction.
 */
package NMEAParser;

import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

import java.util.Date;

public class GGARecord implements WayPointInterface {
	private static final double m_dFEETPERMETER = 3.28083990d;
	/**
	 * Exposed through GetPattern so that sentences starting with "$GPGGA," can be picked out.
	 */
	private static final String m_strPattern = "^\\$GPGGA,.*";
	private int m_iAltitude = Integer.MAX_VALUE;
	private float m_fSpeed = 0;
	private float m_fDistance = 0;
	private GeoPoint m_GeoPoint = null;
	private long m_lRelTime = Long.MIN_VALUE;
	private long m_lAbsTime = Long.MIN_VALUE;
	private Date m_AbsDate = null;

	/***
	 * Builds a record from the comma separated fields of a $GPGGA sentence.
	 * 
	 * @param elements
	 */
	protected GGARecord(final String[] elements, boolean bParseDate,
			long lPrevAbsTime, long lPrevRelTime) {
		int iHours = Integer.parseInt(elements[1].substring(0, 2));
		int iMinutes = Integer.parseInt(elements[1].substring(2, 4));
		int iSeconds = Integer.parseInt(elements[1].substring(4, 6));
		// "123519" gives 12*3600 + 35*60 + 19 = 45319 s, or 45319000 ms; the largest value,
		// 86399000, still fits in an int.
		m_lAbsTime = ((iHours * 3600) + (iMinutes * 60) + iSeconds) * 1000;

		// A time earlier than the previous fix is read as crossing midnight, so 86400000 ms is
		// added, once for each midnight, to keep times rising.
		while (m_lAbsTime < lPrevAbsTime) {
			// add 24 hours
			m_lAbsTime += ((24 * 3600) * 1000);
		}

		// With a previous absolute time of 45319000, a previous relative time of 10000 and this
		// time 45329000, the relative time is 20000; a first record starts at 0.
		if (Long.MIN_VALUE != lPrevAbsTime) {
			m_lRelTime = m_lAbsTime - lPrevAbsTime + lPrevRelTime;
		} else {
			m_lRelTime = 0;
		}

		// Keeps today's date from new Date() and replaces only the time of day, using the
		// deprecated setters, which work in the local time zone.
		if (bParseDate) {
			m_AbsDate = new Date();
			m_AbsDate.setHours(iHours);
			m_AbsDate.setMinutes(iMinutes);
			m_AbsDate.setSeconds(iSeconds);
		}

		String strGNSSAlitude = elements[9];
		// Any unit other than "M" is treated as feet, so 1000 becomes 1000 / 3.2808399 = 304.8,
		// truncated to 304.
		if (elements[10].toUpperCase().contentEquals("M")) {
			m_iAltitude = (int) Double.parseDouble(strGNSSAlitude);
		} else {
			m_iAltitude = (int) (Double.parseDouble(strGNSSAlitude) / m_dFEETPERMETER);
		}

		int iLattitudeE6 = ParseLat(elements[2], elements[3]);
		int iLongitudeE6 = ParseLong(elements[4], elements[5]);
		m_GeoPoint = new GeoPoint(iLattitudeE6, iLongitudeE6);
	}

	protected static String GetPattern() {
		return m_strPattern;
	}

	@Override
	public int GetAltitude() {
		return m_iAltitude;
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
	public String GetDescription() {
		return null;
	}

	@Override
	public GeoPoint GetGeoPoint() {
		return m_GeoPoint;
	}

	@Override
	public void SetSpeed(float fSpeed) {
		m_fSpeed = fSpeed;
	}

	@Override
	public float GetSpeed() {
		return m_fSpeed;
	}

	public Date GetDate() {
		return m_AbsDate;
	}

	/**
	 * Reads the ddmm.mmmm form. For "4807.038", the point sits at index 4, so the degrees are "48"
	 * and the minutes "07.038". Then 7.038 / 60 = 0.1173, giving 48117300.
	 */
	static int ParseLat(String lat, String latSign) {
		int iLat = 0;
		String strLatDegrees = null;
		String strLatMinutes = null;
		int indexOfMinutes = lat.indexOf(".") - 2;
		strLatDegrees = lat.substring(0, indexOfMinutes);
		strLatMinutes = lat.substring(indexOfMinutes);
		int latDegrees = Integer.parseInt(strLatDegrees);
		double latMinutes = Double.parseDouble(strLatMinutes);
		// The factors of 100 cancel, so this is simply minutes / 60.
		double latMinutesToDecimal = ((latMinutes * 100d) / 60d) / 100d;

		if (latSign.equals("N")) {
			iLat = (int) ((latDegrees + latMinutesToDecimal) * 1000000);
		} else if (latSign.equals("S")) {
			iLat = (int) ((-1) * (latDegrees + latMinutesToDecimal) * 1000000);
		} else {
			// Any hemisphere other than N or S throws.
			throw new RuntimeException("Lattitude oops: " + iLat + " " + latSign);
		}
		return iLat;
	}

	static int ParseLong(String lng, String lngSign) {
		int iLong = 0;
		String strLngDegrees = null;
		String strLngMinutes = null;
		// For "01131.000" E the degrees are "011" = 11 and 31 / 60 = 0.516667, so the cast
		// truncates 11516666.67 to 11516666.
		int indexOfMinutes = lng.indexOf(".") - 2;
		strLngDegrees = lng.substring(0, indexOfMinutes);
		strLngMinutes = lng.substring(indexOfMinutes);
		int lngDegrees = Integer.parseInt(strLngDegrees);
		double lngMinutes = Double.parseDouble(strLngMinutes);
		double lngMinutesToDecimal = ((lngMinutes * 100d) / 60d) / 100d;

		if (lngSign.equals("E")) {
			iLong = (int) ((lngDegrees + lngMinutesToDecimal) * 1000000);
		} else if (lngSign.equals("W")) {
			iLong = (int) ((-1) * (lngDegrees + lngMinutesToDecimal) * 1000000);
		} else {
			throw new RuntimeException("Longitude oops: " + iLong + " " + lngSign);
		}
		return iLong;
	}

	@Override
	public long GetRelTime() {
		return m_lRelTime;
	}

	@Override
	public long GetAbsTime() {
		return m_lAbsTime;
	}

	@Override
	public void SetDistance(float fDistance) {
		m_fDistance = fDistance;
	}

	@Override
	public float GetDistance() {
		return m_fDistance;
	}
}
