/*
 * Numeric and text helpers shared by the parsers: great-circle distance between GeoPoints,
 * per-waypoint speed and running distance, timestamp parsing to a Date or to a millisecond time of
 * day, and reading a whole file into a String. ParseDateToLong returns Long.MIN_VALUE on failure,
 * and DetermineDistanceAndSpeed treats that value as a missing time, leaving speed at zero.
 */
package Parser;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class 	ParserHelper
{
	final private static String 	TAG = "ParserHelper";
	final private static DateFormat m_Formatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Call with consecutive waypoints in order: the current point's distance becomes the previous
	 * point's running total plus this leg, and speed is metres per whole second; the leg length in
	 * metres is returned.
	 */
	static public 	float	DetermineDistanceAndSpeed(WayPointInterface wpPrev, WayPointInterface wpCurr)
	{
		float	fDistance = DistFrom(wpCurr.GetGeoPoint(), wpPrev.GetGeoPoint());
		float	fSpeed = 0;
		
		if((Long.MIN_VALUE != wpPrev.GetRelTime()) && (Long.MIN_VALUE != wpCurr.GetRelTime()))
		{
			// The span is truncated to whole seconds, so 1,500 ms counts as 1 s and anything under
			// 1 s becomes zero, which leaves speed at 0.
			int iTimeSpan = (int)((wpCurr.GetRelTime() - wpPrev.GetRelTime()) / 1000);
			
			if(iTimeSpan > 0)
				fSpeed = fDistance / iTimeSpan;
		}
		wpCurr.SetSpeed(fSpeed);
		wpCurr.SetDistance(wpPrev.GetDistance() + fDistance);
		
		return fDistance;
	}
	

	// Haversine distance between two points
	static 	public float DistFrom(GeoPoint point1, GeoPoint point2) 
	{
	    // 6378137 m is the WGS84 equatorial radius.
	    double earthRadius = 6378137.0; //meters
	    // E6 values are microdegrees, e.g. 52500000 becomes 52.5 degrees.
	    double lat1 = point1.getLatitudeE6()  / 1E6 ;
	    double lat2 = point2.getLatitudeE6()  / 1E6 ;
	    double lng1 = point1.getLongitudeE6() / 1E6 ;
	    double lng2 = point2.getLongitudeE6() / 1E6;
	    
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
	            Math.sin(dLng/2) * Math.sin(dLng/2);
	    
	    double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    
	    float dist = (float)(earthRadius * c);
	    
	    return dist;
	}
	

	/**
	 * Reads fixed character positions of the trimmed yyyy-MM-ddTHH:mm:ss text without checking the
	 * separators; if that throws, the shared SimpleDateFormat is tried, and null is returned when
	 * both fail.
	 */
	static	public Date	ParserDate(String strDate)
	{
		Date date = null;
		
		try
		{
			strDate = strDate.trim();
			
			int	iYear = Integer.parseInt(strDate.substring(0, 4));
			int	iMonth = Integer.parseInt(strDate.substring(5, 7));
			int	iDay = Integer.parseInt(strDate.substring(8, 10));
			
			int	iHours = Integer.parseInt(strDate.substring(11, 13));
			int	iMinutes = Integer.parseInt(strDate.substring(14, 16));
			int	iSeconds = Integer.parseInt(strDate.substring(17, 19));
	
			// Date expects years since 1900 and zero-based months
			date = new Date(iYear - 1900, iMonth - 1, iDay, iHours, iMinutes, iSeconds);
			
		}
		catch(Exception e)
		{
			try
			{
				date = m_Formatter.parse(strDate);		
			}
			catch(Exception e1)
			{
				Log.e(TAG, e1.getMessage());	
			}
		}
		
		return date;
	}

	// Time of day in ms; rolls over to the next day when earlier than lPrev
	static	public long	ParseDateToLong(String strDate, long lPrev)
	{
		long	lDate = Long.MIN_VALUE;

		try
		{
			// Only the hh:mm:ss positions are read, so the date part is ignored and ordering
			// across days depends entirely on lPrev.
			int	iHours = Integer.parseInt(strDate.substring(11, 13));
			int	iMinutes = Integer.parseInt(strDate.substring(14, 16));
			int	iSeconds = Integer.parseInt(strDate.substring(17, 19));
			
			
			// E.g. "...T00:01:00" with lPrev 86,000,000 gives 60,000, which is raised once to
			// 86,460,000.
			lDate = (iHours * 3600 + iMinutes * 60 + iSeconds) * 1000;
			// Rolls over by one day (86,400,000 ms) for each midnight.
			while(lDate < lPrev)
				lDate += 24 * 60 * 60 * 1000;
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());	
		}
		
		return lDate;
	}

	
	/**
	 * Returns the file's text. A missing file rethrows FileNotFoundException, and other errors are
	 * printed and return the empty string. Files over Integer.MAX_VALUE bytes return a message
	 * string instead of content.
	 */
	static public 	String ReadFileAsString(String strFile) throws FileNotFoundException 
	{
		BufferedReader theReader = null;
		String returnString = "";

		try 
		{
			File file = new File(strFile);

			if (file != null) 
			{
				theReader = new BufferedReader(new FileReader(file));

				if (theReader != null) 
				{
					if (file.length() > Integer.MAX_VALUE) 
					{
						returnString = "The file is larger than int max = " + Integer.MAX_VALUE;
					} 
					else 
					{
						// The array is sized from the byte length, which no character count
						// exceeds; reads go on until the end, and only the characters read count.
						char[] charArray = new char[(int) file.length()];
						int iRead, iTotal = 0;
						while (iTotal < charArray.length && (iRead = theReader.read(charArray, iTotal, charArray.length - iTotal)) > 0)
							iTotal += iRead;
						returnString = new String(charArray, 0, iTotal);
					}
				}
			}
		} 
		catch (FileNotFoundException fnfe) 
		{
			throw fnfe;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			// The reader is closed on every path, including the rethrow.
			try 
			{
				if (theReader != null)
					theReader.close();
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}

		return returnString;
	}

}
