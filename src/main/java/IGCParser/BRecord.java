/*
 * Decodes one IGC B record, a fixed-width text line, into position, GNSS altitude and time. The
 * constructor slices the line at fixed offsets through the private getters. It turns degrees,
 * minutes and thousandths of a minute into signed millionths of a degree, and builds the GeoPoint.
 * Time of day becomes milliseconds, moved past any midnight relative to the previous fix, and
 * relative time continues the previous fix's running total. Speed and distance are only stored
 * through setters.
 */
package IGCParser;

import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

import java.util.Date;

public class BRecord implements WayPointInterface
{
	/**
	 * The regex fixes each field's width, which the substring offsets rely on: six time digits,
	 * eight latitude characters, nine longitude characters, the letter A, then ten altitude
	 * characters of which the last five are read as GNSS altitude.
	 */
	private static final String m_strPattern = "^B[0-9]{6}[0-9,N,S]{8}[0-9,E,W]{9}A[0-9,\\-][0-9]{9}.*";
	private int m_iAltitude = Integer.MAX_VALUE;
	private float m_fSpeed = 0;
	private float m_fDistance = 0;

	private GeoPoint m_GeoPoint = null;

	private long m_lRelTime = Long.MIN_VALUE;
	private long m_lAbsTime = Long.MIN_VALUE;
	private Date m_AbsDate = null;
	
	protected BRecord(
			String strRawRecord,
			boolean bParseDate,
			Date dateWithoutTime,
			long lPrevAbsTime,
			long lPrevRelTime)
	{
		////////////////////////////////////////
		//GNSS Altitude
		String strGNSSAlitude = strRawRecord.substring(30, 35);
		// Offsets 30 to 34 hold GNSS altitude; in "B1101355206343N00006198WA0058700558" they are
		// "00558", giving 558.
		m_iAltitude = Integer.parseInt(strGNSSAlitude);

		////////////////////////////////////////
		//Lat
		int iLattitudeE6;
		// Latitude "5206343N" gives 52 + 6/60 + 343/60000 = 52.1057167 degrees, stored as
		// 52105716; S negates the value.
		if(GetIsSouthernLattitude(strRawRecord))
		{
			iLattitudeE6 =  (int)(-1000000 * 
					(
					GetLattitudeDegrees(strRawRecord) + 
					(GetLattitudeMinutes(strRawRecord)/60.0) + 
					(GetLattitudeSeconds(strRawRecord)/60000.0)
					)
					);
		}
		else
		{
			iLattitudeE6 =  (int)(1000000 * 
					(
					GetLattitudeDegrees(strRawRecord) + 
					(GetLattitudeMinutes(strRawRecord)/60.0) + 
					(GetLattitudeSeconds(strRawRecord)/60000.0)
					)
					);
		}
		
		////////////////////////////////////////
		//Long
		int iLongitudeE6;
		if(GetIsWesternLongitude(strRawRecord))
		{
			// Longitude "00006198W" gives 0 + 6/60 + 198/60000 degrees, stored negated in
			// millionths because of the W and truncated toward zero.
			iLongitudeE6 =  (int)(-1000000 * 
					(
					GetLongitudeDegrees(strRawRecord) + 
					(GetLongitudeMinutes(strRawRecord)/60.0) + 
					(GetLongitudeSeconds(strRawRecord)/60000.0)
					)
					);
		}
		else
		{
			iLongitudeE6 =  (int)(1000000 * 
					(
					GetLongitudeDegrees(strRawRecord) + 
					(GetLongitudeMinutes(strRawRecord)/60.0) + 
					(GetLongitudeSeconds(strRawRecord)/60000.0)
					)
					);
		}
		
		////////////////////////////////////////
		//Rel/Abs time
		int iHours = GetUTCTimeHours(strRawRecord);
		int iMinutes = GetUTCTimeMinutes(strRawRecord);
		int iSeconds = GetUTCTimeSeconds(strRawRecord);
		
	    // 11:01:35 gives (39600 + 60 + 35) * 1000 = 39695000 ms since midnight.
	    m_lAbsTime = ((iHours * 3600) + (iMinutes * 60) + iSeconds) * 1000;
	    
	    // A time earlier than the previous fix is taken as a midnight crossing and moved one day
	    // on. With previous 86399000 (23:59:59), 00:00:01 gives 1000 + 86400000 = 86401000. A
	    // later midnight adds a day more. A previous value of Long.MIN_VALUE never triggers it.
	    while(m_lAbsTime < lPrevAbsTime)
	    {
	    	m_lAbsTime = m_lAbsTime + (86400 * 1000);
	    }

		if(Long.MIN_VALUE != lPrevAbsTime)
		{
			// With previous absolute 39690000 and previous relative 10000, this fix gets 5000 +
			// 10000 = 15000.
			m_lRelTime = (m_lAbsTime  - lPrevAbsTime) + lPrevRelTime;

		}
		else
		{
			m_lRelTime = 0;
		}

        if(bParseDate)
		{

        	// m_AbsDate is the passed Date object itself, so setting the time of day changes the
        	// caller's object as well.
        	m_AbsDate = dateWithoutTime;
			m_AbsDate.setHours(iHours);
			m_AbsDate.setMinutes(iMinutes);
			m_AbsDate.setSeconds(iSeconds);
		}

		
		m_GeoPoint = new GeoPoint(iLattitudeE6, iLongitudeE6);
	}

	
	
	/**
	 * Returns the pattern a raw line must match for the fixed offsets used in this class to hold.
	 */
	protected static String GetPattern()
	{
		return m_strPattern;
	}
	
	public int GetAltitude()
	{
		return m_iAltitude;
	}
	
	/**
	 * Offsets 7 to 13 hold latitude as two degree digits, two minute digits and three thousandths
	 * of a minute; offset 14 holds N or S.
	 */
	private int GetLattitudeDegrees(String strRawRecord)
	{
		String strLattitudeDegrees = strRawRecord.substring(7, 9);
		return Integer.parseInt(strLattitudeDegrees);
	}
	
	private int GetLattitudeMinutes(String strRawRecord)
	{
		String strLattitudeMinutes = strRawRecord.substring(9, 11);
		return Integer.parseInt(strLattitudeMinutes);
	}
	
	private int GetLattitudeSeconds(String strRawRecord)
	{
		String strLattitudeSeconds = strRawRecord.substring(11, 14);
		return Integer.parseInt(strLattitudeSeconds);
	}
	
	/**
	 * Offsets 15 to 22 hold three degree digits, two minute digits and three thousandths of a
	 * minute; offset 23 holds E or W.
	 */
	private int GetLongitudeDegrees(String strRawRecord)
	{
		String strLongitudeDegrees = strRawRecord.substring(15, 18);
		return Integer.parseInt(strLongitudeDegrees);
	}
	
	private int GetLongitudeMinutes(String strRawRecord)
	{
		String strLongitudeMinutes = strRawRecord.substring(18, 20);
		return Integer.parseInt(strLongitudeMinutes);
	}
	
	private int GetLongitudeSeconds(String strRawRecord)
	{
		String strLongitudeSeconds = strRawRecord.substring(20, 23);
		return Integer.parseInt(strLongitudeSeconds);
	}
	
	private boolean GetIsSouthernLattitude(String strRawRecord)
	{
		return strRawRecord.substring(14, 15).equals("S");
	}
	
	private boolean GetIsWesternLongitude(String strRawRecord)
	{
		return strRawRecord.substring(23, 24).equals("W");
	}
	
	//IMPLEMENT INTERFACE//////////////////////////////
	public int GetDecimalLattitudeE6()
	{
		return m_GeoPoint.getLatitudeE6();
	}

	public int GetDecimalLongitudeE6()
	{
		return m_GeoPoint.getLongitudeE6();
	}
	
	
	/**
	 * Offsets 1 to 6 hold the UTC time as HHMMSS.
	 */
	private int GetUTCTimeHours(String strRawRecord)
	{
		String strUTCTimeHours = strRawRecord.substring(1, 3);
		return Integer.parseInt(strUTCTimeHours);
	}
	
	private int GetUTCTimeMinutes(String strRawRecord)
	{
		String strUTCTimeMinutes = strRawRecord.substring(3, 5);
		return Integer.parseInt(strUTCTimeMinutes);
	}
	
	private int GetUTCTimeSeconds(String strRawRecord)
	{
		String strUTCTimeSeconds = strRawRecord.substring(5, 7);
		return Integer.parseInt(strUTCTimeSeconds);
	}	

	
	public String GetDescription() 
	{
		// B records carry no text, so the description is always null.
		return null;
	}
	
	public GeoPoint GetGeoPoint()
	{
		return m_GeoPoint;
	}
	
	
	public void SetSpeed(float fSpeed)
	{
		m_fSpeed = fSpeed;
	}
	
	
	public float GetSpeed() 
	{
		return m_fSpeed;
	}
	

	public long GetRelTime()
	{
		return m_lRelTime;
	}
	
	
	public long GetAbsTime()
	{
		return m_lAbsTime;
	}

	public void SetDistance(float fDistance)
	{
		m_fDistance = fDistance;
	}	
	
	public float GetDistance() 
	{
		return m_fDistance;
	}
	
	public Date GetDate()
	{
		return m_AbsDate;
	}


	
}
