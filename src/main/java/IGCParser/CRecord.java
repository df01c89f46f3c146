/*
 * Decodes one IGC C record, a fixed-width line giving a position and a label, into
 * millionths-of-a-degree coordinates, a GeoPoint and a description. The constructor reads each
 * field at a fixed offset through the private getters. The WayPointInterface members with no data
 * in such a line return constants: zero altitude, speed and distance, and Long.MIN_VALUE times.
 * The setters discard their input.
 */
package IGCParser;

import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

public class CRecord implements WayPointInterface
{
	/**
	 * Seven latitude digits then N or S at offset 8, eight longitude digits then E or W at offset
	 * 17; the substring offsets rely on this layout.
	 */
	private static final String m_strPattern = "^C[0-9]{7}[N,S][0-9]{8}[E,W].*";
	private int m_iLattitudeE6 = Integer.MAX_VALUE;
	private int m_iLongitudeE6 = Integer.MAX_VALUE;
	private String m_strDescription = null;
	private GeoPoint m_GeoPoint = null;
	
	protected CRecord(String strRawRecord)
	{
		
		if(GetIsWesternLongitude(strRawRecord))
		{
			// Longitude "00006198" with W gives 0 + 6/60 + 198/60000 degrees, stored negated in
			// millionths and truncated toward zero.
			m_iLongitudeE6 =  (int)(-1000000 * (
					GetLongitudeDegrees(strRawRecord) + 
					(GetLongitudeMinutes(strRawRecord)/60.0) + 
					(GetLongitudeSeconds(strRawRecord)/60000.0)
					)
					);
		}
		else
		{
			m_iLongitudeE6 =  (int)(	1000000 * (
					GetLongitudeDegrees(strRawRecord) + 
					(GetLongitudeMinutes(strRawRecord)/60.0) + 
					(GetLongitudeSeconds(strRawRecord)/60000.0)
					)
				);
		}
		
		// Latitude "5206343" gives 52 + 6/60 + 343/60000 = 52.1057167, stored as 52105716, negated
		// for S.
		if(GetIsSouthernLattitude(strRawRecord))
		{
			m_iLattitudeE6 =  (int)(-1000000 * (
					GetLattitudeDegrees(strRawRecord) + 
					(GetLattitudeMinutes(strRawRecord)/60.0) + 
					(GetLattitudeSeconds(strRawRecord)/60000.0)
					)
					);
		}
		else
		{
			m_iLattitudeE6 =  (int)(	1000000 * (
					GetLattitudeDegrees(strRawRecord) + 
					(GetLattitudeMinutes(strRawRecord)/60.0) + 
					(GetLattitudeSeconds(strRawRecord)/60000.0)
					)
				);
		}

			
		m_GeoPoint = new GeoPoint(m_iLattitudeE6, m_iLongitudeE6);
		// The description is everything after the E or W letter, and is empty when the line ends
		// there.
		m_strDescription = strRawRecord.substring(18, strRawRecord.length());
		
	}
	
	
	protected static String GetPattern()
	{
		return m_strPattern;
	}
	
	/**
	 * Latitude fields are two degree digits at offset 1, two minute digits at 3 and three
	 * thousandths of a minute at 5.
	 */
	private int GetLattitudeDegrees(String strRawRecord)
	{
		String strLattitudeDegrees = strRawRecord.substring(1, 3);
		return Integer.parseInt(strLattitudeDegrees);
	}
	
	private int GetLattitudeMinutes(String strRawRecord)
	{
		String strLattitudeMinutes = strRawRecord.substring(3, 5);
		return Integer.parseInt(strLattitudeMinutes);
	}
	
	private int GetLattitudeSeconds(String strRawRecord)
	{
		String strLattitudeSeconds = strRawRecord.substring(5, 8);
		return Integer.parseInt(strLattitudeSeconds);
	}
	
	/**
	 * Longitude has three degree digits at offset 9 and two minute digits at 12.
	 */
	private int GetLongitudeDegrees(String strRawRecord)
	{
		String strLongitudeDegrees = strRawRecord.substring(9, 12);
		return Integer.parseInt(strLongitudeDegrees);
	}
	
	private int GetLongitudeMinutes(String strRawRecord)
	{
		String strLongitudeMinutes = strRawRecord.substring(12, 14);
		return Integer.parseInt(strLongitudeMinutes);
	}
	
	private int GetLongitudeSeconds(String strRawRecord)
	{
		// thousandths of a minute, three digits like the latitude
		String strLongitudeSeconds = strRawRecord.substring(14, 17);
		return Integer.parseInt(strLongitudeSeconds);
	}
	
	private boolean GetIsSouthernLattitude(String strRawRecord)
	{
		return strRawRecord.substring(8, 9).equals("S");
	}
	
	private boolean GetIsWesternLongitude(String strRawRecord)
	{
		return strRawRecord.substring(17, 18).equals("W");
	}
	
	//IMPLEMENT INTERFACE//////////////////////////////
	public int GetDecimalLattitudeE6()
	{
		return m_iLattitudeE6;
	}

	public int GetDecimalLongitudeE6()
	{
		return m_iLongitudeE6;
	}

	public String GetDescription() 
	{
		return m_strDescription;
	}
	
	public int GetAltitude()
	{
		return 0;
	}
	
	public GeoPoint GetGeoPoint()
	{
		return m_GeoPoint;
	}
	
	
	public float GetSpeed()
	{
		return 0;
	}
	
	
	public void SetSpeed(float fSpeed)
	{
		//nop
	}
	

	public long GetRelTime()
	{
		// A C record has no time, so both times return Long.MIN_VALUE, the same marker WayPoint
		// holds before a TIME element is read.
		return Long.MIN_VALUE;
	}
	
	
	public long GetAbsTime()
	{
		return Long.MIN_VALUE;
	}
	
	
	public void SetDistance(float fDistance)
	{
	
	}

	public float GetDistance() 
	{
		return 0;
	}

	

}
