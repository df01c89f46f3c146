/*
 * Draws the current replay position of the parser's first track as a pin marker, plus a box with
 * its clock time and altitude, in the top right corner of the map. SetParser starts a shared
 * iterator at the first waypoint. SetTime and SetDistance move that iterator forward to the first
 * waypoint past the requested value, restarting from the first waypoint when asked to go
 * backwards. Each setter then refreshes m_strTime. draw only reads m_curWaypoint and m_strTime, so
 * a setter must run before the map is invalidated for the new position to show.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Date;
import java.util.Iterator;

public class ReplayOverlay extends Overlay {
	private static final String TAG = "ReplayOverlay";
	private ParserInterface m_parser = null;
	private Paint m_MarkerPaint = null;
	private Paint m_TextPaint = null;
	/**
	 * Kept just past m_curWaypoint so that seeking forward continues from here instead of
	 * rescanning the track.
	 */
	Iterator<WayPointInterface> m_iterator = null;
	WayPointInterface m_curWaypoint = null;
	Point m_newPoint = new Point(0,0);
	Path m_path = new Path();
	private int m_iWaypointSize = 6;
	private int m_iTextSize = 10;
	private boolean m_bShowInfoBox = true;
	/**
	 * Rebuilt by each setter and drawn unchanged; "--:--:--" when there is no waypoint or the
	 * track has no duration.
	 */
	private String m_strTime = "";
	private final double m_dFEETPERMETER = 3.2808399;
	private boolean m_bKm = true;
	private int m_iLineWidth = 2;
	
	public ReplayOverlay() {
	
		m_MarkerPaint = new Paint();
		m_MarkerPaint.setAntiAlias(true);
		m_MarkerPaint.setStrokeWidth(1);	
		m_MarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_MarkerPaint.setColor(0xFFFF5500);
		
		m_TextPaint = new Paint();
		m_TextPaint.setAntiAlias(true);
		m_TextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		m_TextPaint.setStyle(Paint.Style.FILL);
		m_TextPaint.setColor(0xFF000000);
		
		m_path.setFillType(Path.FillType.EVEN_ODD);

	}
	/**
	 * The iterator is reset only when the parser changes and the first track has a positive
	 * duration or distance; otherwise m_curWaypoint stays null and draw shows nothing. Passing the
	 * same parser again keeps the position but recomputes the time string.
	 */
	public void SetParser(ParserInterface parser){
		if(parser != m_parser){
			m_parser = parser;
			m_curWaypoint = null;
			if(parser != null && m_parser.GetFirstTrack() != null 
					&& (m_parser.GetFirstTrack().GetDuration() > 0 || m_parser.GetFirstTrack().GetDistance() > 0)){
				m_iterator = m_parser.GetFirstTrack().GetWayPoints().iterator();
				if(m_iterator.hasNext())
					m_curWaypoint = m_iterator.next();
			}
			
		}
		
		if(m_curWaypoint != null && m_parser.GetFirstTrack().GetDuration() > 0) {
			// Clock time is the track start plus the waypoint's relative offset in milliseconds,
			// e.g. a 10:00:00 start with offset 90000 gives 10:01:30.
			Date date = new Date(m_parser.GetFirstTrack().GetStart().getTime() + m_curWaypoint.GetRelTime());
			
			
			m_strTime = String.format("%1$02d:%2$02d:%3$02d (UTC)",
														date.getHours(),
														date.getMinutes(),
														date.getSeconds());
	
		}else{
			m_strTime = "--:--:--";
		}
	}
	/**
	 * Density is clamped to 160..320, so the marker size runs from 10 to 20 px; 240 gives a 15 px
	 * marker and 15 px text, and 160 gives 10 and 10.
	 */
	public void SetDpi(int iDpi){
		if(iDpi < 160)
			iDpi = 160;
		if(iDpi > 320)
			iDpi = 320;
		m_iWaypointSize = iDpi / 16;
		m_iTextSize = Math.max(10, m_iWaypointSize);
		m_TextPaint.setTextSize(m_iTextSize);
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		try {
			super.draw(canvas, mapview, shadow);
			if(m_parser != null && !shadow && m_parser.GetFirstTrack()!= null ) {
	
				Projection projection = mapview.getProjection();
				if(m_curWaypoint != null){

					if(m_bShowInfoBox){
						// The width comes from a fixed sample string, so the box does not resize
						// as the digits change; it ends 5 px from the map's right edge.
						int iWidth = (int) (2 + m_TextPaint.measureText("12:12:12 (UTC)"));
						int iLeftX = mapview.getWidth() - iWidth - 10;
						m_MarkerPaint.setColor(0xDDFF5500);
						// The box is tall enough for two text lines: the time baseline is at
						// textSize+10 and the altitude baseline is at 2*textSize+15.
						canvas.drawRoundRect(new RectF(iLeftX, 5, mapview.getWidth()-5, m_iTextSize*2+20),
								5, 5, m_MarkerPaint);
						canvas.drawText(m_strTime, iLeftX+5, m_iTextSize+10, m_TextPaint);
						// Integer.MAX_VALUE marks a waypoint without altitude, shown as "--".
						if(m_curWaypoint.GetAltitude() != Integer.MAX_VALUE){
							if(m_bKm){
							canvas.drawText(m_curWaypoint.GetAltitude() + " m", iLeftX+5, m_iTextSize*2+15, m_TextPaint);
							}else{
							// Feet are truncated, e.g. 100 m gives 328 ft.
							canvas.drawText((int)(m_dFEETPERMETER*m_curWaypoint.GetAltitude()) + " ft", iLeftX+5, m_iTextSize*2+15, m_TextPaint);
							}
						}else{
							canvas.drawText("--", iLeftX+5, m_iTextSize*2+15, m_TextPaint);
						}
						// The box colour is semi-transparent, and the same paint fills the marker
						// next, so the opaque colour is restored.
						m_MarkerPaint.setColor(0xFFFF5500);
						
					}
					
					// Triangle with its tip on the waypoint's pixel and its base above it; with
					// size 15 the base corners sit at x±12, y-26.
					projection.toPixels(m_curWaypoint.GetGeoPoint(), m_newPoint);
					m_path.reset();	
					m_path.moveTo(m_newPoint.x, m_newPoint.y);
					m_path.lineTo(m_newPoint.x-m_iWaypointSize+3, m_newPoint.y-m_iWaypointSize*2+4);
					m_path.lineTo(m_newPoint.x+m_iWaypointSize-3, m_newPoint.y-m_iWaypointSize*2+4);
					m_path.lineTo(m_newPoint.x, m_newPoint.y);
					m_path.close();
					canvas.drawPath(m_path, m_MarkerPaint);
					m_MarkerPaint.setColor(0xFF000000);
					// Black dot on the tip, with radius size/2-3 in integer division: 15 gives 4
					// and 10 gives 2. The paint is then reset for the next draw.
					canvas.drawCircle(m_newPoint.x, m_newPoint.y, m_iWaypointSize/2-3, m_MarkerPaint);
					m_MarkerPaint.setColor(0xFFFF5500);
					
				}
			}
		} catch(Exception e) {
			// Drawing errors are logged and swallowed so the map keeps rendering.
			Log.e(TAG, e.toString());
		}
	}
	
	/**
	 * Works only when the track has a positive distance. The search ends on the first waypoint
	 * whose distance exceeds lDistance, or on the last waypoint; e.g. waypoints at 0, 50 and 120
	 * with a request of 60 end at 120, and a request of 130 also ends at 120.
	 */
	void SetDistance(long lDistance)
	{
		boolean bNext = true;
		if(m_iterator!= null && m_curWaypoint != null && m_parser.GetFirstTrack().GetDistance() > 0){
			long lDistanceSinceStart = (long) m_curWaypoint.GetDistance();
			// A request behind the current waypoint restarts from the first waypoint, because the
			// iterator only moves forward.
			if(lDistanceSinceStart > lDistance){
				m_iterator = m_parser.GetFirstTrack().GetWayPoints().iterator();
				if(m_iterator.hasNext())
					m_curWaypoint = m_iterator.next();
			}
			while(bNext && m_iterator.hasNext()){
				if((long) m_curWaypoint.GetDistance() > lDistance){
					bNext = false;
				}else{
					m_curWaypoint = m_iterator.next();
				}
			}
		}
		
		if(m_curWaypoint != null && m_parser.GetFirstTrack().GetDuration() > 0) {
			Date date = new Date(m_parser.GetFirstTrack().GetStart().getTime() + m_curWaypoint.GetRelTime());
			
			m_strTime = String.format("%1$02d:%2$02d:%3$02d (UTC)",
														date.getHours(),
														date.getMinutes(),
														date.getSeconds());
	
		}else{
			m_strTime = "--:--:--";
		}	
	}
	
	/**
	 * Same seek as SetDistance but on relative time, compared in the units GetRelTime returns; it
	 * requires a positive track duration.
	 */
	void SetTime(long lTime)
	{
		boolean bNext = true;
		if(m_iterator!= null && m_curWaypoint != null && m_parser.GetFirstTrack().GetDuration() > 0){
			long lTimeSinceStart = m_curWaypoint.GetRelTime();
			if(lTimeSinceStart > lTime){
				m_iterator = m_parser.GetFirstTrack().GetWayPoints().iterator();
				if(m_iterator.hasNext())
					m_curWaypoint = m_iterator.next();
			}
			while(bNext && m_iterator.hasNext()){
				// Long.MIN_VALUE marks a waypoint without a time; it is stepped over and cannot
				// end the search.
				if(Long.MIN_VALUE != m_curWaypoint.GetRelTime()){
					if(m_curWaypoint.GetRelTime() > lTime){
						bNext = false;
					}else{
						m_curWaypoint = m_iterator.next();
					}
				}else{
					m_curWaypoint = m_iterator.next();
				}
			}
		}
		
		if(m_curWaypoint != null && m_parser.GetFirstTrack().GetDuration() > 0) {
			Date date = new Date(m_parser.GetFirstTrack().GetStart().getTime() + m_curWaypoint.GetRelTime());
			
			m_strTime = String.format("%1$02d:%2$02d:%3$02d (UTC)",
														date.getHours(),
														date.getMinutes(),
														date.getSeconds());
	
		}else{
			m_strTime = "--:--:--";
		}	
	}
	/**
	 * Picks metres or feet for the altitude line in the next draw.
	 */
	public void SetKm(boolean bKm){
		if(bKm != m_bKm){
			m_bKm = bKm;
		}
	}
	public void SetLineWidth(int iWidth){
		m_iLineWidth = iWidth;
	}
}
