/*
 * One point of a track or route, with its position, altitude, description and times, plus a
 * distance and speed that are set after reading.
 */
package Parser;

import com.google.android.maps.GeoPoint;

public interface WayPointInterface 
{
	GeoPoint GetGeoPoint();
	int		 GetDecimalLattitudeE6();
	int		 GetDecimalLongitudeE6();
	int		 GetAltitude();
	String	 GetDescription();
	float	 GetDistance();
    /**
     * Long.MIN_VALUE marks an unknown time, and ParserHelper then leaves the speed at 0.
     */
    long	 GetRelTime();
    long	 GetAbsTime();
	float	 GetSpeed();
	
	/**
	 * ParserHelper.DetermineDistanceAndSpeed fills these with cumulative distance and speed.
	 */
	void	 SetDistance(float 	fDistance);
	void	 SetSpeed(float 	fSpeed);

}
