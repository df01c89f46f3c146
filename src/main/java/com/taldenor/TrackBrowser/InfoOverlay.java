/*
 * Draws a map overlay with the parser's waypoints as red-on-white dots with optional labels, a
 * scale bar in km or miles in the top-left corner, and below it an image marking an invalid
 * location. The setters store options that each later draw pass reads: SetDpi sizes the waypoints
 * and the text, and SetParser supplies the waypoint list. Within draw, the visible span in km is
 * estimated from the latitude of the map centre and the longitude span. That span decides whether
 * labels are dropped and how long the scale bar is. SetNoGps must be given an image before
 * SetInvalidLocation(true), since draw reads the image's size.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Iterator;
import java.util.List;

public class InfoOverlay extends Overlay
{

	//declare members
	private Drawable 	m_NoGpsImage;
	private ParserInterface m_parser = null;

	//Variables
	private Paint 		m_TextPaint = null;
	private Paint 		m_PlotPaint = null;
	private Paint 		m_RedPaint = null;
	private Paint 		m_WhitePaint = null;
	private Paint		m_BoxPaint = null;
	private boolean 	m_bWayPoints = false;
	/**
	 * Miles per kilometre: multiplying km by it gives miles, and dividing a mile figure by it
	 * gives km.
	 */
	private final double 	m_dMILEPERKM = 0.621371192237334;
	private boolean 	m_bKm = true;
	private int			m_iLineWidth = 2;
	private boolean		m_bInvalidLocation = false;
	Path                    m_path = new Path();
	private int			m_iWaypointSize = 3;
	private int			m_iTextSize = 10;
	

	/**
	 * Reused as the output of Projection.toPixels for every waypoint, so no Point is created per
	 * point per frame.
	 */
	Point			m_wp = new Point(0,0);
	
	//constructor
	public InfoOverlay()
	{
		//initialize default paint 
		m_PlotPaint = new Paint();
		m_PlotPaint.setAntiAlias(true);
		m_PlotPaint.setStrokeWidth(2.0f);
		m_PlotPaint.setStyle(Paint.Style.FILL);
		m_PlotPaint.setColor(Color.BLUE);

		//initialize text paint 
		m_TextPaint = new Paint();
		m_TextPaint.setAntiAlias(true);
		m_TextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		m_TextPaint.setStyle(Paint.Style.FILL);
		m_TextPaint.setColor(Color.BLACK);
		
		m_RedPaint = new Paint();
		m_RedPaint.setAntiAlias(true);
		m_RedPaint.setStyle(Paint.Style.FILL);
		m_RedPaint.setColor(Color.RED);
		
		m_WhitePaint = new Paint();
		m_WhitePaint.setAntiAlias(true);
		m_WhitePaint.setStyle(Paint.Style.FILL);
		m_WhitePaint.setColor(Color.WHITE);

		m_BoxPaint = new Paint();
		m_BoxPaint.setAntiAlias(true);
		m_BoxPaint.setStrokeWidth(1);
		m_BoxPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_BoxPaint.setColor(0xDDFF5500);

		//create path 
		m_path.setFillType(Path.FillType.EVEN_ODD);
		
	}

    public void SetNoGps(Drawable image)
    {
    	m_NoGpsImage = image;
    }

	public void SetParser(ParserInterface parser)
	{
		m_parser = parser;
	}
	
	/**
	 * Dpi is first clamped to 160..320, so the waypoint radius runs 5..10 px and the text size
	 * 10..20. For example, 240 dpi gives radius 8 and text 15, while 100 dpi is treated as 160 and
	 * gives radius 5 and text 10.
	 */
	public void SetDpi(int iDpi)
	{
		if(iDpi<160)iDpi = 160; 
		if(iDpi>320)iDpi = 320;
		
		//setup waypoint ssize and text size
		m_iWaypointSize = iDpi / 30;  // and better for touch screen 
		m_iTextSize = Math.max(10,iDpi / 16);
		
		m_TextPaint.setTextSize(m_iTextSize);
		
	}
	
	/** Draws the waypoints, the scale bar and the no-GPS marker on the map view */
	@Override
	public void draw( Canvas canvas, MapView mapview, boolean shadow)
	{
		super.draw(canvas, mapview, shadow);
		
		// All drawing happens in the non-shadow pass only.
		if(shadow == false)
		{
			GeoPoint  center = mapview.getMapCenter();

			int iKmDegreesLong = GetKilometerPerDegreeLongitude(center.getLatitudeE6());
		
			int iLongitudeSpan = mapview.getLongitudeSpan();
			
			// The longitude span in microdegrees is turned into degrees and multiplied by the
			// integer km-per-degree band, so a span of 500000 at latitude 52° gives 0.5 * 65 =
			// 32.5 km. A zero span skips both the waypoints and the scale bar, leaving iY at 5 for
			// the no-GPS image.
			double dKmSpan = (iLongitudeSpan/1e6)*iKmDegreesLong;
			int iY = 5;
			if(dKmSpan>0)
			{

				// paint all interesting points...
				if ((m_parser!=null) && m_bWayPoints)
				{
					List<WayPointInterface> plist = m_parser.GetWayPoints();
					boolean bIncludeDescription = true;
					
					// Labels are dropped only when there are more than 200 waypoints and the view
					// is also wider than 75 km, so dense zoomed-out maps show plain dots.
					if((plist.size()>200) && (dKmSpan>75))
					{
						bIncludeDescription = false;
					}
					
					int iHalfTextSize = m_iTextSize/2;
					Iterator<WayPointInterface> Riterator = plist.iterator();				

					while(Riterator.hasNext())
					{
						WayPointInterface record  = Riterator.next();
						mapview.getProjection().toPixels(record.GetGeoPoint(), m_wp);

						// Only the x position is tested, with a 5 px margin on either side; points
						// above or below the screen are still drawn.
						if( (m_wp.x > (0-5)) && (m_wp.x < (canvas.getWidth()+5)) )   // does it fall within the screen
						{
							// A white circle is drawn first and then a red circle 3 px smaller on
							// top of it, leaving a white ring.
							canvas.drawCircle(m_wp.x, m_wp.y, m_iWaypointSize , m_WhitePaint);
							canvas.drawCircle(m_wp.x, m_wp.y, m_iWaypointSize-3 , m_RedPaint);
							
							String strDescription = record.GetDescription();
							
							if(bIncludeDescription && (strDescription != null))
							{
								// The label width is rounded to whole pixels. The white box behind
								// the label starts one pixel right of the dot, is 2 px wider than
								// the text and spans half a text size above and below the point.
								int iTextLength = (int)(0.5+m_TextPaint.measureText(strDescription) );
								canvas.drawRect( ((float)m_wp.x + m_iWaypointSize + 1), ((float)m_wp.y + 1 + iHalfTextSize),
										((float)m_wp.x + m_iWaypointSize + iTextLength + 3), ((float)m_wp.y - iHalfTextSize), 
										m_WhitePaint);
								canvas.drawText( strDescription , ((float)m_wp.x+m_iWaypointSize+2) , ((float)m_wp.y+iHalfTextSize) , m_TextPaint);
							}
						}
					}
				}
				
				
				int iLineLength = 0; 
				if(m_bKm==true)
				{
					double dGridSize = DetermineGridSize(dKmSpan);
					// The line length is the grid size's share of the visible span, scaled to the
					// view width. With a 32.5 km span, a 5 km grid and a 480 px view it is
					// (int)73.8 = 73 px.
					iLineLength = (int)(dGridSize/dKmSpan * mapview.getWidth());
					int iTextWidth = (int)(0.5+m_TextPaint.measureText(dGridSize + " km") );
					// Show size of grid-size
					canvas.drawRoundRect(new RectF(5,5, Math.max(iTextWidth,iLineLength) + 15 , m_iTextSize + 25), 5.0f ,5.0f , m_BoxPaint);
					canvas.drawText(dGridSize + " km" , 10 , m_iTextSize + 10 , m_TextPaint);
					iY = m_iTextSize + 25;
				}
				else
				{
					double dGridSize = DetermineGridSizeMile(dKmSpan);
					// The mile grid is turned back into km before scaling. A 32.5 km span gives a
					// 5 mile grid, which is 5/0.6214 = 8.05 km, and 8.05/32.5*480 gives 118 px.
					iLineLength = (int)( (dGridSize/m_dMILEPERKM)/dKmSpan * mapview.getWidth());
					int iTextWidth = (int)(0.5+m_TextPaint.measureText(dGridSize + " mile") );
					
					// Show size of grid-size
					canvas.drawRoundRect(new RectF(5, 5, Math.max(iTextWidth,iLineLength) + 15, m_iTextSize + 25), 5.0f ,5.0f , m_BoxPaint);
					canvas.drawText(dGridSize + " mile" , 10 , m_iTextSize + 10 , m_TextPaint);
					iY = m_iTextSize + 25;
				}

				//paint scale
				canvas.drawLine(10,m_iTextSize + 15, iLineLength + 10, m_iTextSize + 15, m_PlotPaint);
				canvas.drawLine(10,m_iTextSize + 12, 10, m_iTextSize + 18, m_PlotPaint);
				canvas.drawLine(iLineLength + 10,m_iTextSize + 12, iLineLength + 10, m_iTextSize + 18, m_PlotPaint);

			}	

			if(m_bInvalidLocation == true)
			{
				// show that our location is invalid if wanted... 
				int iHeight = m_NoGpsImage.getMinimumHeight();
				int iWidth = m_NoGpsImage.getMinimumWidth();
				Rect imageBounds = new Rect();
				imageBounds.left = 5;
				imageBounds.right = iWidth+5;
				imageBounds.top = iY + 5;
				imageBounds.bottom = iY +5+ iHeight;
				m_NoGpsImage.setBounds(imageBounds);
				m_NoGpsImage.draw(canvas);
			}
		}
	}


	/**
	 * Returns km per degree of longitude from six latitude bands, using the absolute value in
	 * microdegrees so north and south match. For example, 52,000,000 is below 60,000,000 and gives
	 * 65.
	 */
	private int GetKilometerPerDegreeLongitude(int iDegreesLattitudeE6)
	{
		int iAnswer = 110;
		
		if(Math.abs(iDegreesLattitudeE6)<15000000) iAnswer = 110;
		else if(Math.abs(iDegreesLattitudeE6)<30000000) iAnswer = 100;
		else if(Math.abs(iDegreesLattitudeE6)<45000000) iAnswer = 87;
		else if(Math.abs(iDegreesLattitudeE6)<60000000) iAnswer = 65;
		else if(Math.abs(iDegreesLattitudeE6)<75000000) iAnswer = 40;
		else iAnswer = 15;
		
		return iAnswer;
	}
	
	
	
	/**
	 * Aims for about four grid units across the span in miles and picks the largest step, from 500
	 * down to 0.05, that the quarter-span exceeds. A 32.5 km span is 20.19 miles, a quarter of
	 * that is 5.05, so the step is 5. A quarter-span of 0.05 or less yields 0.01.
	 */
	private double DetermineGridSizeMile( double dKmSpan)
	{
		// determine preferred size
		double dMilePerOptimalGrid = dKmSpan*m_dMILEPERKM/4.0d;
	    
	    double dGridMile = 0.01;
	    
	    if(500<dMilePerOptimalGrid)dGridMile=500;
	    else if(100<dMilePerOptimalGrid)dGridMile=100;
	    else if(50<dMilePerOptimalGrid)dGridMile=50;
	    else if(20<dMilePerOptimalGrid)dGridMile=20;
	    else if(10<dMilePerOptimalGrid)dGridMile=10;
	    else if(5<dMilePerOptimalGrid)dGridMile=5;
	    else if(2<dMilePerOptimalGrid)dGridMile=2;
	    else if(1<dMilePerOptimalGrid)dGridMile=1;
	    else if(0.5<dMilePerOptimalGrid)dGridMile=0.5;
	    else if(0.2<dMilePerOptimalGrid)dGridMile=0.2;
	    else if(0.1<dMilePerOptimalGrid)dGridMile=0.1;
	    else if(0.05<dMilePerOptimalGrid)dGridMile=0.05;
	    
		
		return dGridMile;
		
	}
	/**
	 * Uses the same step table as the mile version but works in km. A 32.5 km span gives 8.125 per
	 * quarter, which is above 5 but not above 10, so the step is 5 km.
	 */
	private double DetermineGridSize( double dKmSpan)
	{
		// determine preferred size
		double dKmPerOptimalGrid = dKmSpan/4.0d;
	    
	    double dGridKm = 0.01;
	    
	    if(500<dKmPerOptimalGrid)dGridKm=500;
	    else if(100<dKmPerOptimalGrid)dGridKm=100;
	    else if(50<dKmPerOptimalGrid)dGridKm=50;
	    else if(20<dKmPerOptimalGrid)dGridKm=20;
	    else if(10<dKmPerOptimalGrid)dGridKm=10;
	    else if(5<dKmPerOptimalGrid)dGridKm=5;
	    else if(2<dKmPerOptimalGrid)dGridKm=2;
	    else if(1<dKmPerOptimalGrid)dGridKm=1;
	    else if(0.5<dKmPerOptimalGrid)dGridKm=0.5;
	    else if(0.2<dKmPerOptimalGrid)dGridKm=0.2;
	    else if(0.1<dKmPerOptimalGrid)dGridKm=0.1;
	    else if(0.05<dKmPerOptimalGrid)dGridKm=0.05;
	    
		
		return dGridKm;
		
	}
	public void SetWayPoints(boolean bWayPoints)
	{
		m_bWayPoints = bWayPoints;
	}

	public void SetKm(boolean bKm)
	{
		m_bKm = bKm;
	}
	
	/**
	 * Applies the width directly to the scale-bar paint; it takes effect on the next draw.
	 */
	public void SetLineWidth(int iWidth)
	{
		m_iLineWidth = iWidth;
		m_PlotPaint.setStrokeWidth(m_iLineWidth);
	}
	
	/**
	 * Only the flag changes here; the marker appears or disappears on the next draw pass.
	 */
	public void SetInvalidLocation(boolean bInvalidLocation)
	{
		if(bInvalidLocation != m_bInvalidLocation)
		{
			m_bInvalidLocation = bInvalidLocation;
		}		
	}
	
	
}
