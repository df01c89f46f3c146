/*
 * Draws the parser's first route as a red polyline and adapts to slow drawing. A full draw times
 * itself and sets a sub-sample rate from 0 to 4. While m_bFinalDraw is false, a draw skips that
 * many waypoints after each one it plots, then starts a 350 ms timer. The timer's task sets
 * m_bFinalDraw and invalidates the map, so a complete draw follows. The flag is shared between the
 * drawing thread and the timer thread.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class RouteOverlay extends Overlay {
	private static final String TAG = "RouteOverlay";
	private ParserInterface m_Parser = null;
	private Paint m_PlotPaint = null;
	private Timer m_timer = null;
	/**
	 * False means the next draw is a quick, reduced pass; only the timer task sets it back to
	 * true.
	 */
	private boolean m_bFinalDraw = true;
	private int m_iSubSampleRate = 0;
	private boolean m_bRoute  = true;
	private int m_iLineWidth = 2;

	public RouteOverlay(){

		m_PlotPaint = new Paint();
		m_PlotPaint.setAntiAlias(true);
		m_PlotPaint.setStrokeWidth(m_iLineWidth);	
		m_PlotPaint.setStyle(Paint.Style.FILL);
		m_PlotPaint.setColor(0xFFFF0000);
	}
	public void SetParser(ParserInterface parser){
		m_Parser = parser;
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {
		try {
			super.draw(canvas, mapview, shadow);
			if(m_Parser != null && !shadow 
					&& m_bRoute
					&& m_Parser.GetFirstRoute() != null) {
				// Cancels any pending redraw so that only the newest reduced pass schedules the
				// full one.
				if (m_timer != null){
					m_timer.cancel();
				}
				long lStartTime = SystemClock.uptimeMillis();
				Projection projection = mapview.getProjection();
				Point prevPoint = null;
				Point newPoint = new Point(0,0);
				int iCount = 0;
				Iterator<WayPointInterface> iterator = m_Parser.GetFirstRoute().GetWayPoints().iterator();
				while(iterator.hasNext())
				{
					WayPointInterface waypoint = iterator.next();
					projection.toPixels(waypoint.GetGeoPoint(), newPoint);
					if(prevPoint!= null)
					{
						// Points that land on the same pixel are not drawn, and prevPoint only
						// advances when a segment is drawn.
						if(!prevPoint.equals(newPoint)){
							canvas.drawLine(prevPoint.x, prevPoint.y, newPoint.x, newPoint.y, m_PlotPaint);
							prevPoint.x = newPoint.x;
							prevPoint.y = newPoint.y;
						}
					}
					else
					{
						prevPoint = new Point(newPoint);
					}

					// Don't draw all - just small part to get quick display
					iCount = 0;
					if(!m_bFinalDraw && iterator.hasNext()) {
						// Skips m_iSubSampleRate waypoints, e.g. a rate of 2 plots waypoints 0, 3,
						// 6 and so on.
						while((iCount < m_iSubSampleRate )&& iterator.hasNext()) {
							iterator.next(); // Skip	
							iCount++;
						}
					}
				}
				if(!m_bFinalDraw){
					m_timer = new Timer();
					m_timer.schedule(new MyTimerTask(mapview), 350);
				}else{
					long lDrawDuration =  SystemClock.uptimeMillis()- lStartTime;
					// A full draw taking 250 ms sets a rate of 3, so the next reduced pass plots
					// every fourth waypoint.
					if(lDrawDuration > 300)
						m_iSubSampleRate = 4;
					else if(lDrawDuration > 200)
						m_iSubSampleRate = 3;
					else if(lDrawDuration > 120)
						m_iSubSampleRate = 2;
					else if(lDrawDuration > 60)
						m_iSubSampleRate = 1;
					else
						m_iSubSampleRate = 0;
				}
			}
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	/**
	 * Runs on the Timer's thread, so it uses postInvalidate rather than invalidate.
	 */
	class MyTimerTask extends TimerTask {
		MapView m_mapview = null;
		MyTimerTask(MapView mapview){
			m_mapview = mapview;
		}
		public void run() {
			m_bFinalDraw = true;
			m_mapview.postInvalidate();
		}
	}
	public void SetRoute(boolean bRoute){
		m_bRoute = bRoute;
	}
	public void SetLineWidth(int iWidth){
		m_iLineWidth = iWidth;
		// Takes effect on the next draw, since the paint is shared by every segment.
		m_PlotPaint.setStrokeWidth(m_iLineWidth);
	}
	
}
