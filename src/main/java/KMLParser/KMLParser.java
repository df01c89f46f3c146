/*
 * Reads a KML file, or the first .kml entry inside a KMZ archive, with SAX and turns its
 * coordinate text into standalone waypoints and tracks. Parse resets the per-run state, runs the
 * SAX pass with this object as the handler, then completes every Track and builds the bounding box
 * from the standalone waypoints. During the pass, startElement, endElement and characters share
 * the depth counter, the coordinates flag, the text buffer and the current context. While a Track
 * context is set, all three forward to it with depth-based ids. The getters and GetInformation
 * read the lists filled by the latest Parse.
 */
package KMLParser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;
import Parser.ParserInterface;
import Parser.RouteInterface;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.google.android.maps.GeoPoint;
import com.taldenor.TrackBrowser.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for KML and KMZ files. A top-level coordinates element yields one waypoint or one
 * track. A gx:Track or gx:MultiTrack element is handed to a Track context until its end tag.
 */
public class KMLParser extends DefaultHandler implements ParserInterface {
	/**
	 * Text of a coordinates line still being put together from character chunks; null when no
	 * partial line is pending.
	 */
	private String								m_strTempVal			= null;
	/**
	 * Current element nesting depth: raised on every start tag and lowered on every end tag.
	 * "Element_" plus the depth names an element, so a start and its matching end produce the same
	 * id.
	 */
	private int									m_iElementId			= 0;

	// static
	private static final double					m_dFEETPERMETER			= 3.2808399;
	/**
	 * Matches "lon,lat,alt" runs of digits, minus signs and dots, e.g. "8.5,47.3,410".
	 */
	private static final String					m_strTripleEntry		= "[\\-0-9.]*,[\\-0-9.]*,[\\-0-9.]*";
	/**
	 * Pair form "lon,lat" for coordinates without altitude, e.g. "8.5,47.3". Every triple also
	 * contains a pair match, so this pattern is tried only on lines where no triple was found.
	 */
	private static final String					m_strDualEntry			= "[\\-0-9.]*,[\\-0-9.]*";
	/**
	 * Both patterns are compiled once for the class; each use builds its own Matcher.
	 */
	private static final Pattern				m_TriplePattern			= Pattern.compile(m_strTripleEntry);
	private static final Pattern				m_DualPattern			= Pattern.compile(m_strDualEntry);

	// members
	private ParserFile							m_file					= null;
	/**
	 * Message of the exception that ended the last Parse. Null when the pass completed or was
	 * cancelled.
	 */
	private String								m_strParseError			= null;
	/**
	 * Rebuilt empty by every Parse; GetFirstRoute and GetInformation read it.
	 */
	private List<RouteInterface>				m_Routes				= null;
	/**
	 * Holds Track objects from gx elements and from multi-point coordinates elements, in document
	 * order. Parse completes each one after the SAX pass.
	 */
	private List<TrackInterface>				m_Tracks				= null;

	/**
	 * Holds only the points of single-point coordinates elements; points inside tracks are not
	 * added here. Null until the first Parse.
	 */
	private List<WayPointInterface>				m_WayPoints;

	/**
	 * Miles per kilometre: 10 km gives 6.21 miles.
	 */
	private final double						m_dMILEPERKM			= 0.621371192237334;
	// bounding box
	private int									m_iMinLattitudeE6		= Integer.MAX_VALUE;
	/**
	 * Minimums start at MAX_VALUE and maximums at MIN_VALUE, so the first counted waypoint sets
	 * both. With no counted waypoint, min stays above max.
	 */
	private int									m_iMaxLattitudeE6		= Integer.MIN_VALUE;
	private int									m_iMinLongitudeE6		= Integer.MAX_VALUE;
	private int									m_iMaxLongitudeE6		= Integer.MIN_VALUE;

	/**
	 * True only between the start and end of a coordinates element seen outside any track context.
	 */
	private boolean								m_bHereComesCoordinates	= false;

	/**
	 * While set, every SAX callback is forwarded to this handler instead of being handled here.
	 */
	private MyDefaultHandler					m_context				= null;

	/**
	 * Set only for the duration of Parse and cleared afterwards. startElement dereferences it, so
	 * SAX callbacks have to come from within Parse.
	 */
	private ParserCallbackInterface				m_cb					= null;

	/**
	 * Text lines of the current coordinates element. Cleared when that element ends.
	 */
	private List<String>						m_Coordinates;

	/**
	 * Only stores the file; nothing is read until Parse. The coordinates buffer is created once
	 * here and reused across Parse calls.
	 */
	public KMLParser(ParserFile file) {
		this.m_Coordinates = new ArrayList<String>();
		this.m_file = file;
	}

	@Override
	public void Parse(ParserCallbackInterface cb, AssetManager mgr) {
		// The callback is held only while Parse runs, because startElement asks it about
		// cancelling. The result lists are rebuilt on every call.
		this.m_cb = cb;
		this.m_WayPoints = new ArrayList<WayPointInterface>();
		this.m_Routes = new ArrayList<RouteInterface>();
		this.m_Tracks = new ArrayList<TrackInterface>();
		// Nor does an earlier, broken or cancelled pass leave its error or its place behind.
		this.m_strParseError = null;
		this.m_iElementId = 0;
		this.m_context = null;
		this.m_bHereComesCoordinates = false;
		this.m_strTempVal = null;
		this.m_Coordinates.clear();

		// An exception from parser setup, file reading or the SAX pass lands in the generic catch
		// below. A cancel jumps past track completion and the bounding box.
		try {
			// get a SAX parser instance
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities are not resolved, so only the named file is read.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			// parse the file, this handler receives the callbacks
			if (m_file.GetName().endsWith(".kmz") || m_file.GetName().endsWith(".KMZ")) {
				// unpack kmz file and parse content
				String strPath = m_file.GetCompletePath();
				// Only the exact endings .kmz and .KMZ select this branch, so a file ending in
				// .Kmz goes to the plain XML branch.
				InputStream is = new FileInputStream(strPath);
				// Closing the zip stream also closes the file stream it wraps.
				try (ZipInputStream zis = new ZipInputStream(is)) {
				ZipEntry ze = null;
				boolean bFound = false;
				// Entries are scanned in archive order and only the first .kml entry is parsed;
				// any later ones are ignored. An archive without one leaves the lists empty and
				// records no error.
				while (!bFound) {
					ze = zis.getNextEntry();
					if (null == ze)
						break;
					if (ze.isDirectory())
						continue;
					if (ze.getName().endsWith(".kml") || ze.getName().endsWith(".KML")) {
						saxParser.parse(zis, this);
						bFound = true;
					}
				} // while
				} // the archive is closed also when parsing fails
			} // if .kmz
			else {
				saxParser.parse("file://" + m_file.GetCompletePath(), this);
			}

			// Track points are built only after the whole document has been read. The cast holds
			// because only Track instances are ever added to m_Tracks.
			Iterator<TrackInterface> trackIterator = this.m_Tracks.iterator();
			while (trackIterator.hasNext()) {
				Track track = (Track) trackIterator.next();
				track.Complete();
			}
			// update bounding box
			for (Iterator<WayPointInterface> iterator = m_WayPoints.iterator(); iterator.hasNext();) {
				WayPointInterface waypoint = iterator.next();
				// Values arrive as E6 integers, so 47.3 degrees is 47300000.
				int iLatttideE6 = waypoint.GetDecimalLattitudeE6();
				int iLongitudeE6 = waypoint.GetDecimalLongitudeE6();

				// check if valid coordinates
				if (iLatttideE6 == 0 || iLongitudeE6 == 0)
					continue;

				// NS
				if (iLatttideE6 > m_iMaxLattitudeE6)
					m_iMaxLattitudeE6 = iLatttideE6;
				if (iLatttideE6 < m_iMinLattitudeE6)
					m_iMinLattitudeE6 = iLatttideE6;

				// EW
				if (iLongitudeE6 > m_iMaxLongitudeE6)
					m_iMaxLongitudeE6 = iLongitudeE6;
				if (iLongitudeE6 < m_iMinLongitudeE6)
					m_iMinLongitudeE6 = iLongitudeE6;
			}
		} catch (CancelParserException pe) {
		} catch (Exception se) {
			// The message is kept for GetInformation. Results gathered before the failure stay in
			// the lists.
			m_strParseError = se.getMessage() + "\nCause: " + se.getCause();
		}
		// Runs after both catches, so the callback is also cleared after a cancel or a caught
		// failure.
		m_cb = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Cancellation is checked on every start tag, so a long file stops within one element.
		if (m_cb.CheckCancel()) {
			throw new CancelParserException();
		}
		
		// The depth is raised before the id is built, so the root element is Element_1 and its
		// children are Element_2. Siblings at the same depth share an id.
		this.m_iElementId++;
		String s = "Element_" + this.m_iElementId;

		// The depth-based id, not the real local name, is passed on, because Track compares its
		// end tags against it.
		if (m_context != null) {
			m_context.startElement(uri, s, qName, attributes);
		} // if
		else {
			// The qualified name is compared, ignoring case. The tag has to be spelled exactly
			// coordinates, gx:Track or gx:MultiTrack with these prefixes, so a differently
			// prefixed coordinates tag is not matched.
			if (qName.equalsIgnoreCase("COORDINATES")) {
				m_bHereComesCoordinates = true;
			} // if
			// tracks given as google extensions (gx)
			else if (qName.equalsIgnoreCase("GX:TRACK") | qName.equalsIgnoreCase("GX:MULTITRACK")) {
				// create a new instance of track and switch context to it
				Track track = new Track(s, attributes);
				// From the next callback on, everything up to this element's end tag goes to the
				// track, including any nested coordinates.
				m_context = track;

				// add track to list
				m_Tracks.add(track);
			}
		}
	} // startElement

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The depth is lowered only at the end of this method, so this id equals the one built at
		// the matching start tag.
		String s = "Element_" + this.m_iElementId;

		if (m_context != null) {
			// The element that opened the context has ended, so handling returns to this parser.
			if (m_context.GetElementId().contentEquals(s)) {
				// The closing tag itself is not forwarded to the track.
				m_context = null;
			} // if
			else
				m_context.endElement(uri, s, qName);
		} // if
		else if (m_bHereComesCoordinates) {
			// Flushes trailing text that did not end with a newline.
			if (m_strTempVal != null) {
				m_Coordinates.add(m_strTempVal);
				m_strTempVal = null;
			} // if
			m_bHereComesCoordinates = false;
			// determine waypoints
			List<WayPointInterface> waypoints = new ArrayList<WayPointInterface>();
			// Each line is first scanned for lon,lat,alt triples. Only when none is found is it
			// scanned for lon,lat pairs. "8.5,47.3,410" gives longitude 8500000, latitude 47300000
			// and altitude 410.
			for (Iterator<String> iterator = m_Coordinates.iterator(); iterator.hasNext();) {
				// Reset for each line, so one line written as pairs and another written as triples
				// are each read with the matching pattern.
				boolean bTriple = false;
				String strTemp = iterator.next();
				// find() walks every match on the line, so several space-separated tuples on one
				// line each become a point.
				Matcher matcher = m_TriplePattern.matcher(strTemp);
				while (matcher.find()) {
					// Each match is split at its commas into longitude, latitude and altitude, in
					// that order.
					String[] strParts = matcher.group(0).split(",");
					// The int cast truncates toward zero, dropping digits beyond the sixth decimal
					// place.
					int iLongitudeE6 = (int) (1E6 * Double.parseDouble(strParts[0]));
					int iLattitudeE6 = (int) (1E6 * Double.parseDouble(strParts[1]));
					// Altitude is truncated to whole units: 410.9 becomes 410.
					int iAltitude = (int) (Double.parseDouble(strParts[2]));
					// Plain coordinates carry no time, so Long.MIN_VALUE is passed as the time.
					waypoints.add(new WayPoint(Long.MIN_VALUE, new GeoPoint(iLattitudeE6,
							iLongitudeE6), iAltitude));
					bTriple = true;
				} // while

				// if not triple pattern, add coordinates
				if (!bTriple) {
					// Reached only when no triple matched, so "8.5,47.3" yields one point with
					// altitude 0.
					matcher = m_DualPattern.matcher(strTemp);
					while (matcher.find()) {
						String[] strParts = matcher.group(0).split(",");
						int iLongitudeE6 = (int) (1E6 * Double.parseDouble(strParts[0]));
						int iLattitudeE6 = (int) (1E6 * Double.parseDouble(strParts[1]));
						waypoints.add(new WayPoint(Long.MIN_VALUE, new GeoPoint(iLattitudeE6,
								iLongitudeE6), 0));
					} // while
				} // if( !bTriple ) {
			} // for

			// One point becomes a waypoint and several become an untimed track. An empty element
			// adds nothing.
			if (1 == waypoints.size()) {
				// simply add waypoint
				m_WayPoints.add(waypoints.iterator().next());
			} // if
			else if (waypoints.size() > 1) {
				// create track
				Track track = new Track(waypoints);

				// add track to list
				m_Tracks.add(track);
			}
			// Emptied so the next coordinates element starts fresh.
			m_Coordinates.clear();
		} // else if

		// Lowered for every end tag, including tags forwarded to the track and the tag that ends
		// the context, so ids stay paired with their start tags.
		this.m_iElementId--;
	} // endElement

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may split text anywhere. Chunks are appended until a newline closes a line.
		if (m_context != null) {
			m_context.characters(ch, start, length);
		} // if
		else if (m_bHereComesCoordinates) {
			// Text is gathered only inside a coordinates element outside any track. Whitespace
			// between other elements is ignored.
			if (m_strTempVal != null)
				m_strTempVal += new String(ch, start, length);
			else
				m_strTempVal = new String(ch, start, length);
			// Coordinates can arrive in separate chunks. Once a chunk ends with a
			// new line character, the collected text is added to the coordinates
			// and the temp value is cleared.
			if( m_strTempVal.endsWith("\n"))
			{
				this.m_Coordinates.add(m_strTempVal);
				m_strTempVal = null;
			}
		} // else if
	} // characters

	/**
	 * GetVersion and GetCreator return an empty string for every file.
	 */
	public String GetVersion() {
		return "";
	} // GetVersion

	public String GetCreator() {
		return "";
	} // GetCreator

	@Override
	public TrackInterface GetFirstTrack() {
		// Returns null when no track was found.
		return this.m_Tracks.iterator().hasNext() ? this.m_Tracks.iterator()
				.next() : null;
	} // GetFirstTrack

	@Override
	public RouteInterface GetFirstRoute() {
		// Null when the route list is empty. Like the other getters, this needs an earlier Parse
		// to have created the list.
		return this.m_Routes.iterator().hasNext() ? this.m_Routes.iterator()
				.next() : null;
	} // GetFirstRoute

	@Override
	public ParserFile GetFile() {
		return this.m_file;
	} // GetFile

	@Override
	public String GetInformation(boolean bKm, Resources resources) {
		// Assembles file, error, track, route and waypoint sections from format strings in the
		// resources.
		String strFileInfo = String.format(resources.getString(R.string.info_file), m_file
				.GetCompletePath());
		// Stays empty when the last Parse ended without an exception, so no error section appears.
		String strError = "";
		if (m_strParseError != null)
			strError = String.format(resources.getString(R.string.info_parser_error), m_strParseError);
		String strTracks = "";
		String strRoutes = "";
		// Numbers tracks from 1 in list order and is reset to 1 for the routes below.
		int i = 1;
		// Tracks
		for (Iterator<TrackInterface> iterator = m_Tracks.iterator(); iterator.hasNext();) {
			TrackInterface track = iterator.next();
			strTracks += String.format(resources.getString(R.string.info_track), i);
			if (track.GetName() != null)
				strTracks += String.format(resources.getString(R.string.info_track_name), track
						.GetName());
			if (track.GetDescription() != null)
				strTracks += String.format(resources.getString(R.string.info_track_description),
						track.GetDescription());
			if (bKm) {
				// Distances are in metres, so 2500 m is shown as 2.5 km.
				strTracks += String.format(resources.getString(R.string.info_length_km), track
						.GetDistance() / 1000.);
				strTracks += String.format(resources.getString(R.string.info_altitudes_m), track
						.GetMinAltitude(), track.GetMaxAltitude());
				strTracks += String.format(resources.getString(R.string.info_start_end_altitudes_m),
						track.GetStartAltitude(), track.GetEndAltitude());
				// Climb and descent are truncated to whole metres.
				strTracks += String.format(resources.getString(R.string.info_climb_descend_altitudes_m),
						(int)track.GetClimb(), (int)track.GetDescend());
			} // if
			else {
				// 5000 m gives 0.621371192237334 * 5 = 3.11 miles.
				strTracks += String.format(resources.getString(R.string.info_length_miles),
						m_dMILEPERKM * track.GetDistance() / 1000.);
				// Feet are truncated: 100 m gives 328 ft.
				strTracks += String.format(resources.getString(R.string.info_altitudes_ft),
						(int) (m_dFEETPERMETER * track.GetMinAltitude()),
						(int) (m_dFEETPERMETER * track.GetMaxAltitude()));
				strTracks += String.format(resources.getString(R.string.info_start_end_altitudes_ft),
						(int) (m_dFEETPERMETER * track.GetStartAltitude()),
						(int) (m_dFEETPERMETER * track.GetEndAltitude()));
				strTracks += String.format(resources.getString(R.string.info_climb_descend_altitudes_ft),
						(int)(m_dFEETPERMETER * track.GetClimb()),
						(int)(m_dFEETPERMETER * track.GetDescend()));
			} // else
			i++;
		} // for
		// Routes
		i = 1;
		for (Iterator<RouteInterface> iterator = m_Routes.iterator(); iterator.hasNext();) {
			RouteInterface route = iterator.next();

			strRoutes += String.format(resources.getString(R.string.info_route), i);
			if (bKm)
				strRoutes += String.format(resources.getString(R.string.info_length_km), route
						.GetDistance() / 1000.);
			else
				strRoutes += String.format(resources.getString(R.string.info_length_miles),
						m_dMILEPERKM * route.GetDistance() / 1000.);
			i++;
		} // for
		// Waypoints
		String strWaypoints = String.format(resources.getString(R.string.info_waypoints),
				m_WayPoints.size());

		// The sections are joined without separators, so any line breaks have to come from the
		// format strings.
		return strFileInfo + strError + strTracks + strRoutes + strWaypoints;
	} // GetInformation

	@Override
	public List<WayPointInterface> GetWayPoints() {
		// Returns the live list rather than a copy. Null before the first Parse.
		return this.m_WayPoints;
	}

	@Override
	public int GetMinLattitudeE6() {
		// These bounds cover standalone waypoints only. With none, min is MAX_VALUE and max is
		// MIN_VALUE.
		return m_iMinLattitudeE6;
	}

	@Override
	public int GetMaxLattitudeE6() {
		return m_iMaxLattitudeE6;
	}

	@Override
	public int GetMinLongitudeE6() {
		return m_iMinLongitudeE6;
	}

	@Override
	public int GetMaxLongitudeE6() {
		return m_iMaxLongitudeE6;
	}
} // class KMLParser
