/*
 * Builds one GPX track point from SAX events. The constructor reads the lat and lon attributes
 * into a GeoPoint. Then startElement, characters and endElement, called in that order for each
 * child element, fill in altitude, time and name. Boolean flags shared across the three callbacks
 * mark which child is open, and m_strTempVal collects its text. Absolute time comes from
 * ParserHelper, and relative time adds this point's gap to the previous point's relative time
 * passed to the constructor.
 */
package GPXParser;

import Parser.ParserHelper;
import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class WayPoint 
	extends MyDefaultHandler 
	implements WayPointInterface
{
	private GeoPoint m_GeoPoint;
	/**
	 * Stays Integer.MAX_VALUE when the point has no ELE child.
	 */
	private int m_iAltitude = Integer.MAX_VALUE;
	private String m_strName;
	private boolean  m_bHereComesElevation;
	private boolean  m_bHereComesName;
	private boolean m_bHereComesTime;
	private float m_fSpeed;
	private float m_fDistance;
	/**
	 * Both times stay Long.MIN_VALUE until a TIME child has been parsed.
	 */
	private long m_lAbsTime = Long.MIN_VALUE;
	private long m_lRelTime = Long.MIN_VALUE;
	private Date m_AbsDate;
    boolean m_bParseDate;
	private long m_lPrevAbsTime;
	private long m_lPrevRelTime;


	
	public WayPoint(
			String strElementId, 
			Attributes attributes,
			boolean bIncludeDescription,
			boolean bParseDate,
			long lPrevAbsTime,
			long lPrevRelTime)
	{
		super(strElementId);
		m_bIncludeDescription = bIncludeDescription;
		m_lPrevAbsTime = lPrevAbsTime;
		m_lPrevRelTime = lPrevRelTime;
		m_bParseDate = bParseDate;
		// A missing lat or lon attribute leaves Integer.MAX_VALUE for that coordinate in the
		// GeoPoint.
		int iLongitudeE6 = Integer.MAX_VALUE;
		int iLattitudeE6 = Integer.MAX_VALUE;

		String strLattitude = attributes.getValue("lat");
		String strLongitude = attributes.getValue("lon");
		
		if(strLattitude != null)
			iLattitudeE6 = (int) (Double.parseDouble(strLattitude) * 1E6);
		if(strLongitude != null)
			iLongitudeE6 = (int) (Double.parseDouble(strLongitude) * 1E6);
		
		m_GeoPoint = new GeoPoint(iLattitudeE6, iLongitudeE6);
	}

	
	boolean m_bIncludeDescription;
	private String m_strTempVal;
	
	@Override
	public void startElement(
			String uri, 
			String localName, 
			String qName, 
			Attributes attributes)
			throws SAXException 
	{
		if (qName.equalsIgnoreCase("ELE")) 
		{
			m_bHereComesElevation = true;
		}
		else if (qName.equalsIgnoreCase("TIME")) 
		{
			m_bHereComesTime = true;
		}
		else if (m_bIncludeDescription && qName.equalsIgnoreCase("NAME")) 
		{
			m_bHereComesName = true;
		}

	}


	@Override
	public void characters(
			char[] ch, 
			int start, 
			int length) 
			throws SAXException 
	{ 
		if(m_bHereComesElevation || 
				m_bHereComesTime || 
				m_bHereComesName)
		{
			// SAX may deliver one element's text in several chunks, so later chunks are appended
			// to the first.
			if(m_strTempVal == null)
			{
				m_strTempVal = new String(ch, start, length);
			}
			else
			{
				m_strTempVal = m_strTempVal + new String(ch, start, length);
			}
		}
	}
	
	@Override
	public void endElement(
			String uri, 
			String localName, 
			String qName) 
			throws SAXException 
	{
		// Acts on whichever flag is set without checking qName, then clears the flag and the
		// buffer so the next element starts empty.
		if (m_bHereComesElevation) 
		{
			// Fractional elevation is truncated, so "312.8" gives 312.
			m_iAltitude = (int) Double.parseDouble(m_strTempVal);
			m_bHereComesElevation = false;
			m_strTempVal = null;
		}
		else if (m_bHereComesTime)
		{
			m_lAbsTime = ParserHelper.ParseDateToLong(m_strTempVal, m_lPrevAbsTime);
			if(Long.MIN_VALUE != m_lPrevAbsTime)
			{
				// With previous absolute 60000, previous relative 5000 and absolute 75000,
				// relative time is 15000 + 5000 = 20000.
				m_lRelTime = (m_lAbsTime  - m_lPrevAbsTime) + m_lPrevRelTime;
			}
			else
			{
				// The first point, with no previous time, starts relative time at zero.
				m_lRelTime = 0;
			}
			if(m_bParseDate)
			{
				m_AbsDate = ParserHelper.ParserDate(m_strTempVal);
			}
			m_bHereComesTime = false;
			m_strTempVal = null;
		}
		else if(m_bHereComesName)
		{
			m_strName = m_strTempVal;
			m_bHereComesName = false;
			m_strTempVal = null;
		}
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

	public int GetAltitude()
	{
		return m_iAltitude;
	}
	
	
	public String GetDescription() 
	{
		return m_strName;
	}
	
	public GeoPoint GetGeoPoint() 
	{
		return m_GeoPoint;
	}
	
	public float GetSpeed() 
	{
		return m_fSpeed;
	}
	
	/**
	 * Speed and distance are not parsed here; they only hold what the setters store.
	 */
	public void SetSpeed(float fSpeed)
	{
		m_fSpeed = fSpeed;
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
