/*
 * Draws an altitude-over-distance profile of the parser's first track, with a smoothed red speed
 * curve, unit-dependent helper lines and a draggable marker for the current distance. SetParser
 * derives the per-pixel scales from the track and the view size, onSizeChanged recomputes them,
 * and onDraw reads them. After a new parser is set, each draw raises m_dAnimation by 0.15 and
 * schedules another redraw 50 ms later through a Timer until it reaches 1, so the curve rises from
 * the bottom edge. Touch events and Increase move m_iDistance and report it through
 * TimeChangedInterface, while SetDistance changes it silently.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DistanceView extends View
{
	/**
	 * Marker position along the track, in meters as the km labels assume (they divide by 1000).
	 */
	private int m_iDistance = 0;
	/**
	 * Pending one-shot redraw timer; onDraw cancels it before possibly creating a new one, so at
	 * most one redraw is outstanding.
	 */
	private Timer m_timer = null;
	private ParserInterface m_Parser = null;
	int         m_iMinTime = Integer.MAX_VALUE;
	int         m_iMaxTime = Integer.MIN_VALUE;
	/**
	 * true draws meters, km/h and km; false draws feet, mph and miles.
	 */
	private boolean m_bKm = true;
	private int m_iLineWidth = 1;

	private Paint m_PlotPaint;
	private Paint m_TextPaint;
	private Paint m_RedPaint; // For speed
	private Paint m_MarkerPaint;
	private Paint m_HelperPaint;
	private final double m_dFEETPERMETER = 3.2808399;
	private final double m_dMILEPERKM = 0.621371192237334;

	TimeChangedInterface       m_TimeChangedCB;
	private double  m_dAnimation   = 0; // For a slide of the graph

	private int m_iMinAltitude     = 0;
	private int m_iMaxAltitude     = 0;
	/**
	 * Plot margins in pixels, wide enough for "99999ft" on the left and "999mph" on the right; the
	 * distance axis runs between them.
	 */
	private int m_iLeftReserved    = 0;
	private int m_iRightReserved   = 0;
	/**
	 * Scale factors written by SetParser and zero until a track with distance meets a sized view;
	 * e.g. height 210 gives 200 usable dots, so a 400 m altitude span gives 2 m per dot.
	 */
	private double  m_dSpeedPerDot   = 0;
	private double  m_dMetersPerDot  = 0;
	private double  m_dDistancePerDot = 0;
	/**
	 * true from an ACTION_DOWN near the marker until the next ACTION_UP; the marker is drawn pure
	 * red while set.
	 */
	private boolean    m_bSliding     = false;

	private static final String TAG = "DISTANCE";

	public DistanceView( Context context )
	{
		super(context);
		Init();
	}

	public DistanceView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		Init();
	}

	public DistanceView( Context context, AttributeSet attrs, int defStyle )
	{
		super(context, attrs, defStyle);
		Init();
	}

	public void SetTimeChangedCB( TimeChangedInterface OnTimeChangedCB )
	{
		m_TimeChangedCB = OnTimeChangedCB;
	}

	/**
	 * A different parser restarts the slide animation; the same parser only refreshes the scales.
	 * Before layout getWidth and getHeight are 0, and Math.max(1, ...) keeps the divisions finite
	 * until onSizeChanged calls this again.
	 */
	public void SetParser( ParserInterface Parser )
	{
		if( Parser != m_Parser )
			m_dAnimation = 0;
		m_Parser = Parser;

		if( m_Parser != null && m_Parser.GetFirstTrack() != null &&
				m_Parser.GetFirstTrack().GetDistance() > 0 )
		{
			m_iMinAltitude = Math.min( 0, m_Parser.GetFirstTrack().GetMinAltitude() ); // 0 is the highest possible lower bound
			m_iMaxAltitude = m_Parser.GetFirstTrack().GetMaxAltitude();
			int iAltitudeSpan = m_iMaxAltitude - m_iMinAltitude;
			double dDistance = m_Parser.GetFirstTrack().GetDistance();
			// Calculate some factors
			int iCanvasHeight = getHeight();
			int iCanvasWidth = getWidth();
			// 10 px of height are kept free, so the track's maximum speed maps to 10 px below the
			// top edge.
			m_dSpeedPerDot = m_Parser.GetFirstTrack().GetMaxSpeed() /
				Math.max( 1, iCanvasHeight - 10 ); // meters per second per dot
			m_dMetersPerDot = (double)iAltitudeSpan / Math.max( 1, iCanvasHeight - 10 );
			// Horizontal scale uses only the width between both margins, so the last waypoint
			// lands at the right margin.
			m_dDistancePerDot = dDistance / Math.max( 1, iCanvasWidth - ( m_iLeftReserved + m_iRightReserved ) );
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		try
		{
			super.onDraw( canvas );

			int iCanvasHeight = getHeight();
			int iCanvasWidth = getWidth();

			// Remove the timer of the last onDraw
			if( m_timer != null )
			{
				// Cancelling here means a redraw triggered elsewhere never leaves a second timer
				// running.
				m_timer.cancel();
				m_timer = null;
			}

			// Is there a parser?
			if( m_Parser != null )
			{
				// Is there a track?
				if( m_Parser.GetFirstTrack() == null )
				{
					// Text size is capped at 16 and at a sixth of the view height so the message
					// fits small views.
					m_TextPaint.setTextSize( Math.min( 16, iCanvasHeight/6 ) );
					canvas.drawText( getResources().getString(R.string.no_track ), 2, 20, m_TextPaint );
				}
				// Is there a distance?
				else if( m_Parser.GetFirstTrack().GetDistance() <= 0.0 ) 
				{
					m_TextPaint.setTextSize( Math.min( 16, iCanvasHeight/6 ) );
					canvas.drawText( getResources().getString(R.string.no_distance), 2, 20, m_TextPaint );
				}
				// Have we got a maximum and minimum altitude?
				else if( Integer.MAX_VALUE == m_Parser.GetFirstTrack().GetMinAltitude() ||
						Integer.MAX_VALUE == m_Parser.GetFirstTrack().GetMaxAltitude() )
				{
					m_TextPaint.setTextSize( Math.min( 16, iCanvasHeight/6 ) );
					canvas.drawText( getResources().getString(R.string.no_altitude ), 2, 20, m_TextPaint );
				}
				// Can we calculate a factor?
				else if( 0.0 != m_dMetersPerDot &&    
						0.0 != m_dDistancePerDot )    
				{

					// draw the background
					m_TextPaint.setColor( Color.WHITE );
					canvas.drawRect( m_iLeftReserved, 0, iCanvasWidth - m_iRightReserved, iCanvasHeight, m_TextPaint );
					m_TextPaint.setColor( Color.BLACK );

					// Draw ascent helper lines
					int iStepSize;
					m_TextPaint.setTextSize( Math.min( 12, iCanvasHeight/8 ) );
					// Step sizes keep the number of helper lines small; e.g. a 300 m span picks
					// 200 m. Integer division truncates toward zero, so a minimum of -130 with
					// step 50 starts the lines at -100.
					if( m_bKm )
					{
						if( m_iMaxAltitude - m_iMinAltitude < 50 )
						{
							iStepSize = 10;
						}
						else if( m_iMaxAltitude - m_iMinAltitude < 200 )
						{
							iStepSize = 50;
						}
						else if( m_iMaxAltitude - m_iMinAltitude < 800 )
						{
							iStepSize = 200;
						}
						else if( m_iMaxAltitude - m_iMinAltitude < 2000 )
						{
							iStepSize = 500;
						}
						else if( m_iMaxAltitude - m_iMinAltitude < 5000 )
						{
							iStepSize = 1000;
						}
						else
						{
							iStepSize = 2000;
						}


						for( int iHelperLineAltitude = ( m_iMinAltitude / iStepSize ) * iStepSize; iHelperLineAltitude < m_iMaxAltitude; iHelperLineAltitude = iHelperLineAltitude + iStepSize )
						{
							// Altitude maps to y as height minus (altitude - minimum) / meters per
							// dot, so the minimum sits on the bottom edge.
							canvas.drawLine( 0, (float)iCanvasHeight - (float)(( iHelperLineAltitude - m_iMinAltitude )/m_dMetersPerDot),
								iCanvasWidth, (float)iCanvasHeight - (float)(( iHelperLineAltitude - m_iMinAltitude )/m_dMetersPerDot), m_HelperPaint );
							canvas.drawText( iHelperLineAltitude + "m",
								1,
								-1 + iCanvasHeight - (float)(( iHelperLineAltitude - m_iMinAltitude )/m_dMetersPerDot),
								m_PlotPaint );
								// Draw the speed
							if( m_dSpeedPerDot > 0.0 )
							{
								// The same pixel height is converted back to m/s through
								// m_dSpeedPerDot and to km/h by 3.6, so the right-hand labels read
								// the speed curve; e.g. 100 px at 0.05 m/s per dot gives 5 m/s, 18
								// kmh.
								int iKmh = (int)((( iHelperLineAltitude - m_iMinAltitude )/m_dMetersPerDot)*m_dSpeedPerDot*3.6);
								int iTextWidth = (int)(0.5 + m_RedPaint.measureText( iKmh + "kmh" ));
								canvas.drawText( iKmh + "kmh",
									iCanvasWidth - iTextWidth,
									-1 + iCanvasHeight - (float)(( iHelperLineAltitude - m_iMinAltitude )/m_dMetersPerDot),
									m_RedPaint );
							}

						}
					}
					else // foot instead of meters
					{
						// Bounds and scale are converted to feet and a separate step table is
						// used, so the lines fall on round foot values.
						int iMinAlttitudeFt = (int)(m_iMinAltitude * m_dFEETPERMETER );
						int iMaxAlttitudeFt = (int)(m_iMaxAltitude * m_dFEETPERMETER );
						double dFeetPerDot  = m_dMetersPerDot * m_dFEETPERMETER;

						if( iMaxAlttitudeFt - iMinAlttitudeFt < 50 )
						{
							iStepSize = 20;
						}
						else if( iMaxAlttitudeFt - iMinAlttitudeFt < 500 )
						{
							iStepSize = 100;
						}
						else if( iMaxAlttitudeFt - iMinAlttitudeFt < 1000 )
						{
							iStepSize = 300;
						}
						else if( iMaxAlttitudeFt - iMinAlttitudeFt < 2000 )
						{
							iStepSize = 500;
						}
						else if( iMaxAlttitudeFt - iMinAlttitudeFt < 6000 )
						{
							iStepSize = 2000;
						}
						else if( iMaxAlttitudeFt - iMinAlttitudeFt < 10000 )
						{
							iStepSize = 3000;
						}
						else
						{
							iStepSize = 5000;
						}

						for( int iHelperLineAltitudeFt = ( iMinAlttitudeFt / iStepSize ) * iStepSize; 
						  iHelperLineAltitudeFt < iMaxAlttitudeFt; 
							iHelperLineAltitudeFt = iHelperLineAltitudeFt + iStepSize )
						{
							canvas.drawLine( 0,
							(float)iCanvasHeight-(float)((iHelperLineAltitudeFt - iMinAlttitudeFt)/dFeetPerDot ),
							iCanvasWidth,
							(float)iCanvasHeight-(float)((iHelperLineAltitudeFt - iMinAlttitudeFt)/dFeetPerDot), m_HelperPaint );
							canvas.drawText( iHelperLineAltitudeFt + "ft",
							1,
							-1 + iCanvasHeight - (float)((iHelperLineAltitudeFt - iMinAlttitudeFt)/dFeetPerDot),
							m_PlotPaint );
								// Draw the speed
							if( m_dSpeedPerDot > 0.0 )
							{
								// iMph = meters per s    to km per h       to mls per h
								int iMph = (int)(((iHelperLineAltitudeFt - iMinAlttitudeFt)/dFeetPerDot )*m_dSpeedPerDot*3.6*m_dMILEPERKM);
								int iTextWidth = (int)(0.5 + m_RedPaint.measureText(iMph + "mph"));
								canvas.drawText( iMph + "mph",
									iCanvasWidth - iTextWidth,
									-1 + iCanvasHeight - (float)((iHelperLineAltitudeFt - iMinAlttitudeFt)/dFeetPerDot ),
									m_RedPaint );
							}
						}
					}

					int iPrevX = Integer.MAX_VALUE;
					int iPrevY = Integer.MAX_VALUE;
					int iPrevSpeedY = Integer.MAX_VALUE;

					// At m_dAnimation 0 the factor 1/0 is infinite, every height divides to 0 and
					// the curves lie on the bottom edge; at 0.45 they reach 45 percent of their
					// final height.
					double dDistTrick = m_dMetersPerDot * (1.0/m_dAnimation);
					double dSpeedTrick = m_dSpeedPerDot * (1.0/m_dAnimation);
					// Draw the ascent plot
					for( Iterator<WayPointInterface> iterator = m_Parser.GetFirstTrack().GetWayPoints().iterator();
						iterator.hasNext(); )
					{
						WayPointInterface waypoint = iterator.next();
						if( m_dAnimation < 1.0 ) // While animating, only every third waypoint is drawn
						{
							if( iterator.hasNext() )
							{
								waypoint = iterator.next(); // take the second
								if( iterator.hasNext() )
									waypoint = iterator.next(); // take the third 
							}
						}
						// x comes from the waypoint's cumulative distance, offset by the left
						// margin.
						int iNewX = (int)(waypoint.GetDistance() / m_dDistancePerDot) + m_iLeftReserved;
						int iNewY = 0;
						int iNewSpeedY = 0;
						// Waypoints falling on the same pixel column as the last drawn point are
						// skipped, so at most one segment ends in each column.
						if( iPrevX != iNewX )
						{
							// Change altitude per dot into altitude per animated dot
							iNewY = iCanvasHeight - 
								(int)((( waypoint.GetAltitude() - m_iMinAltitude )/dDistTrick));

							// Smoothing example: previous y 100 and raw y 150 give (400 + 150) / 5
							// = 110, so spikes in speed are damped.
							if( m_dSpeedPerDot > 0.0 )
							{
								if( iPrevSpeedY == Integer.MAX_VALUE ) // first value must be inserted
									iNewSpeedY = iCanvasHeight - (int)( waypoint.GetSpeed() / dSpeedTrick );
								else
								{
									// Smooth the speed: previous value weighted 4, new value weighted 1
									iNewSpeedY =
										( iPrevSpeedY * 4 +
											iCanvasHeight - (int)( waypoint.GetSpeed() / dSpeedTrick ))/5;
								}
							}
						}
						// The first waypoint only seeds the previous point; segments start with
						// the second distinct column.
						if( iPrevX != Integer.MAX_VALUE )
						{
							if( iPrevX != iNewX )
							{
								if( m_dSpeedPerDot > 0.0 )
								{
									canvas.drawLine( iPrevX, iPrevSpeedY, iNewX, iNewSpeedY, m_RedPaint );
									iPrevSpeedY = iNewSpeedY;
								}
								canvas.drawLine( iPrevX, iPrevY, iNewX, iNewY, m_PlotPaint );
								iPrevX = iNewX;
								iPrevY = iNewY;
							}
						}
						else
						{
							iPrevX = iNewX;
							iPrevY = iNewY;
							iPrevSpeedY = iNewSpeedY;
						}
					}
					
					// Bottom line of the region
					for( int iMarker = 0; iMarker < 5; iMarker++ )
					{
						// Five vertical markers at 0, 1/5 ... 4/5 of the plot width; e.g. a 12000
						// m track labels marker 2 with 4800 m as "4.80km".
						int iDot = m_iLeftReserved + (iCanvasWidth - (m_iLeftReserved+m_iRightReserved))*iMarker/5;
						canvas.drawLine( iDot, iCanvasHeight, iDot, 5, m_HelperPaint );
						double dDistance = iMarker * m_Parser.GetFirstTrack().GetDistance() / 5.0f;
						if( m_bKm )
							canvas.drawText( String.format("%1$.2fkm", dDistance/1000.0 ), 
								iDot + 2, iCanvasHeight - (int)m_TextPaint.getTextSize()/2, 
								m_TextPaint );
						else
							canvas.drawText( String.format("%1$.2fmls", m_dMILEPERKM * dDistance/1000.0 ), 
								iDot + 2, iCanvasHeight - (int)m_TextPaint.getTextSize()/2, 
								m_TextPaint );


					}
					if( m_dDistancePerDot > 0.0 ) // did we paint the plot
					{
						// Draw the selection line
						if( m_bSliding )
						{
							m_MarkerPaint.setColor( Color.RED );
						}
						else
						{
							m_MarkerPaint.setColor( 0xDDFF5500 );
						}
						// Marker x uses the same distance-to-pixel mapping as the waypoints.
						int iMarkerX = (int)(m_iDistance / m_dDistancePerDot) + m_iLeftReserved;
						// The marker's top moves from y 30 up to y 5 as the animation completes.
						canvas.drawLine( iMarkerX, iCanvasHeight, iMarkerX, 30 - (int)(25.0*m_dAnimation), m_MarkerPaint );
					}
					// Set up the next onDraw if the animation has not finished yet
					if( m_dAnimation < 1.0 )
					{
						// The TimerTask runs off the UI thread, which is why it calls
						// postInvalidate rather than invalidate.
						m_timer = new Timer();
						m_timer.schedule( new MyTimerTask(), 50 );
						// Steps 0, 0.15 ... 0.90 and then 1.0, so seven frames schedule a
						// successor and the eighth is final.
						m_dAnimation = Math.min( 1.0, m_dAnimation + 0.15 );
					}
				}
			}
		}
		catch( Exception E )
		{
			// Any drawing failure is only logged and the frame stays as far as it got.
			Log.e( DistanceView.TAG, E.toString() );
		}

	}

	private void Init()
	{
		m_TextPaint = new Paint();
		m_TextPaint.setAntiAlias( true );
		m_TextPaint.setStyle(Paint.Style.FILL);
		m_TextPaint.setColor( Color.BLACK );

		m_PlotPaint = new Paint();
		m_PlotPaint.setAntiAlias( true );
		m_PlotPaint.setStyle(Paint.Style.FILL);
		m_PlotPaint.setColor( Color.BLUE );
		
		m_RedPaint = new Paint();
		m_RedPaint.setAntiAlias( true );
		m_RedPaint.setStyle(Paint.Style.FILL);
		m_RedPaint.setColor( Color.RED );
		
		m_HelperPaint = new Paint();
		m_HelperPaint.setAntiAlias( true );
		m_HelperPaint.setStyle(Paint.Style.STROKE);
		m_HelperPaint.setColor( Color.GRAY );
		m_HelperPaint.setStrokeWidth( 1 );
		m_HelperPaint.setAlpha( 100 );

		m_MarkerPaint = new Paint();
		m_MarkerPaint.setAntiAlias( true );
		m_MarkerPaint.setStyle(Paint.Style.STROKE);
		m_MarkerPaint.setStrokeWidth( 3 );

		// Margins are measured at the paint's default text size; SetLineWidth measures them again
		// after changing it.
		m_iLeftReserved = (int)(m_RedPaint.measureText("99999ft") + 0.5);
		m_iRightReserved = (int)(m_RedPaint.measureText( "999mph" )+ 0.5);
	}

	/**
	 * One-shot task that just requests the next animation frame.
	 */
	class MyTimerTask extends TimerTask
	{
		public void run()
		{
			postInvalidate();
		}
	}

	public void SetKm(boolean bKm)
	{
		if( bKm!= m_bKm )
			m_bKm = bKm;
	}

	/**
	 * Step per call is twice the track's distance divided by its duration, times iSpeed; e.g.
	 * 10000 m over 5000 with iSpeed 3 moves 12 m. Without a duration it uses a thousandth of the
	 * distance. Passing the end wraps back to 0.
	 */
	void Increase( int iSpeed )
	{
		// Only step while the view is shown
		if( isShown() )
		{
			double dStep;
			if( m_Parser.GetFirstTrack().GetDuration() > 0 )
				dStep = m_Parser.GetFirstTrack().GetDistance() /
					m_Parser.GetFirstTrack().GetDuration() * 2.0;
			else
				dStep = m_Parser.GetFirstTrack().GetDistance() / 1000.0;
			m_iDistance = (int)( m_iDistance + iSpeed*dStep );
			if( m_iDistance > m_Parser.GetFirstTrack().GetDistance() )
				m_iDistance = 0;
			m_TimeChangedCB.DistanceChanged( m_iDistance );
		}
	}

	/**
	 * Sets the marker without notifying the callback or redrawing.
	 */
	void SetDistance( int iDistance )
	{
		m_iDistance = iDistance;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Drag the selection line along the distance axis
		if( m_dDistancePerDot > 0.0 )
		{
			// Only active once a distance scale exists; the slider's current pixel uses the same
			// mapping as onDraw.
			int iSliderCurrentX = (int)( m_iDistance / m_dDistancePerDot ) + m_iLeftReserved;
			int iCanvasWidth = getWidth();
			int eventaction = event.getAction();
		  int iX = (int)event.getX(); 

		  switch( eventaction ) 
			{ 
		  case MotionEvent.ACTION_DOWN: 
				// Accept touches within a tenth of the width around the slider
				if( iX > iSliderCurrentX - iCanvasWidth/10 &&
						iX < iCanvasWidth/10 + iSliderCurrentX )
				{
					// Clamping keeps the converted distance inside the plot, between the margins.
					if( iX < m_iLeftReserved )
					{
						iX = m_iLeftReserved + 1;
					}
					if( iX > iCanvasWidth - m_iRightReserved )
					{
						iX = iCanvasWidth - m_iRightReserved - 1;
					}

					// Pixel back to distance: (x - left margin) * meters per dot; e.g. 50 px in at
					// 20 m per dot gives 1000 m.
					m_iDistance = (int)( ( iX - m_iLeftReserved ) * m_dDistancePerDot );
					m_bSliding = true;
					m_TimeChangedCB.DistanceChanged( m_iDistance );
					return true;
				}
				else
					break;            
		  // Releasing reports the final clamped position and ends sliding.
		  case MotionEvent.ACTION_UP: 
				if( m_bSliding )
				{
					if( iX < m_iLeftReserved )
					{
						iX = m_iLeftReserved + 1;
					}
					if( iX > iCanvasWidth - m_iRightReserved )
					{
						iX = iCanvasWidth - m_iRightReserved - 1;
					}

					m_iDistance = (int)( ( iX - m_iLeftReserved ) * m_dDistancePerDot );
					m_TimeChangedCB.DistanceChanged( m_iDistance );
					m_bSliding = false;
					return true;
				}
				else
					m_bSliding = false;
				break;            
		  // Moves only follow a drag that began near the marker; others fall through to the base
		  // view.
		  case MotionEvent.ACTION_MOVE:   
				if( m_bSliding )
				{
					if( iX < m_iLeftReserved  )
					{
						iX = m_iLeftReserved + 1;
					}
					if( iX > iCanvasWidth - m_iRightReserved )
					{
						iX = iCanvasWidth - m_iRightReserved;
					}

					m_iDistance = (int)( ( iX - m_iLeftReserved ) * m_dDistancePerDot );
					m_TimeChangedCB.DistanceChanged( m_iDistance );
					return true;
				}
				else
					break;
		  } 
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( oldh, oldh, oldh, oldh );
		// A resize cancels any drag, and SetParser recomputes all scales from the new size.
		m_bSliding = false;
		SetParser( m_Parser ); // refresh the parameters
	}

	public boolean GetSliding()
	{
		return m_bSliding;
	}

	/**
	 * Widths above 2 become 2, all others 1; this also sets label text to 10 or 20 and remeasures
	 * both margins, so the plot area shrinks for the wider setting.
	 */
	public void SetLineWidth( int iWidth )
	{
		if( iWidth > 2 )
	    m_iLineWidth = 2;
	  else
	    m_iLineWidth = 1;

	  m_PlotPaint.setStrokeWidth( m_iLineWidth );
	  m_RedPaint.setStrokeWidth( m_iLineWidth );
		m_PlotPaint.setTextSize( m_iLineWidth * 10 );
		m_RedPaint.setTextSize( m_iLineWidth * 10 );

		m_iLeftReserved = (int)(m_RedPaint.measureText("99999ft") + 0.5);
		m_iRightReserved = (int)(m_RedPaint.measureText( "999mph" )+ 0.5);
	}
}
