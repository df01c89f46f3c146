/*
 * Describes a parsed track, as returned by ParserInterface.GetFirstTrack, with its start,
 * duration, distance, climb and altitude figures, plus its waypoints and their bounds.
 */
package Parser;

import java.util.Date;
import java.util.List;

/**
 * The latitude and longitude bounds are integer microdegrees, matching GeoPoint's E6 values.
 */
public interface TrackInterface 
{
	Date 	GetStart();
	int		GetDuration();
    float 	GetDistance();
    float 	GetClimb();
    float 	GetDescend();
    String 	GetName();
    String 	GetDescription();
    int		GetStartAltitude();
    int		GetEndAltitude();
    int		GetMinAltitude();
    int		GetMaxAltitude();

	List<WayPointInterface>	GetWayPoints();
	int						GetMinLattitudeE6();
	int						GetMaxLattitudeE6();
	int						GetMinLongitudeE6();
	int						GetMaxLongitudeE6();
	/**
	 * This is a double, while each point's GetSpeed is a float.
	 */
	double 					GetMaxSpeed();
	
}
