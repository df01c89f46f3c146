/*
 * Reads a GPX document with a SAX parser and collects its top-level waypoints, routes and tracks,
 * plus the root's version and creator attributes. Parse sets up the parser and feeds either a
 * bundled asset stream or a file URI back into this object as handler. It then computes latitude
 * and longitude bounds from the collected waypoints. startElement, endElement and characters route
 * the events: outside any wpt, rte or trk they record root attributes or open a new context
 * object, and inside one they forward everything to that context, replacing the local name with a
 * depth-based id. After Parse returns, the getters and GetInformation read the collected state,
 * GetInformation formatting it in metres and kilometres or in feet and miles.
 */
package GPXParser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;
import Parser.ParserInterface;
import Parser.RouteInterface;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.taldenor.TrackBrowser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser implementation using SAX (handler based XML parser).
 */
public class GPXParser extends DefaultHandler implements ParserInterface {
    
    /**
     * Feet per meter. Altitudes in meters are multiplied, then truncated: 100 m gives 328 ft.
     */
    private static final double m_dFEETPERMETER = 3.2808399;
    /**
     * Miles per kilometer. Distances are in meters, so they are divided by 1000 first: 5000 m
     * gives 5 km, about 3.107 miles.
     */
    private final double m_dMILEPERKM = 0.621371192237334;
    
    //		1 mile				1.609 344 km  / 1 kilometre			=	 0.621371192237334 mile
    //		1 mile				1760 yards	/ 1 yard						=	  	0.0005681818 mile
    //		1 yard					3 feet	/ 1 foot							=	   		0.3333333 yard
    //		1 foot					12 inches / 1 inch						=	  	0.08333333 foot
    //		1 inch					2.54 centimetres / 1 centimetre	=	  	0.393700787 inch
    //		1 centimetre				10 millimetres / 1 millimetre		=	  	0.1 centimetre
    //		1 metre				100 centimetres / 1 centimetre		=	  	0.01 metre
    //		1 kilometre			1000 metres / 1 metre						=	 	0.001 kilometre
    
    private List<WayPointInterface> m_WayPoints; // Content: WayPoints
 
    /**
     * Both are replaced by the root element's attributes, which SAX returns as null when the
     * attribute is absent.
     */
    private String m_strVersion = "";		// Content: "<GPX ... version=""0.0""
    private String m_strCreator = "";	// Content: "<GPX ... creator=" ...
    
    /**
     * Raised on every start tag and lowered on every end tag, so it holds the current nesting
     * depth. "Element_" plus the depth marks where a context started and where it must end.
     */
    private int m_iElementId = 0;
    /**
     * Set once by the constructor. Its complete path chooses between the asset and file branches
     * in Parse and is printed by GetInformation.
     */
    private ParserFile m_file = null;
    /**
     * Null after a successful or cancelled parse. Otherwise it holds the exception message and
     * cause text that GetInformation appends.
     */
    private String m_strParseError = null;
    /**
     * Each top-level rte element adds one Route, in document order, so GetFirstRoute returns the
     * earliest one.
     */
    private List<RouteInterface> m_Routes = null;
    
    /**
     * Each top-level trk element adds one Track, in document order. GetInformation numbers them
     * from 1 in that order.
     */
    private List<TrackInterface> m_Tracks = null;
    /**
     * Bounds start at opposite extremes so the first counted waypoint sets them. With no counted
     * waypoint, min stays above max.
     */
    private int m_iMinLattitudeE6 = Integer.MAX_VALUE;
    private int m_iMaxLattitudeE6 = Integer.MIN_VALUE;
    
    /**
     * Longitude bounds use the same scheme, in degrees times 1E6.
     */
    private int m_iMinLongitudeE6 = Integer.MAX_VALUE;
    private int m_iMaxLongitudeE6 = Integer.MIN_VALUE;
    
    
    /**
     * Handler of the open top-level wpt, rte or trk element. It is null between them, when events
     * are handled here.
     */
    private MyDefaultHandler m_context = null;
    
    /**
     * Set only while Parse runs. startElement dereferences it, so handler events outside Parse
     * fail.
     */
    private ParserCallbackInterface m_cb = null;
    
    /**
     * Constructor.
     * @param file File information
     */
    public GPXParser(ParserFile file) {
        
        // Nothing is read here. All file access happens in Parse.
        m_file = file;
    }
    
    
    /**
     * Method to parse the file.
     * @see Parser.ParserInterface#Parse(Parser.ParserCallbackInterface, android.content.res.AssetManager)
     */
    public void Parse(ParserCallbackInterface cb, AssetManager mgrAssets) {
      
        // Create data
        SAXParserFactory f;
        SAXParser sp;
        // Stored before parsing starts because startElement asks it whether to cancel on every
        // start tag.
        m_cb = cb;
        // Lists are recreated on each call, dropping results of an earlier parse. Getters that
        // iterate them need Parse to have run.
        m_WayPoints = new ArrayList<WayPointInterface>();
        m_Routes = new ArrayList<RouteInterface>();
        m_Tracks = new ArrayList<TrackInterface>();
        // Reset so that a successful reparse does not report an earlier failure.
        m_strParseError = null;
        
        // The try covers factory creation, the parse and the bounds loop. Any exception other than
        // a cancel skips the bounds loop and is recorded as text.
        try {
            // Try to parse file
            f = SAXParserFactory.newInstance();
            sp = f.newSAXParser();
            try {
                // Keeps the parser from loading external entities named in the file. A parser that
                // rejects these features is used with its defaults.
                sp.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                sp.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // Parser does not support these features, keep its defaults
            }

            // The comparison is exact and case-sensitive on the whole path string.
            String strSample = m_file.GetCompletePath();
            // This fixed path denotes the bundled sample, which is read from assets. Every other
            // path is opened as a file URI.
            if (strSample.contentEquals("/Assets/TrackBrowserSample.gpx"))
                sp.parse(mgrAssets.open("TrackBrowserSample.gpx"),this);
            else
                sp.parse("file://" + m_file.GetCompletePath(), this);
            
            // Calculate min/max values
            Iterator<WayPointInterface> iterWP =  m_WayPoints.iterator();
            // Only top-level waypoints feed the bounds. Points inside routes and tracks are held
            // by their own objects and are not scanned here.
            WayPointInterface wp;
            int iLatttideE6;
            int iLongitudeE6;
            while (iterWP.hasNext()) {
                wp = iterWP.next();
                iLatttideE6 = wp.GetDecimalLattitudeE6();
                iLongitudeE6 = wp.GetDecimalLongitudeE6();
                // A zero latitude or longitude is taken as unset, so points on the equator or
                // prime meridian are left out.
                if (iLatttideE6 != 0 && iLongitudeE6 != 0) {

                    // Example: two waypoints at latitudes 47000000 and 48500000 leave min 47000000
                    // and max 48500000 after the second iteration.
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
                }
            }
        } catch (CancelParserException itc) {
            // Ok, ignore it
        } catch (Exception t) {
            // Remember problem
            m_strParseError = t.getMessage() + "\n" + "Cause: " + t.getCause();
        }
        
        // Cleared also after a failure, so a context left open by a broken file does not outlive
        // the parse.
        m_cb = null;
        m_context = null;
    }

    /**
    	* Derived from DefaultHandler to implement XML parser.
    	`* @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
    	*/
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
   		
        // Checked on every start tag. Throwing is the only way to stop SAX from inside a handler.
        if (m_cb.CheckCancel() == true) {
            // Exit by throw handling
            throw new CancelParserException();
        }
            
        // Raised before use, so the id below equals the depth of this element.
        m_iElementId++;
        // Once a context is open, every nested start tag goes to it, even one named wpt, rte or
        // trk. Those names are only recognised outside any context.
        if (m_context != null) {
            String strElementId = "Element_" + m_iElementId;
            // The nested handler receives the depth id in place of localName. Its waypoints use it
            // as their id and match their end tag by it.
            m_context.startElement(uri, strElementId, qName, attributes);
        }
        else if (qName.equalsIgnoreCase("GPX")) {
                // Start of GPX file reference
    			m_strVersion = attributes.getValue("version");
    			// Tags are matched on qName, ignoring case, so a prefixed name such as one with a
    			// namespace prefix does not match any branch and is ignored.
    			m_strCreator = attributes.getValue("creator");
        } 
        else if (qName.equalsIgnoreCase("WPT")) {
    			// Start of new waypoint
            String strElementId = "Element_" + m_iElementId;
    			// The waypoint becomes the context for its children and is listed before its
    			// contents arrive. It therefore stays in the list even if the parse fails inside
    			// it.
    			WayPoint wpt = new WayPoint(strElementId, attributes, true, false, 0, 0);
    			m_context = wpt;
    			
    			// Add to list of waypoints
    			m_WayPoints.add(wpt);
        } 
        else if (qName.equalsIgnoreCase("RTE")) {
            // Start of route
            String strElementId = "Element_" + m_iElementId;
            // The depth string given here is what endElement later compares against to close this
            // context.
            Route route = new Route(strElementId, attributes);
            m_context = route;

            // Add to routes
            m_Routes.add(route);
        } 
        else if (qName.equalsIgnoreCase("TRK")) {
        		// Start of track
                String strElementId = "Element_" + m_iElementId;
        		// Tracks follow the same pattern: the depth id closes the context, and list order
        		// gives the numbering in GetInformation.
        		Track trk = new Track(strElementId, attributes);
        		m_context = trk;

        		// Add to tracks
        		m_Tracks.add(trk);
        } 
    }
	
	/**
    	* Derived from DefaultHandler to implement XML parser.
    	`* @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
    	*/
	public void endElement(String uri, String localName, String qName) throws SAXException {
        // With no open context, end tags only lower the depth counter.
        if (m_context != null) {
            // Example: a wpt opens at depth 2 as "Element_2". Its child's end tag at depth 3 is
            // "Element_3" and is forwarded. The wpt's own end tag at depth 2 matches and clears
            // the context.
            String strElementId = "Element_" + m_iElementId;
            // Uses the depth before lowering. It equals the context's own id only at the end tag
            // of the element that opened it, and that tag is not forwarded.
            if (m_context.GetElementId().contentEquals(strElementId) == true) {
                m_context = null; // End of element -> used context be deleted
            }
            else {
                // The forwarded localName is the depth string, the same one the child's start tag
                // received.
                m_context.endElement(uri, strElementId, qName);
            }
        }
        // Lowered after the comparison, mirroring the raise in startElement.
        m_iElementId--;
    }
	
	/**
    	* Derived from DefaultHandler to implement XML parser.
    	`* @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
    	*/
	public void characters (char ch[], int start, int length) throws SAXException {
        // Text outside a wpt, rte or trk element is dropped.
        if (m_context != null) {
            // SAX may deliver one text node in several calls. Each chunk is passed on unchanged
            // with its original offsets.
            m_context.characters(ch, start, length);
        }
    }
    
    /////////////////////////////////////////////////
    // Methods to return information
    /////////////////////////////////////////////////
    
    /**
    	* Method to return version used by file.
    	* @return Version spedification used in file.
    	*/
    public String GetVersion() {
        	// Null if the root lacked a version attribute, and the empty string if no root element
        	// was seen.
        	return m_strVersion;
     }
    
    /**
    	* Method to return creator of this file.
    	* @return Informatiom about creator.
    	*/
    public String GetCreator() {
        	return m_strCreator;
     }
    
    /**
    	* Return first track of file.
    	*/
    public TrackInterface GetFirstTrack() {
        // Null when the file has no track.
        Iterator<TrackInterface> iterator = m_Tracks.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
    
    /**
    	* Return first route of file.
    	*/
    public RouteInterface GetFirstRoute() {
        Iterator<RouteInterface> iterator = m_Routes.iterator();
        // Null when the file has no route.
        return iterator.hasNext() ? iterator.next() : null;
    }
    
    /**
    	* Method to return file information.
    	* @return File information
    	*/
    public ParserFile GetFile() {
        // The same object passed to the constructor.
        return m_file;
     }
    
   /**
    	* Method to return information about the file.
    	* @param bKm		True, for textual information in km, otherwise miles/feet.
    	* @param resources	Resources to be used
    	* @return Information about the file, formatted with the given resources.
    	*/
   	public String GetInformation(
   			boolean 					bKm,
   			Resources 				resources
   		) {
   	    
   		// File information
   		String strFileInfo = String.format(resources.getString(R.string.info_GPX_file), m_file.GetCompletePath(), m_strCreator, m_strVersion);

   		// Stays empty unless parsing ended with an error other than a cancel.
   		String strError = "";
   		// The text was built in Parse as the exception message, a newline and the cause.
   		if (m_strParseError != null) {
   			strError = String.format(resources.getString(R.string.info_parser_error), m_strParseError);
   		}
   		
   		// Tracks
   		String strTracksInfo = "";
   		// Tracks are numbered from 1 in list order, and each adds a header line followed by its
   		// details.
   		Iterator<TrackInterface> iterTrk =  m_Tracks.iterator();
        TrackInterface track;
   		int iIndex = 1;
   		while (iterTrk.hasNext()) {
   			track = iterTrk.next();
   			strTracksInfo += String.format(resources.getString(R.string.info_track), iIndex);
   			// The name and description lines are added only when the track has them.
   			if (track.GetName() != null) {
   				strTracksInfo += String.format(resources.getString(R.string.info_track_name), track.GetName());
   			}
   			if (track.GetDescription() != null) {
   				strTracksInfo += String.format(resources.getString(R.string.info_track_description), track.GetDescription());
   			}
   			// A track without altitudes reports the altitude defaults here, which are integer
   			// extremes.
   			if (bKm == true) {
   				// The value passed is in kilometres: 12345 m gives 12.345.
   				strTracksInfo += String.format(resources.getString(R.string.info_length_km)			,track.GetDistance()/1000.0);
   				strTracksInfo += String.format(resources.getString(R.string.info_altitudes_m)			,track.GetMinAltitude(), track.GetMaxAltitude());
   				strTracksInfo += String.format(resources.getString(R.string.info_start_end_altitudes_m),track.GetStartAltitude(), track.GetEndAltitude());
   				// Climb and descent are truncated to whole units.
   				strTracksInfo += String.format(resources.getString(R.string.info_climb_descend_altitudes_m),(int)track.GetClimb(), (int)track.GetDescend());
   			} else {
   				// 12000 m gives 12 km times 0.6214, about 7.46 miles.
   				strTracksInfo += String.format(resources.getString(R.string.info_length_miles)			,m_dMILEPERKM * track.GetDistance() / 1000.0);
   				// Feet are truncated toward zero: 250 m gives 820.21, shown as 820, and -10 m
   				// gives -32.8, shown as -32.
   				strTracksInfo += String.format(resources.getString(R.string.info_altitudes_ft)			,(int)(m_dFEETPERMETER* track.GetMinAltitude()), (int)(m_dFEETPERMETER* track.GetMaxAltitude()));
   				strTracksInfo += String.format(resources.getString(R.string.info_start_end_altitudes_ft),(int)(m_dFEETPERMETER* track.GetStartAltitude()), (int)(m_dFEETPERMETER* track.GetEndAltitude()));
   				// Here climb and descent are converted before truncation, whereas the metre branch
   				// truncates the metre values directly.
   				strTracksInfo += String.format(resources.getString(R.string.info_climb_descend_altitudes_ft),(int)(m_dFEETPERMETER* track.GetClimb()), (int)(m_dFEETPERMETER* track.GetDescend()));
   			}
   			iIndex++;
   		}
   		
   		// Routes
   		String strRoutesInfo = "";
   		// Routes report only their length, with no name, description or altitude lines.
   		Iterator<RouteInterface> iterRoute =  m_Routes.iterator();
        RouteInterface route;
   		// Routes are numbered from 1, separately from tracks.
   		iIndex = 1;
   		while (iterRoute.hasNext()) {
   			route = iterRoute.next();
   			strRoutesInfo += String.format(resources.getString(R.string.info_route), iIndex);
   			if (bKm == true) {
   				strRoutesInfo += String.format(resources.getString(R.string.info_length_km)			,route.GetDistance()/1000.0);
   			} else {
   				// 8000 m gives 8 km times 0.6214, about 4.97 miles.
   				strRoutesInfo += String.format(resources.getString(R.string.info_length_miles)		,m_dMILEPERKM * route.GetDistance() / 1000.0);
   			}
   			iIndex++;
   		}
   		
   		// WayPoints
		String strWayPoints = String.format(resources.getString(R.string.info_waypoints), m_WayPoints.size());
		

   		// Sections are joined in a fixed order. Empty sections, such as no error or no routes, add
   		// nothing, while the waypoint count line is always present.
   		return strFileInfo + strError + strTracksInfo + strRoutesInfo + strWayPoints;
   	}
    
   /**
    	* Return array of waypoints
    	* @return	Array of waypoints
    	*/
   public List<WayPointInterface> GetWayPoints() {
	   // Returns the live list, not a copy.
	   return m_WayPoints;
   }

    /**
    	* Return minimal latittude value in decimal format (multiplied by 1E6).
    	*/
    public int GetMinLattitudeE6() {
        // These four keep their starting extremes when no top-level waypoint had both coordinates
        // nonzero.
        return m_iMinLattitudeE6;
    }

    /**
    	* Return maximal latittude value in decimal format (multiplied by 1E6).
    	*/
    public int GetMaxLattitudeE6() {
        // Integer.MIN_VALUE if no waypoint was counted, which is below the minimum.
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

}
