/*
 * Draws an animated row of four red dots with white rims, growing in size, that steps across the
 * view's width one column per frame. Each onDraw advances the step and, unless a redraw is already
 * pending, schedules a Timer task 350 ms later. That task calls postInvalidate to bring on the
 * next frame, so the animation keeps itself going while the view is drawn.
 */
package com.taldenor.TrackBrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingView extends View {

	private Paint m_RedPaint = null;
	private Paint m_WhitePaint = null;
	private int m_iStep = -3; // Start the splash with the waypoints off-screen before starting.
	Timer m_timer = new Timer(); 
	private volatile boolean m_bScheduled = false; // A redraw is already due, so a draw starts no second chain.
	/**
	 * Base dot size in pixels, replaced by SetDpi from the screen density.
	 */
	private int m_iWaypointSize = 6;
	
	public LoadingView( Context context ) {
		super( context );
		Init();
	}
	
	public LoadingView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		Init();
	}

	public LoadingView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		Init();
	}

	public void Restart() {
		m_iStep = -3; // Back off screen to the left.
	}
	
	private void Init() {
		
		m_RedPaint = new Paint();
        m_RedPaint.setAntiAlias( true );
        m_RedPaint.setStyle( Paint.Style.FILL );
        m_RedPaint.setColor( Color.RED );

		m_WhitePaint = new Paint();
        m_WhitePaint.setAntiAlias( true );
        m_WhitePaint.setStyle( Paint.Style.FILL );
        m_WhitePaint.setColor( Color.WHITE );
	}
	
	public void SetDpi( int iDpi ) {
		
		if( iDpi < 160 )
			iDpi = 160;
		if( iDpi > 320 )
			iDpi = 320;
	
		// Density is clamped to 160..320, so the size ranges from 8 to 17; for example, 240 gives
		// 13.
		m_iWaypointSize = iDpi / 18;
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {		
		super.onDraw( canvas );

		// The width is split into ten columns with a 5-pixel margin. Dot i sits in column
		// m_iStep+i and is drawn only for columns 1 to 9.
		int iStepSize = ( getWidth() - 10 ) / 10; // Allow margins.
		
		for( int i = 0; i < 4; i++ ) {
			if( m_iStep + i > 0 && m_iStep + i < 10 ) {
				// Radii grow with i, so the leading dot is largest. The red disc is 3 pixels
				// smaller than the white one, which leaves a white rim.
				canvas.drawCircle( ( m_iStep + i ) * iStepSize + 5, getHeight() / 2, m_iWaypointSize / 2 + i, m_WhitePaint );
				canvas.drawCircle( ( m_iStep + i ) * iStepSize + 5, getHeight() / 2, m_iWaypointSize / 2 + i - 3, m_RedPaint );
			}
		}
		
		// The step counts from -3 to 9 and then wraps to -3, so the group re-enters from the left
		// after leaving on the right.
		if( ++m_iStep >= 10 )
			m_iStep = -3; // Back off screen.
		
		if( !m_bScheduled ) {
			m_bScheduled = true;
			m_timer.schedule( new MyTimerTask(), 350 );
		}
	}
	
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			m_bScheduled = false;
			postInvalidate();
		}
	}

}
