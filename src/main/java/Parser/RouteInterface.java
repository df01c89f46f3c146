/*
 * Route accessor exposing its waypoints, a distance and latitude/longitude bounds in microdegrees.
 */
package Parser;

import java.util.List;

public interface RouteInterface 
{
	List<WayPointInterface>	GetWayPoints();
	float					GetDistance();
	int						GetMinLattitudeE6();
	int						GetMaxLattitudeE6();
	int						GetMinLongitudeE6();
	int						GetMaxLongitudeE6();
	
}
