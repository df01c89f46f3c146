package GPXParser;

import Parser.ParserHelper;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
	* Information about a track, described in an GPX file. The track is constructed by WayPoints.
	*/
public class Track extends MyDefaultHandler implements TrackInterface {
    	
	/**
	 * Initial capacity only; the list grows beyond 1000.
	 */
	private List<WayPointInterface> m_WayPoints = new ArrayList<WayPointInterface>(1000); // WayPoints of track
	
	private int m_iDuration = 0;     // Duration of track in s
	/**
	 * Min starts at MAX and max at MIN, and both stay so for a track without altitudes.
	 */
	private int m_iMinAltitude = Integer.MAX_VALUE;
    	private int m_iMaxAltitude = Integer.MIN_VALUE;
	private int m_iMinLattitudeE6 = Integer.MAX_VALUE;
    	private int m_iMaxLattitudeE6 = Integer.MIN_VALUE;
    	private int m_iMinLongitudeE6 = Integer.MAX_VALUE;
    	private int m_iMaxLongitudeE6 = Integer.MIN_VALUE;
    	private boolean m_bHereComesName = false; // Set, after <name to wait for its text
    	private String m_strName = null; // Assigned name
    	private boolean m_bHereComesDescription = false; // Set, after <desc to wait for its text
    	private String m_strDescription = null; // Assigned description
    	private double  m_dMaxSpeed = 0;
    	private float m_fDistance = 0;
    	private WayPointInterface m_PrevWaypoint = null;
    	private String m_strTempVal = null; // Temporary store to get text between name tags
    	private Date m_FirstDate	= null; // First date found
    	/**
    	 * Long.MIN_VALUE means no timed point yet. It is passed with the relative time to each new
    	 * WayPoint.
    	 */
    	private long m_lPrevAbsTime = Long.MIN_VALUE; // Previous absolute time
    	private long m_lPrevRelTime = 0;
    	
    	/**
    	 * Integer.MAX_VALUE means no altitude seen. The end altitude stays so unless a point after
    	 * the first carries one.
    	 */
    	private int m_iStartAltitude = Integer.MAX_VALUE;
	private int m_iEndAltitude = Integer.MAX_VALUE;
    	private float m_fClimb = 0; // in meters
    	private float m_fDescent = 0; // in meters
    	
	private MyDefaultHandler m_context = null;

	/**
	* Constructor.
   	* @param strElementId  Element ID of this handler.
   	* @param attributes    Attributes of the track tag the parser found.
    	*/
	public Track(String strElementId, Attributes attributes) {
		super(strElementId);
	}
	
	/**
	* Derived from DefaultHandler to implement XML parser.
	`* @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	*/
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
   		
		// A name or desc inside a point goes to the point, not to the track.
		if (m_context != null) {
			m_context.startElement(uri, localName, qName, attributes);
		}
		else if (qName.equalsIgnoreCase("TRKPT")) {
			// Ok, construct new WayPoint
			WayPoint wpt = new WayPoint(localName, attributes, false, m_FirstDate == null, m_lPrevAbsTime, m_lPrevRelTime);
			m_context = wpt;
			m_WayPoints.add(wpt);
		}
		else if (qName.equalsIgnoreCase("NAME")) {
			// SAX may split text into several characters calls, so the pieces are appended to this
			// buffer.
			m_strTempVal = "";
			m_bHereComesName = true; // Mark, that next characters will be a name
		}
		else if (qName.equalsIgnoreCase("DESC")) {
            		m_strTempVal = "";
            		m_bHereComesDescription = true; // Mark, that next characters will be a description
        	}
    }
	
	/**
	* Derived from DefaultHandler to implement XML parser.
	`* @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	*/
	public void endElement(String uri, String localName, String qName) throws SAXException {
		WayPoint wp;
        		
		if (m_context != null) {
			// Another name belongs to a tag nested in the point and is forwarded.
			if (m_context.GetElementId().contentEquals(localName) == true) {
				// Ok, waypoint is ready
				wp = (WayPoint) m_context;
				// Start date is the date of the first point that has one, even if that point has
				// zero coordinates.
				if (m_FirstDate == null) { // First date of whole track
					if (wp.GetDate() != null) { // Date set -> remember first date of track
						m_FirstDate = wp.GetDate();
					}
				}
				
				// Update statistics
				int iLatttideE6 = wp.GetDecimalLattitudeE6();
				int iLongitudeE6 = wp.GetDecimalLongitudeE6();
				// A zero coordinate keeps the point out of the bounds, altitude, distance, climb
				// and time statistics.
				if (iLatttideE6 != 0 && iLongitudeE6 != 0) {
					if (iLatttideE6 > m_iMaxLattitudeE6) {
						m_iMaxLattitudeE6= iLatttideE6;
					}
					if (iLatttideE6 < m_iMinLattitudeE6) {
						m_iMinLattitudeE6= iLatttideE6;
					}
					if (iLongitudeE6 > m_iMaxLongitudeE6) {
						m_iMaxLongitudeE6 = iLongitudeE6;
					}
					if (iLongitudeE6 < m_iMinLongitudeE6) {
						m_iMinLongitudeE6 = iLongitudeE6;
					}
					
					int iAltitude = wp.GetAltitude();
					if (iAltitude != Integer.MAX_VALUE) {
				    	if (iAltitude > m_iMaxAltitude) {
							m_iMaxAltitude= iAltitude;
				    	}
						if (iAltitude < m_iMinAltitude) {
							m_iMinAltitude= iAltitude;
						}
						// Start altitude comes from the first counted point with an altitude.
						if (m_iStartAltitude == Integer.MAX_VALUE) {
							m_iStartAltitude = wp.GetAltitude();
						}
					}

					if (m_PrevWaypoint != null) {
                        			m_fDistance += ParserHelper.DetermineDistanceAndSpeed(m_PrevWaypoint, wp);

                        			// Determine max speed
                        			if (wp.GetSpeed() > m_dMaxSpeed) {
                        				m_dMaxSpeed = wp.GetSpeed();
                        			}
                        
                        			// End altitude follows the latest point with an altitude, but
                        			// never the first point.
                        			if (iAltitude != Integer.MAX_VALUE) {
                        				m_iEndAltitude = wp.GetAltitude();
                        				if (m_PrevWaypoint.GetAltitude() != Integer.MAX_VALUE) {
                        					// Only pairs where both points have an altitude count.
                        					// Altitudes of 100, 120, 110 give 20 climb and 10
                        					// descent. Equal altitudes add zero.
                        					if (m_PrevWaypoint.GetAltitude() > wp.GetAltitude()) {
                        						// Descent
                        						m_fDescent += (m_PrevWaypoint.GetAltitude() - wp.GetAltitude());
                        					} else {
                        						// Climb
                        						m_fClimb += (wp.GetAltitude() - m_PrevWaypoint.GetAltitude());
                        					}
                        				}
                        			}
					}

					// Update time information
					if (Long.MIN_VALUE != wp.GetRelTime()) {
						// Milliseconds are truncated to seconds: 3725900 gives 3725.
						m_iDuration = (int)(wp.GetRelTime()/1000);
						
						// Remember as next start value
						m_lPrevAbsTime	= wp.GetAbsTime();
						m_lPrevRelTime = wp.GetRelTime();
					}
					// A point with a zero coordinate is not the start of the next leg.
					m_PrevWaypoint = wp;
				}
				
				// Reset context
				m_context = null;
			} else {
				m_context.endElement(uri, localName, qName);
			}
		} else if (m_bHereComesName) {
            m_strName = m_strTempVal; // Remember track name
            m_bHereComesName = false;
            m_strTempVal = null;
        } else if (m_bHereComesDescription) {
            m_strDescription = m_strTempVal; // Remember track description
            m_bHereComesDescription = false;
            m_strTempVal = null;
        } 
	}

	/**
	* Derived from DefaultHandler to implement XML parser.
	`* @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	*/
	public void characters (char ch[], int start, int length) throws SAXException {
		if (m_context != null) {
			m_context.characters(ch, start, length);
		} 
		else if (m_bHereComesName) {
			m_strTempVal += new String(ch, start, length);
		} 
		else if (m_bHereComesDescription) {
			m_strTempVal += new String(ch, start, length);
		} 
	}

    /**
    	* Return array of waypoints
    	* @return	Array of waypoints
    	*/
    public List<WayPointInterface> GetWayPoints() {
	   return m_WayPoints;
     }
    
     /**
    	* Return minimal altitude.
    	*/
    public int GetMinAltitude() {
        	return m_iMinAltitude;
    }
    
    /*
    	* Return maximal altitude.
    	*/
    public int GetMaxAltitude() {
    		return m_iMaxAltitude;
    }
    
   /**
    	* Return minimal latittude value in decimal format (multiplied by 1E6).
    	*/
    public int GetMinLattitudeE6() {
        	return m_iMinLattitudeE6;
    }
    
    /**
    	* Return maximal latittude value in decimal format (multiplied by 1E6).
    	*/
    public int GetMaxLattitudeE6() {
    		return m_iMaxLattitudeE6;
    }
    
    /**
    	* Return minimal longitude value in decimal format (multiplied by 1E6).
    	*/
    public int GetMinLongitudeE6() {
    		return m_iMinLongitudeE6;
    }
    
    /**
    	* Return maximal longitude value in decimal format (multiplied by 1E6).
    	*/
    public int GetMaxLongitudeE6() {
    		return m_iMaxLongitudeE6;
    }

   	/**
	   * Duration of track in seconds.
	   */
	public int GetDuration() {
		return m_iDuration;
	}
	
   	/**
    	* Return max speed in meters/s.
    	*/
    public double GetMaxSpeed() {
    		return m_dMaxSpeed;
    }
    
	/**
	* Return the name of the track.
	* @return Name of track or null if no name set.
	*/
	public String GetName() {
		return m_strName;
	}
    
   	/**
    	* Return description of track within <desc>.
    	* @return Description or null, if no description available.
    	*/
    public String GetDescription() {
    	return m_strDescription;
    }

    /**
    	* Return total distance of track - in meters.
    	*/
    public float GetDistance() {
    		return m_fDistance;
    }
    
    /**
    	* Return start of track.
    	* @return Start of track; null, if no time found.
    	*/
    public Date GetStart() {
    		return m_FirstDate;
    }
    
    /**
	* Return start altitude of track.
   	* @return Start altitude.
    	*/
    public int GetStartAltitude() {
		return m_iStartAltitude;
	}
	
	/**
	* Return end altitude of track.
    	* @return End altitude.
    	*/
	public int GetEndAltitude() {
		return m_iEndAltitude;
	}

    	/**
    	* Return climb estimation in meters.
    	*/
    public float GetClimb() {
    		return m_fClimb;
    }

    	/**
    	* Return descent estimation in meters.
    	*/
    public float GetDescend() {
    		return m_fDescent;
    }
}
