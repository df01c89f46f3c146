/*
 * Parses an IGC flight log line by line, from a bundled asset or from a file read into a string.
 * Each line is tried in turn as a B fix, an H header, a C task point or a takeoff/landing stamp.
 * Every match goes to a handler that updates shared fields: bounds, altitude extremes, distance,
 * climb, descent, speed, duration and takeoff/landing detection for fixes; route bounds and
 * distance for task points; and header fields for headers. ParseHeader is a short pass over the
 * start of the file that stops at the first dated fix. Parse rereads the whole file after clearing
 * the extra header text and the track list. The inner Track and Route classes are live views over
 * these fields, and GetInformation joins them into one text summary.
 */
package IGCParser;

import Parser.ParserCallbackInterface;
import Parser.ParserFile;
import Parser.ParserHelper;
import Parser.ParserInterface;
import Parser.RouteInterface;
import Parser.TrackInterface;
import Parser.WayPointInterface;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.taldenor.TrackBrowser.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an IGC flight log: B records form the track, C records the task route, H records the
 * header, and takeoff, landing, distance and altitude figures are derived while reading.
 */
public final class IGCParser implements ParserInterface 
{
	/**
	 * Used only for display in GetInformation, where metre values are multiplied and then
	 * truncated.
	 */
	private static final double m_dFEETPERMETER = 3.2808399;
	private static final double m_dMILEPERKM    = 0.621371192237334;
	
	// Takeoff is detected when speed exceeds this value in m/s (6 km/h)
	private static final float 	m_fSpeedTreshold = 1.6666666f;
	
	// TakeOff or landing should at least last for this many seconds
	private static int m_iTimeTreshold = 20;
	
	// Candidate variables for takeoff or landing
	BRecord m_TakeOffCandidate = null;
	/**
	 * The first slow accepted fix after takeoff. It is replaced whenever speed climbs back over
	 * the threshold.
	 */
	BRecord m_LandingCandidate = null;
	
	// Take off time in milliseconds since the file's first B-Record
	private long m_lTakeOffTime = Long.MIN_VALUE;
	
	// Landing time in milliseconds since the file's first B-Record
	private long m_lLandingTime = Long.MIN_VALUE;
	
	private ParserFile m_file = null;
	/**
	 * Accepted B records in file order. Track.GetWayPoints returns this list itself.
	 */
	private List<WayPointInterface> m_TrackRecords = new ArrayList<WayPointInterface>();
	/**
	 * Accepted C records in file order. GetWayPoints and Route.GetWayPoints both return this same
	 * list.
	 */
	private List<WayPointInterface> m_RouteRecords = new ArrayList<WayPointInterface>();
	/**
	 * The previous accepted fix, used to derive the distance, speed and climb of the next one. It
	 * is set back to null at the end of each pass.
	 */
	private BRecord m_PrevBRecord = null;
	/**
	 * The previous accepted task point, used for leg distances. It is also reset after each pass.
	 */
	private CRecord m_PrevCRecord = null;
	/**
	 * The day parsed from the DTE header, passed into each new BRecord. It is cleared after each
	 * pass, so a pass must read the header again before its fixes to get it.
	 */
	private Date m_FirstDateWithoutTime = null;
	/**
	 * Date of the first accepted fix that has one. It is the origin for the relative takeoff and
	 * landing times and the stop condition of ParseHeader, and it survives between passes.
	 */
	private Date m_FirstDate = null;

	private String m_strPilot = "";
	private String m_strGliderType = "";
	private String m_strGliderId = "";
	private String m_strOther = "";
	private String m_strDate = "";
	/**
	 * Whole seconds: the relative time of the last timed fix, divided by 1000 and truncated.
	 */
	private int m_iDuration = 0;
	/**
	 * Sentinels stay in place if no valid record is loaded and are then reported as they are.
	 */
	private int m_iMinAltitude = Integer.MAX_VALUE;
	private int m_iMaxAltitude = Integer.MIN_VALUE;
	private int m_iMinLattitudeE6 = Integer.MAX_VALUE;
	private int m_iMaxLattitudeE6 = Integer.MIN_VALUE;
	private int m_iMinLongitudeE6 = Integer.MAX_VALUE;
	private int m_iMaxLongitudeE6 = Integer.MIN_VALUE;
	private int m_iMinRouteLattitudeE6 = Integer.MAX_VALUE;
	private int m_iMaxRouteLattitudeE6 = Integer.MIN_VALUE;
	private int m_iMinRouteLongitudeE6 = Integer.MAX_VALUE;
	private int m_iMaxRouteLongitudeE6 = Integer.MIN_VALUE;
	/**
	 * The highest speed in m/s among accepted fixes, taken from the value read after each distance
	 * call.
	 */
	private double m_dMaxSpeed = 0.0;
	/**
	 * Route and track distances are sums of leg lengths in metres, which GetInformation divides by
	 * 1000.
	 */
	private float m_fRouteDistance = 0.0f;
	private float m_fTrackDistance = 0.0f;
	private int	m_iStartAltitude = Integer.MAX_VALUE;
	private int	m_iEndAltitude = Integer.MAX_VALUE;
	private float m_fClimb   = 0.0f;
	private float m_fDescent = 0.0f;

	/**
	 * Compiled once from the record classes. Matching uses find, so a pattern matches anywhere in
	 * a line unless it is anchored itself.
	 */
	private static final Pattern m_Bpattern = Pattern.compile(BRecord.GetPattern());
	private static final Pattern m_Cpattern = Pattern.compile(CRecord.GetPattern());
	private static final Pattern m_Hpattern = Pattern.compile(HRecord.GetPattern());
	/**
	 * Matches the tag followed by two 14-digit stamps separated by a comma. Parse relies on the
	 * tag sitting at the start of the line.
	 */
	private static final Pattern m_CUpattern = Pattern.compile("LMCU::TKOFFLAND:1,[0-9]{14},[0-9]{14}");
	
	private static final SimpleDateFormat m_dateFormat = new SimpleDateFormat("E dd MMM yyyy"); 
	/**
	 * Parses the two-digit-year DTE value in the default time zone. It is shared by all instances.
	 */
	private static final DateFormat m_Formatter = new SimpleDateFormat("ddMMyy");

	private static final String TAG = "IGCParser";
	
	/**
	 * Time of the last timed B record, passed into each new BRecord.
	 */
	long m_lPrevAbsTime = Long.MIN_VALUE;
	/**
	 * Relative milliseconds of the last timed fix. It starts at 0 and is passed into each new
	 * BRecord together with the absolute time.
	 */
	long m_lPrevRelTime = 0L;
	
	
	
	// Constructor
	public IGCParser(ParserFile file)
	{
		m_file = file;
	}

	
	// Parse method
	@Override
	public void Parse(ParserCallbackInterface cb, AssetManager mgr) {
		// After ParseHeader the header and the first fix are read again, so they are not kept twice.
		m_strOther = "";
		m_TrackRecords.clear();
		try {
			String strNewLine;
			BufferedReader br;
			// The bundled sample is recognised by this exact path and read from the app assets
			// instead of the file system.
			if(m_file.GetCompletePath().contentEquals("/Assets/IGCBrowserSample.igc"))
			{
				// The asset is decoded as UTF-8.
				br = new BufferedReader(new InputStreamReader(mgr.open("IGCBrowserSample.igc"), "UTF-8"));
			}
			else
			{
				// Other files are read completely into memory first, then split into lines by the
				// reader.
				String strContents = ParserHelper.ReadFileAsString(m_file.GetCompletePath());
				br = new BufferedReader(new StringReader(strContents));
			}
			
			// Cancellation is checked before every line; a cancelled parse keeps whatever was
			// loaded so far.
			while ((((strNewLine = br.readLine()) != null))
				  && !cb.CheckCancel()
				  ) {
			
	    		// First check to see if it is a B Record
	    		Matcher Bmatcher = m_Bpattern.matcher(strNewLine);
	    		// Each line is handled by at most one branch, tried in the order B, H, C, then the
	    		// takeoff/landing line.
	    		if (Bmatcher.find()) {
	    			// The second argument stays true until a fix has supplied the first date.
	    			BRecord record = new BRecord(strNewLine.trim(), m_FirstDate == null, m_FirstDateWithoutTime, m_lPrevAbsTime, m_lPrevRelTime);
	    			BRecordLoaded(record);
	    	    }
	    		else {
	    			Matcher Hmatcher = m_Hpattern.matcher(strNewLine);
	    			if (Hmatcher.find()) {
	    				HRecord record = new HRecord(strNewLine.trim());
	    				HRecordLoaded(record);
	    			}
	    			else {
		    			Matcher Cmatcher = m_Cpattern.matcher(strNewLine);
		    			if (Cmatcher.find()) {
		    				CRecord record = new CRecord(strNewLine.trim());
		    				CRecordLoaded(record);
		    			}
		    			else {
		    				Matcher CUmatcher = m_CUpattern.matcher(strNewLine);
		    				// Only honoured once a dated B record has been seen, because both
		    				// times are stored as offsets from m_FirstDate.
		    				if (CUmatcher.find() && (m_FirstDate != null)){
		    					try {
			    					DateFormat takeOffLandingFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			    					// The offsets assume the line begins with the tag:
			    					// "LMCU::TKOFFLAND:1," is 18 characters, so the takeoff stamp
			    					// is 18..31, a comma is at 32 and the landing stamp is 33..46.
			    					String strTakeoff = strNewLine.substring(18,32);
			    					String strLanding = strNewLine.substring(33,47);
		    						// A stamp from this line replaces any detected time, stored
		    						// relative to the first B record's date, like the detected
		    						// values.
		    						m_lTakeOffTime = takeOffLandingFormat.parse(strTakeoff).getTime() - m_FirstDate.getTime();
		    						m_lLandingTime = takeOffLandingFormat.parse(strLanding).getTime() - m_FirstDate.getTime();
		    					}
		    					catch (Exception e){
		    						// A failing stamp is only logged. If the landing stamp fails
		    						// after the takeoff one parsed, the takeoff value has already
		    						// been replaced.
		    						Log.e(TAG, e.getMessage());
		    					}
		    				}
		    			}
	    			}
	    		}
			}
			br.close();
		}
		catch (Exception e) {
			// Read errors are only printed. Everything gathered before the error stays in the
			// fields.
			System.err.println("Error: " + e);
		}
		// Cleared so a later pass does not chain distance or climb onto this pass's last point;
		// m_FirstDate is kept.
		m_PrevBRecord = null;
		m_PrevCRecord = null;
		m_FirstDateWithoutTime = null;
	}

	
	/**
	 * Folds one fix into the running track state: bounds, altitude range, distance, climb and
	 * descent, speed, takeoff and landing detection, and duration. The record is then added to the
	 * track list.
	 */
	private void BRecordLoaded(BRecord record){
		int iLatttideE6  = record.GetDecimalLattitudeE6();
		int iLongitudeE6 = record.GetDecimalLongitudeE6();
		
		// A zero latitude or longitude counts as no fix: the record is dropped entirely and leaves
		// bounds, statistics and the carried times unchanged.
		if ((iLatttideE6 != 0) && (iLongitudeE6 != 0)) {
			// Check date
			if((m_FirstDate == null) && (record.GetDate() != null)){
				// Only the first dated fix sets this. Later dates are ignored even if they differ.
				m_FirstDate = record.GetDate();
			}
			// Check geographic boundaries
			if (iLatttideE6 > m_iMaxLattitudeE6) m_iMaxLattitudeE6 = iLatttideE6;
			if (iLatttideE6 < m_iMinLattitudeE6) m_iMinLattitudeE6 = iLatttideE6;
			if (iLongitudeE6 > m_iMaxLongitudeE6) m_iMaxLongitudeE6 = iLongitudeE6;
			if (iLongitudeE6 < m_iMinLongitudeE6) m_iMinLongitudeE6 = iLongitudeE6;
			
			// Check altitude
			int iAltitude = record.GetAltitude();
			if (iAltitude > m_iMaxAltitude) {
				m_iMaxAltitude = iAltitude;
			}
			if (iAltitude < m_iMinAltitude) {
				m_iMinAltitude = iAltitude;
			}
			
			// Determine speed
			double dSpeed = 0.0; // m/s
			if (m_PrevBRecord != null) {
				//Track distance is the sum of distance accros all BRecod points
				double dDistance = ParserHelper.DetermineDistanceAndSpeed(m_PrevBRecord, record);
				m_fTrackDistance += dDistance;
				
				// Read after the distance call for this pair; the first accepted record keeps
				// speed 0, so it can never start takeoff.
				dSpeed = record.GetSpeed();
				
				// Accumulate altitude lost and gained
				if (m_PrevBRecord.GetAltitude() > record.GetAltitude()){
					// Example: a previous altitude of 850 and a current one of 840 add 10 to
					// descent. Equal altitudes add 0 to climb.
					m_fDescent += m_PrevBRecord.GetAltitude() - record.GetAltitude();
				} else {
					m_fClimb += record.GetAltitude() - m_PrevBRecord.GetAltitude();
				}
			} else {
				// Start altitude is the first accepted fix; until then both start and end stay at
				// Integer.MAX_VALUE.
				m_iStartAltitude = record.GetAltitude();
			}
			m_iEndAltitude = record.GetAltitude();
			
			// Determine takeoff
			if (Long.MIN_VALUE == m_lTakeOffTime) {
				// Takeoff is a small state machine: wait for a fast fix, keep it as the candidate,
				// then confirm once fixes stay fast for more than the time threshold. Any slow fix
				// drops the candidate.
				if (m_TakeOffCandidate == null) {
					// Wait for m_fSpeedTreshold
					if (dSpeed > m_fSpeedTreshold) {
						m_TakeOffCandidate = record;
					}
				}
				else {
					// Takeoff is in progress
					// Check if speed goes below treshold
					if (record.GetSpeed() > m_fSpeedTreshold) {
						// Whole seconds, truncated: a candidate at 100000 ms and a record at
						// 121000 ms gives 21 s, which exceeds 20; 120999 ms gives 20 and does not.
						int iSecondsMoving = (int)((record.GetRelTime() - m_TakeOffCandidate.GetRelTime()) / 1000);
						if (iSecondsMoving > m_iTimeTreshold) {
							// Takeoff is the record that completes the 20 s, while landing (below)
							// is the candidate record where stillness began.
							m_lTakeOffTime = record.GetRelTime();
						}
					}
					else {
						// Speed below treshold, reset TakeOffCandidate
						m_TakeOffCandidate = null;
					}
				}
			}
			
			// Determine landing if takeoff has been detected
			if ((Long.MIN_VALUE != m_lTakeOffTime) && (Long.MIN_VALUE == m_lLandingTime) ) {
				// Landing detection starts only after takeoff is known and stops once a landing
				// time is set.
				if (m_LandingCandidate == null) {
					// Wait for speed to drop below threshold
					if (dSpeed < m_fSpeedTreshold) {
						m_LandingCandidate = record;
					}
				}
				else {
					// Candidate variable is set, check if on ground for long enough
					if (dSpeed < m_fSpeedTreshold) {
						// Example: a candidate at 500000 ms and a slow fix at 521500 ms give 21 s,
						// which is over 20, so landing is set to 500000.
						int iSecondsStill = (int)((record.GetRelTime() - m_LandingCandidate.GetRelTime()) / 1000);
						if (iSecondsStill > m_iTimeTreshold ){
							m_lLandingTime = m_LandingCandidate.GetRelTime();
						}
					}
					else {
						// Reset landing candiate variable
						m_LandingCandidate = null;
					}
				}
			}
			
			// Reset landing if necessary
			if ((Long.MIN_VALUE != m_lLandingTime) && (dSpeed > m_fSpeedTreshold)) {
				// Any fast fix after a landing clears it, including a landing set from a stamp
				// line, so only a stop at the end of the flight remains.
				m_lLandingTime = Long.MIN_VALUE;
			}
			
			// Track maximum speed
			if (dSpeed > m_dMaxSpeed){
				m_dMaxSpeed = dSpeed;
			}
			
			// Update Duration
			if (Long.MIN_VALUE != record.GetRelTime()){
				// Untimed fixes, whose relative time is Long.MIN_VALUE, change neither the
				// duration nor the times carried into the next BRecord.
				m_iDuration = (int)(record.GetRelTime() / 1000);
				m_lPrevAbsTime = record.GetAbsTime();
				m_lPrevRelTime = record.GetRelTime();
			}

			m_PrevBRecord = record;
			// Only fixes with both coordinates nonzero reach the list, so its size can be smaller
			// than the number of B lines.
			m_TrackRecords.add(record);
		}
	}
	
	/**
	 * Task points with both coordinates nonzero widen the route bounds and add their leg from the
	 * previous point. Example: three points with legs of 4000 m and 6000 m give 10000 m.
	 */
	private void CRecordLoaded(CRecord record){
		int iLatttideE6  = record.GetDecimalLattitudeE6();
		int iLongitudeE6 = record.GetDecimalLongitudeE6();

		if ((iLatttideE6 != 0) && (iLongitudeE6 != 0)) {
			// Check geographic boundaries
			if (iLatttideE6 > m_iMaxRouteLattitudeE6) m_iMaxRouteLattitudeE6 = iLatttideE6;
			if (iLatttideE6 < m_iMinRouteLattitudeE6) m_iMinRouteLattitudeE6 = iLatttideE6;
			if (iLongitudeE6 > m_iMaxRouteLongitudeE6) m_iMaxRouteLongitudeE6 = iLongitudeE6;
			if (iLongitudeE6 < m_iMinRouteLongitudeE6) m_iMinRouteLongitudeE6 = iLongitudeE6;
			
			// Determine distance between points
			if (m_PrevCRecord != null) {
				//Task is a CRecordList and Route distance is the sum of distance accros all CRecord points
				double dDistance = ParserHelper.DetermineDistanceAndSpeed(m_PrevCRecord, record);
				m_fRouteDistance += dDistance;
			}
			m_PrevCRecord = record;
			m_RouteRecords.add(record);
		}
	}
	
	private void HRecordLoaded(HRecord record){
		// Keys are compared exactly and case-sensitively, and the last occurrence of a key wins.
		if (record.GetKey().equals("PLT")) {
			m_strPilot = record.GetValue();
		}
		else if (record.GetKey().equals("GTY")) {
			m_strGliderType = record.GetValue();
		}
		else if (record.GetKey().equals("DTE")) {
			// The raw text is kept for display even when it does not parse as a date.
			m_strDate = record.GetValue();
			if (m_strDate != null){
				try {
					// DTE is day, month and two-digit year, e.g. "150712"; an unparsable value
					// leaves the previous date in place.
					m_FirstDateWithoutTime = m_Formatter.parse(m_strDate);
				}
				catch (ParseException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
		else if (record.GetKey().equals("GID")) {
			m_strGliderId = record.GetValue();
		}
		else {
			// Any other header key is appended on its own line after the known fields.
			m_strOther += "\n" + record.GetKey() + ": " + record.GetValue();
		}
	}
	
	@Override
	public TrackInterface GetFirstTrack() {
		// Every call returns a new view bound to this parser, never null, even when no fix was
		// read.
		return new Track();
	}

	@Override
	public RouteInterface GetFirstRoute() {
		// Likewise a new view over the route fields on every call.
		return new Route();
	}

	@Override
	public ParserFile GetFile() {
		return m_file;
	}

	@Override
	public String GetInformation(boolean bKm, Resources resources) {
		String strFileInfo = String.format(resources.getString(R.string.info_file), m_file.GetCompletePath());
		// The header block is built in English directly rather than from resources, and unknown
		// keys follow the four known fields.
		String strHeader = "\n== IGC Header ==\nDate: " + m_strDate + "\nPilot: " + m_strPilot + "\nGliderType: " + m_strGliderType + "\nGliderId: " + m_strGliderId + m_strOther + "\n";
		String strTask  = resources.getString(R.string.info_task);
		
		// Only task points with a description add a line, one per point.
		for (WayPointInterface record : m_RouteRecords) {
			if (record.GetDescription() != null){
				strTask += record.GetDescription() + "\n";
			}
		}
		// The length line appears only for a positive total, so a task with fewer than two points
		// shows none.
		if (m_fRouteDistance > 0.0f) {
			if (bKm) {
				strTask += String.format(resources.getString(R.string.info_length_km), (m_fRouteDistance/1000.0));
			} else {
				// Metres to kilometres to miles: 10000 m gives about 6.21 mi.
				strTask += String.format(resources.getString(R.string.info_length_miles), (m_fRouteDistance*m_dMILEPERKM/1000.0));
			}
		}
		// Example: 3725 s gives 1 h, (3725 - 3600) / 60 = 2 min and 3725 % 60 = 5 s.
		String strDuration = String.format(resources.getString(R.string.info_duration),m_iDuration/3600,(m_iDuration-m_iDuration/3600*3600)/60,m_iDuration%60);
		
		if ((Long.MIN_VALUE != m_lTakeOffTime) && (Long.MIN_VALUE != m_lLandingTime)) {
			// Takeoff and landing is known, compute flight time
			int iDuration = (int)((m_lLandingTime / 1000) - (m_lTakeOffTime / 1000));
			// A zero or negative span, such as a landing stamp earlier than takeoff, adds no
			// flight time line.
			if (iDuration > 0) {
				strDuration += String.format(resources.getString(R.string.info_flight_duration),iDuration/3600,(iDuration - iDuration/3600*3600)/60,iDuration%60);
			}
		}
		
		if ((Long.MIN_VALUE != m_lTakeOffTime) && (m_FirstDate != null)) {
			// Adding the relative offset back to the first date gives the clock time of takeoff.
			Date takeOff = new Date(m_FirstDate.getTime() + m_lTakeOffTime);
			// Date.getHours and getMinutes give the time in the device's default time zone.
			strDuration += String.format(resources.getString(R.string.info_takeoff), takeOff.getHours(), takeOff.getMinutes());
		}
		
		if ((Long.MIN_VALUE != m_lLandingTime) && (m_FirstDate != null)) {
			Date landing = new Date(m_FirstDate.getTime() + m_lLandingTime);
			strDuration += String.format(resources.getString(R.string.info_landing), landing.getHours(), landing.getMinutes());
		}
		String strAltitudes;
		if (bKm) { 
			// If no fix was accepted, these print the integer sentinels unchanged.
			strAltitudes = String.format(resources.getString(R.string.info_altitudes_m), m_iMinAltitude, m_iMaxAltitude);
			strAltitudes += String.format(resources.getString(R.string.info_start_end_altitudes_m), m_iStartAltitude,m_iEndAltitude);
			strAltitudes += String.format(resources.getString(R.string.info_climb_descend_altitudes_m), (int)m_fClimb,(int)m_fDescent);
		}
		else {
			// Metres to feet, truncated: 1000 m gives 3280 ft.
			strAltitudes = String.format(resources.getString(R.string.info_altitudes_ft), (int)(m_iMinAltitude * m_dFEETPERMETER), (int)(m_iMaxAltitude * m_dFEETPERMETER));
			strAltitudes += String.format(resources.getString(R.string.info_start_end_altitudes_ft), (int)(m_dFEETPERMETER*m_iStartAltitude),(int)(m_dFEETPERMETER*m_iEndAltitude));
			strAltitudes += String.format(resources.getString(R.string.info_climb_descend_altitudes_ft), (int)(m_dFEETPERMETER*m_fClimb),(int)(m_dFEETPERMETER*m_fDescent));
		}
		return strFileInfo + strHeader + strDuration + strAltitudes + strTask;
	}

	@Override
	public int GetMinLattitudeE6() {
		// Parser-level bounds are those of the route (C records); the track's own bounds are on
		// Track.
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
	public List<WayPointInterface> GetWayPoints() {
		// The same list that Route.GetWayPoints returns.
		return m_RouteRecords;
	}
	
	/**
	 * A quick pass over the start of a file that fills the header fields and processes fixes until
	 * the first dated one, without reading task points or stamp lines. It opens the file the same
	 * way Parse does.
	 */
	public void ParseHeader(ParserCallbackInterface cb, AssetManager mgr)
	{
		try 
		{
			BufferedReader br;
			if(m_file.GetCompletePath().contentEquals("/Assets/IGCBrowserSample.igc"))
			{
				br = new BufferedReader(new InputStreamReader(mgr.open("IGCBrowserSample.igc"), "UTF-8"));
			}
			else
			{
				String strContents = ParserHelper.ReadFileAsString(m_file.GetCompletePath());
				br = new BufferedReader(new StringReader(strContents));
			}
			String strNewLine;
			// Counts every line read, not only matched ones.
			int iRecord = 0;

			// The header pass stops at the first dated B record or after 100 lines, counting every
			// line read, not just matches.
			while ((((strNewLine = br.readLine()) != null))
				  && !cb.CheckCancel()
				  && (null == m_FirstDate)
				  && (iRecord < 100)
			
				  ) 
			{
    		    
		    		// First check to see if it is a B Record
		    		Matcher Bmatcher = m_Bpattern.matcher(strNewLine);
		    		if (Bmatcher.find()) {
		    			BRecord record = new BRecord(strNewLine.trim(), m_FirstDate == null, m_FirstDateWithoutTime, m_lPrevAbsTime, m_lPrevRelTime);
		    			// The fix is fully processed: it updates bounds, altitude and start
		    			// altitude, is added to the track list, and may set m_FirstDate, which
		    			// ends the loop at the next check.
		    			BRecordLoaded(record);
		    	}
		    		else {
		    			Matcher Hmatcher = m_Hpattern.matcher(strNewLine);
		    			if (Hmatcher.find()) {
		    				HRecord record = new HRecord(strNewLine.trim());
		    				HRecordLoaded(record);
		    			}
		    		}
		    		iRecord++;
			}
			br.close();
		}
		catch (Exception e) {
			System.err.println("Error: " + e);
		}
		// The same reset as at the end of Parse, so the following Parse starts with no previous
		// fix.
		m_PrevBRecord = null;
		m_PrevCRecord = null;
		m_FirstDateWithoutTime = null;
	}

	// Internal track class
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
			return m_iDuration;
		}
		@Override
		public double GetMaxSpeed() {
			return m_dMaxSpeed;
		}

		@Override
		public String GetName() {
			// IGC tracks carry no name or description here; both are always null.
			return null;
		}

		@Override
		public String GetDescription() {
			return null;
		}

		@Override
		public float GetDistance() {
			// In metres, the sum of leg lengths between accepted fixes.
			return m_fTrackDistance;
		}


		@Override
		public Date GetStart() {
			// Null if no accepted fix carried a date.
			return m_FirstDate;
		}


		@Override
		public int GetStartAltitude() {
			// Integer.MAX_VALUE until the first accepted fix.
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
		
	} // End:  class Track

	// Internal route class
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
			// In metres. It stays 0 when fewer than two valid task points were read.
			return m_fRouteDistance;
		}
	} // End:  class Route

}
