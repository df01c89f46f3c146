/*
 * Builds a track's waypoints and summary figures (a bounding box in microdegrees, altitude range,
 * distance, speed and duration) either from a ready list of waypoints or from KML text collected
 * by SAX callbacks. While parsing, startElement, characters and endElement gather the text of each
 * "when" and "gx:coord" element into two parallel string lists. Complete must be called after
 * parsing to turn those lists into waypoints, pairing the nth time with the nth coordinate. The
 * list constructor computes its figures at once. Climb, descent and the start and end altitudes
 * are filled only by that constructor.
 */
package KMLParser;

import Parser.ParserHelper;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Track extends MyDefaultHandler implements TrackInterface
{
	/**
	 * The list constructor replaces this list with the caller's own list, so no copy is made.
	 */
	private List<WayPointInterface>	m_WayPoints				= new ArrayList<WayPointInterface>( 5000 );
	private int						m_iDuration				= 0;
	/**
	 * Minimums start at Integer.MAX_VALUE and maximums at Integer.MIN_VALUE, so a track with no
	 * qualifying point reports these sentinels.
	 */
	private int						m_iMinAltitude			= Integer.MAX_VALUE;
	private int						m_iMaxAltitude			= Integer.MIN_VALUE;
	// bounding box
	private int						m_iMinLattitudeE6		= Integer.MAX_VALUE;
	private int						m_iMaxLattitudeE6		= Integer.MIN_VALUE;
	private int						m_iMinLongitudeE6		= Integer.MAX_VALUE;
	private int						m_iMaxLongitudeE6		= Integer.MIN_VALUE;

	/**
	 * Set by startElement and cleared by endElement; endElement checks the "when" flag before the
	 * "where" flag.
	 */
	private boolean					m_bHereComesWhere		= false;
	private boolean					m_bHereComesWhen		= false;
	/**
	 * Parallel lists: Complete pairs their entries by index and does nothing unless both sizes
	 * match.
	 */
	private List<String>			m_Wheres				= new ArrayList<String>( 500 );
	private List<String>			m_Whens					= new ArrayList<String>( 500 );
	private double					m_dMaxSpeed				= 0;
	private float					m_fDistance				= 0;
	private Date					m_FirstDate				= null;

	long							m_lPrevAbsTime			= Long.MIN_VALUE;
	long							m_lPrevRelTime			= 0;
	private WayPointInterface		m_PrevWaypoint			= null;

	/**
	 * Reset to "" at the start tag so that characters can append pieces, since SAX may split one
	 * text node across several calls.
	 */
	private String					m_strTempVal			= null;
	
	/**
	 * Integer.MAX_VALUE here means no waypoint was accepted.
	 */
	private int m_iStartAltitude = Integer.MAX_VALUE;
	private int m_iEndAltitude = Integer.MAX_VALUE;
	private float m_fClimb = 0.f;
	private float m_fDescent = 0.f;
		
	/**
	 * While non-null, every SAX event is forwarded to this nested handler instead of being handled
	 * here.
	 */
	private MyDefaultHandler		m_context				= null;

	public Track( String strElementId, Attributes attributes )
	{
		super( strElementId );
	} // Track

	public Track( List<WayPointInterface> waypoints )
	{
		super("");
		m_WayPoints = waypoints;
		// update bounding box
		for (Iterator<WayPointInterface> iterator = m_WayPoints.iterator(); iterator.hasNext();) {
			WayPointInterface waypoint = iterator.next();
			int iLatttideE6 = waypoint.GetDecimalLattitudeE6();
			int iLongitudeE6 = waypoint.GetDecimalLongitudeE6();

			// check if valid coordinates
			if( iLatttideE6 == 0 || iLongitudeE6 == 0 )
				continue;
			
			// NS
			if( iLatttideE6 > m_iMaxLattitudeE6 )
				m_iMaxLattitudeE6 = iLatttideE6;
			if( iLatttideE6 < m_iMinLattitudeE6 )
				m_iMinLattitudeE6 = iLatttideE6;
			
			// EW
			if( iLongitudeE6 > m_iMaxLongitudeE6 )
				m_iMaxLongitudeE6 = iLongitudeE6;
			if( iLongitudeE6 < m_iMinLongitudeE6 )
				m_iMinLongitudeE6 = iLongitudeE6;
			if( iLongitudeE6 < m_iMinLongitudeE6 )
				m_iMinLongitudeE6 = iLongitudeE6;
			
			// min/max altitude
			int iAltitude = waypoint.GetAltitude();
			if( iAltitude > m_iMaxAltitude )
				m_iMaxAltitude = iAltitude;
			if( iAltitude < m_iMinAltitude )
				m_iMinAltitude = iAltitude;

			// determine distance and velocity, if possible
			if( m_PrevWaypoint != null )
			{
				// The returned value is added to the running distance.
				m_fDistance += ParserHelper.DetermineDistanceAndSpeed( m_PrevWaypoint, waypoint );
				// add climb or descend
				if( m_PrevWaypoint.GetAltitude() > waypoint.GetAltitude() )
					m_fDescent += m_PrevWaypoint.GetAltitude() - waypoint.GetAltitude();
				else
					m_fClimb += waypoint.GetAltitude() - m_PrevWaypoint.GetAltitude();
			} // if
			else
				m_iStartAltitude = waypoint.GetAltitude();
			m_iEndAltitude = waypoint.GetAltitude();
			m_PrevWaypoint = waypoint;
		} // for
	}

	/**
	 * Callback method
	 */
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
	{
		if( m_context != null )
		{
			m_context.startElement( uri, localName, qName, attributes );
		} // if
		else
		{
			// Names are compared case-insensitively, so "When" also matches, but the coordinate
			// tag must carry the gx prefix.
			if( qName.equalsIgnoreCase( "WHEN" ) )
			{
				m_strTempVal = "";
				m_bHereComesWhen = true;
			} // if
			else if( qName.equalsIgnoreCase( "GX:COORD" ) )
			{
				m_strTempVal = "";
				m_bHereComesWhere = true;
			} // else if
		} // else
	} // startElement

	/**
	 * Callback method
	 */
	public void endElement( String uri, String localName, String qName ) throws SAXException
	{
		if( m_context != null )
		{
			// The nested handler ends when a local name equals its id, and that closing event is
			// not forwarded to it.
			if( m_context.GetElementId().contentEquals( localName ) )
			{
				m_context = null;
			} // if
			else
				m_context.endElement( uri, localName, qName );
		} // if
		else if( m_bHereComesWhen )
		{
			// An element with no text adds "", which keeps the two lists aligned by index.
			m_Whens.add( m_strTempVal );
			m_bHereComesWhen = false;
			m_strTempVal = null;
		} // else if
		else if( m_bHereComesWhere )
		{
			m_Wheres.add( m_strTempVal );
			m_bHereComesWhere = false;
			m_strTempVal = null;
		} // else if
	} // endElement

	/**
	 * Callback method
	 */
	public void characters( char ch[], int start, int length ) throws SAXException
	{
		if( m_context != null )
			m_context.characters( ch, start, length );
		else if( m_bHereComesWhere )
		{
			m_strTempVal += new String( ch, start, length );
		} // else if
		else if( m_bHereComesWhen )
		{
			m_strTempVal += new String( ch, start, length );
		} // else if
	} // characters

	@Override
	public List<WayPointInterface> GetWayPoints()
	{
		return m_WayPoints;
	} // GetWayPoints

	@Override
	public int GetMinAltitude() {
		return m_iMinAltitude;
	}

	@Override
	public int GetMaxAltitude() {
		return m_iMaxAltitude;
	}

	@Override
	public int GetMinLattitudeE6()
	{
		return m_iMinLattitudeE6;
	}

	@Override
	public int GetMaxLattitudeE6()
	{
		return m_iMaxLattitudeE6;
	}

	@Override
	public int GetMinLongitudeE6()
	{
		return m_iMinLongitudeE6;
	}

	@Override
	public int GetMaxLongitudeE6()
	{
		return m_iMaxLongitudeE6;
	}

	@Override
	public int GetDuration() {
		return m_iDuration;
	}

	@Override
	public double GetMaxSpeed() {
		return m_dMaxSpeed;
	}
	
	@Override
	public String GetName() {
		return "";
	}

	@Override
	public String GetDescription() {
		return "";
	}

	@Override
	public float GetDistance() {
		return m_fDistance;
	}

	public void Complete()
	{
		// On a size mismatch, no waypoint is added and the figures keep their prior values.
		if( m_Wheres.size() == m_Whens.size() )
		{
			WayPoint prevWaypoint = null;
			long lPrevAbsTime = Long.MIN_VALUE;
			long lPrevRelTime = 0;
			for (Iterator<String> whereIterator = m_Wheres.iterator(), whenIterator = m_Whens.iterator(); whereIterator.hasNext();)
			{
				// extract TimeStamp
				String strWhen = whenIterator.next();

				// Only the first timestamp is kept as the start date.
				if( m_FirstDate == null )
					m_FirstDate = ParserHelper.ParserDate( strWhen );

				long lAbsTime = ParserHelper.ParseDateToLong(strWhen, lPrevAbsTime);
				
				String strWhere = whereIterator.next();
				// Splits on single spaces, so "8.5 47.3 420" gives longitude 8.5, latitude 47.3
				// and altitude 420. A doubled space yields an empty part, which makes parseDouble
				// throw NumberFormatException.
				String[] strings = strWhere.split( " " );
				int iAltitude = 0;
				int iLongitudeE6 = 0;
				int iLattitudeE6 = 0;
				// A point with fewer than two parts keeps 0,0, does not touch the bounds, and is
				// still added.
				if( strings.length >= 2 )
				{
					// The cast truncates toward zero: 8.1234567 becomes 8123456.
					iLongitudeE6 = (int) ( 1E6 * Double.parseDouble( strings[0].trim() ) );
					iLattitudeE6 = (int) ( 1E6 * Double.parseDouble( strings[1].trim() ) );
					
					// Determine bounding box
					if( iLattitudeE6 > m_iMaxLattitudeE6 )
						m_iMaxLattitudeE6 = iLattitudeE6;
					if( iLattitudeE6 < m_iMinLattitudeE6 )
						m_iMinLattitudeE6 = iLattitudeE6;

					if( iLongitudeE6 > m_iMaxLongitudeE6 )
						m_iMaxLongitudeE6 = iLongitudeE6;
					if( iLongitudeE6 < m_iMinLongitudeE6 )
						m_iMinLongitudeE6 = iLongitudeE6;
				} // if
				if( strings.length >= 3 )
				{
					// The altitude is truncated. When it is missing, it stays 0 and leaves the
					// altitude range unchanged.
					iAltitude = (int) Double.parseDouble( strings[2].trim() );

					if( iAltitude > m_iMaxAltitude )
						m_iMaxAltitude = iAltitude;
					if( iAltitude < m_iMinAltitude )
						m_iMinAltitude = iAltitude;
				} // if

				long lRelTime;
				// The first point gets 0, and later points accumulate differences. For example,
				// absolute times of 1000, 4000 and 9000 give relative times of 0, 3000 and 8000,
				// and a duration of 8.
				if( Long.MIN_VALUE != lPrevAbsTime )
				{
					// calculate relative time
					lRelTime = lAbsTime - lPrevAbsTime + lPrevRelTime;
				} // if
				else
					lRelTime = 0;
					
				// The previous times and the duration advance only when the relative time is not
				// Long.MIN_VALUE.
				if( Long.MIN_VALUE != lRelTime )
				{
					m_iDuration = (int)( lRelTime / 1000 );
					lPrevAbsTime = lAbsTime;
					lPrevRelTime = lRelTime;
				}

				// add waypoint
				WayPoint waypoint = new WayPoint( lRelTime, new GeoPoint( iLattitudeE6, iLongitudeE6 ), iAltitude );
				// determine distance, if possible
				if( prevWaypoint != null )
				{
					m_fDistance += ParserHelper.DetermineDistanceAndSpeed( prevWaypoint, waypoint );
					// Speed is read after DetermineDistanceAndSpeed has run on the pair, so the
					// comparison sees what that call left on the new waypoint.
					if( waypoint.GetSpeed() > m_dMaxSpeed )
						m_dMaxSpeed = waypoint.GetSpeed();
				} // if

				m_WayPoints.add( waypoint );
				prevWaypoint = waypoint;
			} // for
		} // if
	} // Complete

	@Override
	public Date GetStart()
	{
		// Null until Complete parses a timestamp, and always null for a track built from a
		// waypoint list.
		return m_FirstDate;
	} // GetStart

	@Override
	public int GetStartAltitude() {
		return m_iStartAltitude;
	}

	@Override
	public int GetEndAltitude() {
		return m_iEndAltitude;
	}

	@Override
	public float GetClimb() {	
		return m_fClimb;
	}

	@Override
	public float GetDescend() {
		return m_fDescent;
	}
} // class Track
