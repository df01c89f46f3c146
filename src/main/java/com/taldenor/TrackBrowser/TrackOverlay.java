/*
 * Draws the first track of a parser as a polyline over a map view, plus an optional marker for the
 * current location. Projecting every waypoint can be slow. So after each view change draw first
 * renders a thinned track and schedules a timer that asks for a full-detail redraw 300 ms later,
 * and the time each full draw takes sets how many points to skip next time. quickDraw instead
 * places waypoints by linear scaling from the track's bounding box. The setters configure parser,
 * density, line width and location between draws, and SetMyLocation also forces the next draw to
 * full detail.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TrackOverlay extends Overlay {

	private ParserInterface				m_Parser	= null;
	private Paint						m_PlotPaint;
	private Paint						m_MarkerPaint;
	private static final String			TAG			= "TrackOverlay";
	private Timer						m_timer		= null;
	/**
	 * Set when the next draw must include every waypoint: by the timer, by SetMyLocation, or when
	 * the view is unchanged since the last draw. draw clears it at the end.
	 */
	private boolean						m_bFinalDraw	= false;
	/**
	 * Number of waypoints skipped after each drawn one in a thinned draw, from 0 to 4, chosen from
	 * the duration of the last timed draw.
	 */
	private int							m_iSubSampleRate = 0;
	private boolean						m_bQuickDraw	= false;
	private Location					m_MyLocation	= null;
	private Path						m_path			= new Path();
	/**
	 * Toggles between 0 and 1 while location fixes are stale or imprecise; while it is 1 the
	 * marker is drawn with a lower alpha.
	 */
	private int							m_iUncertain	= 0;
	/**
	 * Reused as the projection target for every waypoint and for the location marker, so draw
	 * allocates no point per waypoint.
	 */
	private Point						m_NewPoint		= new Point(0,0);
	/**
	 * Integer.MIN_VALUE in x means no point has been placed yet in the current pass.
	 */
	private Point						m_PrevPoint		= new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
	/**
	 * Span and center of the last drawn view. When they are unchanged the map is at rest, so the
	 * next draw is full detail.
	 */
	private int							m_iLattitudeSpan = 0;
	private int							m_iLongitudeSpan= 0;
	private GeoPoint					m_center		= new GeoPoint(0,0);
	private int							m_iWaypointSize	= 6;
	private int							m_iLineWidth	= 2;
	

	public TrackOverlay() {

		m_PlotPaint = new Paint();
		m_PlotPaint.setAntiAlias(true);
		m_PlotPaint.setStrokeWidth(m_iLineWidth);
		m_PlotPaint.setStyle(Paint.Style.STROKE);
		m_PlotPaint.setColor(Color.BLUE);
		
		m_MarkerPaint = new Paint();
		m_MarkerPaint.setAntiAlias(true);
		m_MarkerPaint.setStrokeWidth(1);
		m_MarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_MarkerPaint.setColor(0xff0000cc);
		
		m_path.setFillType(Path.FillType.EVEN_ODD);
	}

	/**
	 * Setup parser to be used by overlay to plot track points
	 * 
	 * @param parser
	 */
	public void SetParser(ParserInterface parser) {
		m_Parser = parser;
	}
	
	/**
	 * Clamps the density to 160..320 so the marker size is 10..20 pixels; for example 240 gives
	 * 15.
	 */
	public void SetDpi(int iDpi) {
		if (iDpi < 160) {
			iDpi = 160;
		}
		else if (iDpi > 320) {
			iDpi = 320;
		}
		
		m_iWaypointSize = iDpi / 16;
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		try {
			super.draw(canvas, mapview, shadow);

			Projection projection = mapview.getProjection();

			/* Plot track point on canvas if we have a parser */
			if (m_Parser != null && !shadow
					&& m_Parser.GetFirstTrack() != null) {
				// Quick mode bypasses the thinning and timer logic entirely.
				if (m_bQuickDraw) {
					quickDraw(canvas, mapview);
				}
				else {
					// Any pending full-detail request is cancelled, so only the timer from the
					// latest draw can fire.
					if (m_timer != null) {
						m_timer.cancel();
						m_timer = null;
					}
					
					if (mapview.getLatitudeSpan() == m_iLattitudeSpan && mapview.getLongitudeSpan() == m_iLongitudeSpan && mapview.getMapCenter().equals(m_center)) {
						m_bFinalDraw = true;
					}
					else {
						m_iLattitudeSpan = mapview.getLatitudeSpan(); 
						m_iLongitudeSpan = mapview.getLongitudeSpan();
						
						m_center = mapview.getMapCenter();
					}
					
					
					long lStartTime = SystemClock.uptimeMillis();
					
					// Reset on every pass so the first waypoint only sets the start point instead
					// of joining the previous pass's last point.
					m_PrevPoint.x = Integer.MIN_VALUE;
					m_PrevPoint.y = Integer.MIN_VALUE;

					
					Iterator<WayPointInterface> iterator = m_Parser.GetFirstTrack().GetWayPoints().iterator();
					while (iterator.hasNext()) {
						
						projection.toPixels(iterator.next().GetGeoPoint(), m_NewPoint);

						if (Integer.MIN_VALUE != m_PrevPoint.x) {
							// Consecutive waypoints on the same pixel are skipped, so no
							// zero-length segment is drawn.
							if (m_PrevPoint.equals(m_NewPoint) == false) {
								canvas.drawLine(m_PrevPoint.x, m_PrevPoint.y, m_NewPoint.x, m_NewPoint.y, m_PlotPaint);
								m_PrevPoint.x = m_NewPoint.x;
								m_PrevPoint.y = m_NewPoint.y;
							}
						} else { // First Point
							m_PrevPoint.x = m_NewPoint.x;
							m_PrevPoint.y = m_NewPoint.y;
						}
						
						// In a thinned pass, m_iSubSampleRate further waypoints are consumed
						// without projection; with rate 2, waypoints 0, 3, 6 and so on are joined.
						if (m_bFinalDraw == false) {
							for(int i=0; i<m_iSubSampleRate; i++)
							{
								if( iterator.hasNext() == false)
									break;
								iterator.next();
							}
						}
					}
					
					// After a thinned pass, a full-detail redraw is scheduled 300 ms out. A full
					// pass, or a pass with rate 0, is timed instead. For example, a 250 ms draw
					// sets rate 2, while a 100 ms draw sets 0, so later draws are neither thinned
					// nor delayed.
					if ( m_bFinalDraw == false && m_iSubSampleRate > 0 ) { 
						m_timer = new Timer();
						m_timer.schedule(new MyTimerTask(mapview), 300);
					}
					else {
						long lDrawDuration = SystemClock.uptimeMillis() - lStartTime;
						if (lDrawDuration > 400)
							m_iSubSampleRate = 4;
						else if (lDrawDuration > 300) 
							m_iSubSampleRate = 3;
						else if (lDrawDuration > 200)
							m_iSubSampleRate = 2;
						else if (lDrawDuration > 120)
							m_iSubSampleRate = 1;
						else {
							m_iSubSampleRate = 0;
						}
					}
					// Cleared so the next draw after a view change is thinned again.
					m_bFinalDraw = false;
				}
			}
			
			if (m_MyLocation != null) { 
				// Location gives degrees as doubles while GeoPoint takes integer microdegrees,
				// hence the 1E6 scale.
				projection.toPixels(new GeoPoint((int)(m_MyLocation.getLatitude()*1E6),  (int)(m_MyLocation.getLongitude()*1E6)), m_NewPoint );
				
				m_path.reset();
				
				// Triangle with its tip on the location and its base above it. With size 10 the
				// base runs from x-7 to x+7 at y-16.
				m_path.moveTo(m_NewPoint.x, m_NewPoint.y);
				m_path.lineTo(m_NewPoint.x - m_iWaypointSize + 3, m_NewPoint.y - m_iWaypointSize * 2 + 4);
				m_path.lineTo(m_NewPoint.x + m_iWaypointSize - 3, m_NewPoint.y - m_iWaypointSize * 2 + 4);
				
				m_path.lineTo(m_NewPoint.x, m_NewPoint.y);
				m_path.close();
				
				if ( m_iUncertain > 0) {
					m_MarkerPaint.setColor(0x500000cc);
				}
				canvas.drawPath(m_path, m_MarkerPaint);
	
				
				// The paint is shared, so each shape sets its color first, and the opaque blue is
				// restored at the end for the next triangle.
				m_MarkerPaint.setColor(0xff000000);
				if ( m_iUncertain > 0) {
					m_MarkerPaint.setColor(0xa0000000);
				}
				// The circle radius is size/2-3, which is 2 pixels for size 10.
				canvas.drawCircle(m_NewPoint.x, m_NewPoint.y, m_iWaypointSize/2-3, m_MarkerPaint);
				m_MarkerPaint.setColor(0xff0000cc);
			}
			
		} catch (Exception e) {
			// Any exception while drawing is logged rather than thrown, so the overlay may be left
			// partly drawn.
			Log.e( TAG, e.toString());
		}
	}
	
	/**
	 * Runs on the Timer's own thread, so it requests the redraw with postInvalidate instead of
	 * drawing; the flag it sets makes that redraw full detail.
	 */
	class MyTimerTask extends TimerTask {
		MapView m_mapview = null;
		
		/*
		 * (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			m_bFinalDraw = true;
			m_mapview.postInvalidate();
		}
		
		MyTimerTask(MapView mapview) {
			m_mapview = mapview;
		}
	};
	
	/**
	 * Projects only the two corners of the track's bounding box and places each waypoint by linear
	 * scaling of its microdegree offsets, so no waypoint is projected. Expects a parser with a
	 * first track, which draw checks before calling.
	 */
	public void quickDraw(Canvas canvas, MapView mapview) {
		Point BottomLeft = new Point(0,0);
		Point TopRight = new Point(0,0);
		GeoPoint GeoBottomLeft = new GeoPoint(m_Parser.GetFirstTrack().GetMinLattitudeE6(), m_Parser.GetFirstTrack().GetMinLongitudeE6());
		GeoPoint GeoTopRight = new GeoPoint(m_Parser.GetFirstTrack().GetMaxLattitudeE6(), m_Parser.GetFirstTrack().GetMaxLongitudeE6());
		
		mapview.getProjection().toPixels(GeoBottomLeft, BottomLeft);
		mapview.getProjection().toPixels(GeoTopRight, TopRight);
		
		// Nothing is drawn when the box spans zero or negative pixels, which also keeps both
		// per-pixel divisors non-zero.
		if ((BottomLeft.y - TopRight.y) > 0 && (TopRight.x - BottomLeft.x)  > 0) {
			// Example: a latitude range of 1000 over 100 pixels gives 10 per pixel.
			double dLattPerPixel = (double)(m_Parser.GetFirstTrack().GetMaxLattitudeE6()-m_Parser.GetFirstTrack().GetMinLattitudeE6())/(BottomLeft.y - TopRight.y);  
			double dLongPerPixel = (double)(m_Parser.GetFirstTrack().GetMaxLongitudeE6()-m_Parser.GetFirstTrack().GetMinLongitudeE6())/(TopRight.x - BottomLeft.x);  
	
			Point prevPoint = null;
			Point newPoint = new Point(0,0);
			Iterator<WayPointInterface> iterator = m_Parser.GetFirstTrack().GetWayPoints().iterator();
			while (iterator.hasNext()) {
				WayPointInterface waypoint = iterator.next();
				int iX = waypoint.GetDecimalLongitudeE6() - m_Parser.GetFirstTrack().GetMinLongitudeE6();
				iX = BottomLeft.x + (int)(iX/dLongPerPixel);
				
				int iY = waypoint.GetDecimalLattitudeE6() - m_Parser.GetFirstTrack().GetMinLattitudeE6();
				// Pixel y grows downward, so latitude offsets are subtracted from the bottom edge.
				// A waypoint 500 above the minimum, at 10 per pixel, lands 50 pixels above
				// BottomLeft.y.
				iY = BottomLeft.y - (int)(iY/dLattPerPixel);
				
				newPoint.x = iX;
				newPoint.y = iY;
				
				if( prevPoint != null ) {
					if (prevPoint.equals(newPoint) == false) {
						canvas.drawLine(prevPoint.x, prevPoint.y, newPoint.x, newPoint.y, m_PlotPaint);
						prevPoint.x = newPoint.x;
						prevPoint.y = newPoint.y;
					}
				}
				else {
					// A copy is taken because newPoint is reused for every waypoint.
					prevPoint = new Point(newPoint);
				}
			}
		}
	}
	
	public void SetQuickDraw(boolean bQuickDraw) {
		m_bQuickDraw = bQuickDraw;
	}
	
	public void SetMyLocation(Location myLocation) {
		m_MyLocation = myLocation;
		
		// more than a minute out of date or accuracy bad
		if (m_MyLocation != null ){
			// A fix counts as bad when it is older than 60000 ms or its accuracy is worse than 50
			// metres.
			if ( (System.currentTimeMillis() - m_MyLocation.getTime() > 60000) || (m_MyLocation.getAccuracy() > 50.0) ) {
				
				// Goes 1, 0, 1 on successive bad fixes; a good fix resets it to 0.
				m_iUncertain++;
				if (m_iUncertain > 1) {
					m_iUncertain = 0;
				}
			}
			else {
				m_iUncertain = 0;
			}
		}
		
		// Forces the next draw to include every waypoint.
		m_bFinalDraw = true;
	}
	
	public void SetLineWidth(int iWidth) {
		m_iLineWidth = iWidth;
		// Applied to the paint at once, so the next draw uses the new width.
		m_PlotPaint.setStrokeWidth(m_iLineWidth);
	}
}
