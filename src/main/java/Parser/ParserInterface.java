/*
 * Contract each format parser fulfils: Parse receives a ParserCallbackInterface and an
 * AssetManager, and getters expose waypoints, first track and route, source file, E6 bounds and
 * summary text.
 */
package Parser;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.List;

public interface ParserInterface 
{
	void 					Parse(ParserCallbackInterface callback, AssetManager assets);
	List<WayPointInterface> GetWayPoints();
	TrackInterface 			GetFirstTrack();
	RouteInterface			GetFirstRoute();
	ParserFile				GetFile();
	
	int						GetMinLattitudeE6();
	int						GetMaxLattitudeE6();
	int						GetMinLongitudeE6();
	int						GetMaxLongitudeE6();
	String					GetInformation(boolean bDetailed, Resources res);
}
