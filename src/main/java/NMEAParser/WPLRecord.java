package NMEAParser;

import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

/**
 * Parses a $GPWPL sentence into a named fixed point, reusing GGARecord's coordinate parsing. Such
 * a point carries no time, altitude, speed or distance: those getters return constants, and the
 * setters discard their arguments.
 */
public class WPLRecord implements WayPointInterface {
	private static final String m_strPattern = "^\\$GPWPL,.*";
	private int m_iLattitudeE6 = Integer.MAX_VALUE;
	private int m_iLongitudeE6 = Integer.MAX_VALUE;
	private String m_strDescription = null;
	private GeoPoint m_GeoPoint = null;

	/**
	 * $GPWPL,4917.16,N,12310.64,W,003*42
	 * 
	 * @param strRawRecord
	 */
	protected WPLRecord(final String strRawRecord) {
		// Fields are [1]-[4] latitude and longitude with hemispheres and [5] the name, which the
		// checksum follows.
		String[] elements = strRawRecord.split(",");
		// The sample "4917.16,N" gives 49 + 17.16 / 60 = 49.286, or 49286000, and "12310.64,W"
		// gives -123177333.
		m_iLattitudeE6 = GGARecord.ParseLat(elements[1], elements[2]);
		m_iLongitudeE6 = GGARecord.ParseLong(elements[3], elements[4]);
		// Drops the checksum after '*', so "003*42" becomes "003".
		m_strDescription = elements[5].split("\\*")[0];
		m_GeoPoint = new GeoPoint(m_iLattitudeE6, m_iLongitudeE6);
	}

	protected static String GetPattern() {
		return m_strPattern;
	}

	@Override
	public int GetDecimalLattitudeE6() {
		return m_iLattitudeE6;
	}

	@Override
	public int GetDecimalLongitudeE6() {
		return m_iLongitudeE6;
	}

	@Override
	public String GetDescription() {
		return m_strDescription;
	}

	@Override
	public int GetAltitude() {
		return 0;
	}

	@Override
	public GeoPoint GetGeoPoint() {
		return m_GeoPoint;
	}

	@Override
	public float GetSpeed() {
		return 0;
	}

	@Override
	public void SetSpeed(float fSpeed) {
	}

	@Override
	public long GetRelTime() {
		// Long.MIN_VALUE here means no time, the same value WayPoint returns from GetAbsTime.
		return Long.MIN_VALUE;
	}

	@Override
	public long GetAbsTime() {
		return Long.MIN_VALUE;
	}

	@Override
	public void SetDistance(float fDistance) {
	}

	@Override
	public float GetDistance() {
		return 0;
	}
}
