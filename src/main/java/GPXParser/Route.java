package GPXParser;

import Parser.ParserHelper;
import Parser.RouteInterface;
import Parser.WayPointInterface;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Information about a route, described in an GPX file. The route is constructed by WayPoints.
*/
public class Route extends MyDefaultHandler implements RouteInterface {
    	
	/**
	 * Every rtept is kept here, including those with a zero coordinate.
	 */
	private List<WayPointInterface> m_WayPoints = new ArrayList<WayPointInterface>(); // WayPoints of route
	private MyDefaultHandler m_context = null;

	private int m_iMinLattitudeE6 = Integer.MAX_VALUE;
    	private int m_iMaxLattitudeE6 = Integer.MIN_VALUE;
    	private int m_iMinLongitudeE6 = Integer.MAX_VALUE;
    	private int m_iMaxLongitudeE6 = Integer.MIN_VALUE;
    
    	private WayPointInterface	m_PrevWaypoint	= null;
    	/**
    	 * Sum in meters of the legs between consecutive counted points.
    	 */
    	private float	m_fDistance = 0;
    

	/**
	* Constructor.
   	* @param strElementId  Element ID of this handler.
   	* @param attributes    Attributes of the route tag the parser found.
    	*/
	public Route(String strElementId, Attributes attributes) {
		// Route attributes are not used.
		super(strElementId);
	}
	
	/**
	* Derived from DefaultHandler to implement XML parser.
	`* @see org.xml.sax.helpers.DefaultHandler#startElement(String, String, String, Attributes)
	*/
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
   		
		if (m_context != null) {
			m_context.startElement(uri, localName, qName, attributes);
		}
		else if (qName.equalsIgnoreCase("RTEPT")) {
			// Ok, construct new WayPoint
			WayPoint wpt = new WayPoint(localName, attributes, false, false, 0, 0);
			m_context = wpt;
			m_WayPoints.add(wpt);
		}
    }
	
	/**
	* Derived from DefaultHandler to implement XML parser.
	`* @see org.xml.sax.helpers.DefaultHandler#endElement(String, String, String)
	*/
	public void endElement(String uri, String localName, String qName) throws SAXException {
		WayPointInterface wp;
        		
		// Without an open point, the route's own child elements are ignored.
		if (m_context != null) {
			// A different name means a tag nested inside the point, and it is passed on.
			if (m_context.GetElementId().contentEquals(localName) == true) {
				// Ok, waypoint is ready
				wp = (WayPointInterface) m_context;
				
				// Update statistics
				int iLatttideE6 = wp.GetDecimalLattitudeE6();
				int iLongitudeE6 = wp.GetDecimalLongitudeE6();
				// Points with a zero coordinate add to neither the bounds nor the distance.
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

					// The first point adds no distance.
					if (m_PrevWaypoint != null) {
						m_fDistance += ParserHelper.DetermineDistanceAndSpeed(m_PrevWaypoint, wp);
					}
					// A point with a zero coordinate is not the start of the next leg.
					m_PrevWaypoint = wp;
				}
				
				// Reset context
				m_context = null;
			} else {
				m_context.endElement(uri, localName, qName);
			}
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
    }

    /**
    	* Return array of waypoints
    	* @return	Array of waypoints
    	*/
    public List<WayPointInterface> GetWayPoints() {
	   return m_WayPoints;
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
    * Return total distance of route - in meters.
    */
   public float GetDistance() {
	   return m_fDistance;
   }
}
