/*
 * Reads an NMEA text file line by line, turning GGA sentences into track fixes and WPL sentences
 * into route waypoints. Parse matches each line, builds a GGARecord or WPLRecord and passes it to
 * GGARecordLoaded or WPLRecordLoaded. Those methods update running statistics held in the parser's
 * fields: bounding boxes, altitudes, distances, climb and descent, speed and duration. The inner
 * Track and Route classes keep no state of their own and return those fields, and GetInformation
 * formats them. The previous-record fields chain each fix to the one before, so records have to be
 * fed in file order.
 */
package NMEAParser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;
import Parser.ParserHelper;
import Parser.ParserInterface;
import Parser.RouteInterface;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.taldenor.TrackBrowser.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Line based parser for NMEA files, reading $GPGGA and $GPWPL sentences.
 */
public final class NMEAParser implements ParserInterface {

    /* feet per meter */
    private static final double m_dFEETPERMETER = 3.28083990d;

    /**
     * Both patterns are anchored with ^, so only sentences at the start of a line match.
     */
    private static final Pattern m_GGApattern = Pattern.compile(GGARecord.GetPattern());

    /**
     * Tried only on lines the GGA pattern did not match.
     */
    private static final Pattern m_WPLpattern = Pattern.compile(WPLRecord.GetPattern());

    /**
     * Accepted GGA fixes in file order. The capacity of 2000 only sizes the initial backing array.
     */
    private List<WayPointInterface> m_TrackRecords = new ArrayList<WayPointInterface>(2000);

    /**
     * Accepted WPL waypoints. This list is returned both as the parser's waypoints and as the
     * route's points.
     */
    private List<WayPointInterface> m_RouteRecords = new ArrayList<WayPointInterface>();

    /**
     * Seconds since the first fix, taken from the relative time of the latest accepted fix.
     */
    private int m_iDuration = 0;

    /**
     * Minimum fields start at MAX_VALUE and maximum fields at MIN_VALUE, so the first accepted
     * value replaces both. With no accepted fixes they keep these values.
     */
    private int m_iMinAltitude = Integer.MAX_VALUE;

    private int m_iMaxAltitude = Integer.MIN_VALUE;

    private int m_iMinLattitudeE6 = Integer.MAX_VALUE;

    private int m_iMaxLattitudeE6 = Integer.MIN_VALUE;

    private int m_iMinLongitudeE6 = Integer.MAX_VALUE;

    private int m_iMaxLongitudeE6 = Integer.MIN_VALUE;

    /**
     * Route bounds are kept apart from track bounds. The parser-level getters return these, while
     * Track returns the track bounds.
     */
    private int m_iMinRouteLattitudeE6 = Integer.MAX_VALUE;

    private int m_iMaxRouteLattitudeE6 = Integer.MIN_VALUE;

    private int m_iMinRouteLongitudeE6 = Integer.MAX_VALUE;

    private int m_iMaxRouteLongitudeE6 = Integer.MIN_VALUE;

    /**
     * Highest speed ParserHelper set on any fix. It starts at 0, so a file with a single fix
     * reports 0.
     */
    private double m_dMaxSpeed = 0;

    private float m_fRouteDistance = 0;

    private float m_fTrackDistance = 0;

    /**
     * Stays MAX_VALUE when no fix was accepted. Otherwise it is set from the first fix.
     */
    private int m_iStartAltitude = Integer.MAX_VALUE;

    /**
     * Overwritten by every accepted fix, so it ends as the altitude of the last one.
     */
    private int m_iEndAltitude = Integer.MAX_VALUE;

    /**
     * Climb and descent hold the sums of rising and falling altitude steps between consecutive
     * fixes.
     */
    private float m_fClimb = 0;

    private float m_fDescent = 0;

    /**
     * Null until the first accepted fix. Whether it is set decides if a fix starts the track or
     * extends it.
     */
    private GGARecord m_PrevGGARecord = null;

    private WPLRecord m_PrevWPLRecord = null;

    /**
     * MIN_VALUE tells GGARecord there is no previous fix, so the first relative time is 0.
     */
    long m_lPrevAbsTime = Long.MIN_VALUE;

    /**
     * Relative time of the previous fix, passed into the next GGARecord together with its absolute
     * time.
     */
    long m_lPrevRelTime = 0;

    /**
     * Date of the first fix that supplied one. While it is null, each new GGARecord is asked to
     * build a date.
     */
    private Date m_FirstDate = null;

    private ParserFile m_file = null;

    /**
     * Only stores the file. The fields are initialised here and never reset, so totals add up
     * across Parse calls on one instance.
     */
    public NMEAParser(ParserFile file) {
	super();
	m_file = file;
    }

    @Override
    public void Parse(ParserCallbackInterface cb, AssetManager assetManager) {
	String strNewLine = null;
	// try-with-resources closes the reader whether the loop ends, is cancelled or throws.
	try (BufferedReader br = new BufferedReader(new FileReader(m_file.GetCompletePath()))) {
	    // Cancelling stops reading but keeps the statistics gathered so far.
	    while ((null != (strNewLine = br.readLine())) && (false == cb.CheckCancel())) {
		Matcher GGAmatcher = m_GGApattern.matcher(strNewLine);
		// GGA is tried first; a line that matches it is never checked for WPL.
		if (GGAmatcher.find() == true) {
		    // The checksum stays attached to the last field. Only fields up to index 10 are read,
		    // so at least 11 are required.
		    String[] elements = GGAmatcher.group().trim().split(",");
		    if (elements.length >= 11) {
			// A malformed GGA line is reported and skipped, and reading continues with the next
			// line.
			try {
			    // A Date is built only until the first accepted fix has supplied one.
			    GGARecord record = new GGARecord(elements, m_FirstDate == null, m_lPrevAbsTime,
				    m_lPrevRelTime);
			    GGARecordLoaded(record);
			} catch (Exception e) {
			    System.err.println("GGARecord Error: " + e);
			}
		    }
		} else {
		    Matcher WPLmatcher = m_WPLpattern.matcher(strNewLine);
		    if (WPLmatcher.find() == true) {
			// WPL lines get no field-count check. An exception while building the record leaves
			// the read loop through the outer catch and keeps what was gathered.
			WPLRecord record = new WPLRecord(WPLmatcher.group().trim());
			WPLRecordLoaded(record);
		    }
		}
	    }
	} catch (Exception e) {
	    // The error is only printed; nothing is stored for GetInformation.
	    System.err.println("Parse Error: " + e);
	}
    }

    /**
     * A waypoint with a zero latitude or longitude is dropped entirely and changes neither bounds
     * nor distance.
     */
    private void WPLRecordLoaded(final WPLRecord record) {
	int iLatttideE6 = record.GetDecimalLattitudeE6();
	int iLongitudeE6 = record.GetDecimalLongitudeE6();
	if ((0 != iLatttideE6) && (0 != iLongitudeE6)) {
	    if (iLatttideE6 > m_iMaxRouteLattitudeE6) {
		m_iMaxRouteLattitudeE6 = iLatttideE6;
	    }
	    if (iLatttideE6 < m_iMinRouteLattitudeE6) {
		m_iMinRouteLattitudeE6 = iLatttideE6;
	    }
	    if (iLongitudeE6 > m_iMaxRouteLongitudeE6) {
		m_iMaxRouteLongitudeE6 = iLongitudeE6;
	    }
	    if (iLongitudeE6 < m_iMinRouteLongitudeE6) {
		m_iMinRouteLongitudeE6 = iLongitudeE6;
	    }
	    // The route distance is the sum of the legs between the waypoints.
	    if (null != m_PrevWPLRecord) {
		m_fRouteDistance += ParserHelper.DetermineDistanceAndSpeed(m_PrevWPLRecord, record);
	    }
	    m_PrevWPLRecord = record;
	    m_RouteRecords.add(record);
	}
    }

    private void GGARecordLoaded(final GGARecord record) {
	int iLatttideE6 = record.GetDecimalLattitudeE6();
	int iLongitudeE6 = record.GetDecimalLongitudeE6();
	// A zero latitude or longitude is treated as no fix. The record is dropped and does not
	// advance times, distance or bounds.
	if ((0 != iLatttideE6) && (0 != iLongitudeE6)) {
	    if ((null == m_FirstDate) && (null != record.GetDate())) {
		m_FirstDate = record.GetDate();
	    }
	    // bounding box
	    if (iLatttideE6 > m_iMaxLattitudeE6) {
		m_iMaxLattitudeE6 = iLatttideE6;
	    }
	    if (iLatttideE6 < m_iMinLattitudeE6) {
		m_iMinLattitudeE6 = iLatttideE6;
	    }
	    if (iLongitudeE6 > m_iMaxLongitudeE6) {
		m_iMaxLongitudeE6 = iLongitudeE6;
	    }
	    if (iLongitudeE6 < m_iMinLongitudeE6) {
		m_iMinLongitudeE6 = iLongitudeE6;
	    }

	    // Min and max include the first fix, so a single fix sets both to its altitude.
	    int iAltitude = record.GetAltitude();
	    if (iAltitude > m_iMaxAltitude) {
		m_iMaxAltitude = iAltitude;
	    }
	    if (iAltitude < m_iMinAltitude) {
		m_iMinAltitude = iAltitude;
	    }

	    if (null != m_PrevGGARecord) {
		// Speed is compared after this call, so the comparison relies on the call having set the
		// record's speed.
		double dDistance = ParserHelper.DetermineDistanceAndSpeed(m_PrevGGARecord, record);
		m_fTrackDistance += dDistance;
		if (record.GetSpeed() > m_dMaxSpeed) {
		    m_dMaxSpeed = record.GetSpeed();
		}
		// Every altitude change counts, and equal altitudes add zero to climb.
		if (m_PrevGGARecord.GetAltitude() > record.GetAltitude()) {
		    m_fDescent += (m_PrevGGARecord.GetAltitude() - record.GetAltitude());
		} else {
		    m_fClimb += (record.GetAltitude() - m_PrevGGARecord.GetAltitude());
		}
	    } else {
		// The first accepted fix sets the start altitude; later fixes never change it.
		m_iStartAltitude = record.GetAltitude();
	    }
	    m_iEndAltitude = record.GetAltitude();
	    // GGARecord never leaves relative time at MIN_VALUE, so this always runs for GGA fixes.
	    // Duration is kept in whole seconds.
	    if (Long.MIN_VALUE != record.GetRelTime()) {
		// Integer division drops the fraction, so a relative time of 3725999 gives 3725.
		m_iDuration = (int) (record.GetRelTime() / 1000);
		m_lPrevAbsTime = record.GetAbsTime();
		m_lPrevRelTime = record.GetRelTime();
	    }
	    m_PrevGGARecord = record;
	    m_TrackRecords.add(record);
	}

    }

    @Override
    public List<WayPointInterface> GetWayPoints() {
	// Route waypoints, not track fixes, are returned as the parser's waypoints.
	return m_RouteRecords;
    }

    @Override
    public TrackInterface GetFirstTrack() {
	// Track and Route read this parser's fields directly, so they reflect later parsing.
	// GetWayPoints returns the live list.
	return new Track();
    }

    @Override
    public RouteInterface GetFirstRoute() {
	// Returns a fresh Route view on each call; all views share this parser's fields.
	return new Route();
    }

    @Override
    public ParserFile GetFile() {
	return m_file;
    }

    /**
     * Seconds in day: 24 (h) 60 (min) 60 (s) 86400 (s) Seconds in hour: 3600
     * (s)
     */
    @Override
    public String GetInformation(boolean bKm, Resources resources) {
	String strFileInfo = String.format(resources.getString(R.string.info_file), m_file.GetCompletePath());
	String strAltitudes;
	// Hours, minutes and seconds come from m_iDuration, so 3725 s gives 1, 2 and 5.
	String strDuration = String.format(resources.getString(R.string.info_duration), (m_iDuration / 3600),
		(m_iDuration - ((m_iDuration / 3600) * 3600)) / 60, m_iDuration % 60);
	// With no accepted fixes, the altitude fields still hold MAX_VALUE and MIN_VALUE and are
	// printed as those values.
	if (bKm) {
	    strAltitudes = String
		    .format(resources.getString(R.string.info_altitudes_m), m_iMinAltitude, m_iMaxAltitude);
	    strAltitudes += String.format(resources.getString(R.string.info_start_end_altitudes_m), m_iStartAltitude,
		    m_iEndAltitude);
	    strAltitudes += String.format(resources.getString(R.string.info_climb_descend_altitudes_m), (int) m_fClimb,
		    (int) m_fDescent);
	} else {
	    // Stored altitudes are in meters and are converted to feet only for display.
	    strAltitudes = String.format(resources.getString(R.string.info_altitudes_ft),
		    (int) (m_iMinAltitude * m_dFEETPERMETER), (int) (m_iMaxAltitude * m_dFEETPERMETER));
	    strAltitudes += String.format(resources.getString(R.string.info_start_end_altitudes_ft),
		    (int) (m_dFEETPERMETER * m_iStartAltitude), (int) (m_dFEETPERMETER * m_iEndAltitude));
	    strAltitudes += String.format(resources.getString(R.string.info_climb_descend_altitudes_ft),
		    (int) (m_dFEETPERMETER * m_fClimb), (int) (m_dFEETPERMETER * m_fDescent));
	}
	// No distance, speed or waypoint count is included in this text.
	return strFileInfo + strDuration + strAltitudes;
    }

    /**
     * Its bounds are the GGA track bounds, unlike the parser-level getters, which return the WPL
     * route bounds.
     */
    class Track implements TrackInterface {

	@Override
	public List<WayPointInterface> GetWayPoints() {
	    return m_TrackRecords;
	}

	@Override
	public int GetMinAltitude() {
	    return m_iMinAltitude;
	}

	@Override
	public int GetMaxAltitude() {
	    return m_iMaxAltitude;
	}

	@Override
	public int GetMinLattitudeE6() {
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

	@Override
	public int GetDuration() {
	    // Whole seconds from the first fix to the last accepted one.
	    return m_iDuration;
	}

	@Override
	public double GetMaxSpeed() {
	    return m_dMaxSpeed;
	}

	@Override
	public String GetName() {
	    return null;
	}

	@Override
	public String GetDescription() {
	    return null;
	}

	@Override
	public float GetDistance() {
	    return m_fTrackDistance;
	}

	@Override
	public Date GetStart() {
	    // Null when no accepted fix supplied a date.
	    return m_FirstDate;
	}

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
    }

    /**
     * A file with only GGA sentences leaves these at MAX_VALUE and MIN_VALUE.
     */
    @Override
    public int GetMinLattitudeE6() {
	return m_iMinRouteLattitudeE6;
    }

    @Override
    public int GetMaxLattitudeE6() {
	return m_iMaxRouteLattitudeE6;
    }

    @Override
    public int GetMinLongitudeE6() {
	return m_iMinRouteLongitudeE6;
    }

    @Override
    public int GetMaxLongitudeE6() {
	return m_iMaxRouteLongitudeE6;
    }

    /**
     * Its distance is the sum of the legs between consecutive accepted waypoints.
     */
    class Route implements RouteInterface {

	@Override
	public List<WayPointInterface> GetWayPoints() {
	    return m_RouteRecords;
	}

	@Override
	public int GetMinLattitudeE6() {
	    return m_iMinRouteLattitudeE6;
	}

	@Override
	public int GetMaxLattitudeE6() {
	    return m_iMaxRouteLattitudeE6;
	}

	@Override
	public int GetMinLongitudeE6() {
	    return m_iMinRouteLongitudeE6;
	}

	@Override
	public int GetMaxLongitudeE6() {
	    return m_iMaxRouteLongitudeE6;
	}

	@Override
	public float GetDistance() {
	    return m_fRouteDistance;
	}
    }

}
