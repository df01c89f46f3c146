/*
 * Keeps the map centered and zoomed on a given center and span, and reapplies both after each size
 * change, since the same span fits differently in a view of a new size. SetAttributes moves the
 * map only when the center or either span differs from the stored values.
 */
package com.taldenor.TrackBrowser;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class MyMapView extends MapView {

	/**
	 * Spans start at 0 and the center at 0,0, and onSizeChanged applies these values until
	 * SetAttributes has been called.
	 */
	private int m_iLongitudeSpan = 0;
	private int m_iLattitudeSpan = 0;
	private GeoPoint m_center = new GeoPoint( 0, 0 );
	
	public MyMapView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public MyMapView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	public MyMapView( Context context, String apiKey ) {
		super( context, apiKey );
	}

	void SetAttributes( GeoPoint center, int iLongitudeSpan, int iLattitudeSpan ) {
		if( m_iLongitudeSpan != iLongitudeSpan ||
				m_iLattitudeSpan != iLattitudeSpan ||
				center.equals( m_center ) == false ) {
			m_iLongitudeSpan = iLongitudeSpan;
			m_iLattitudeSpan = iLattitudeSpan;
			m_center = center;
			getController().setCenter( m_center );
			// zoomToSpan takes the latitude span first and the longitude span second, the reverse
			// of SetAttributes' parameter order.
			getController().zoomToSpan( iLattitudeSpan, iLongitudeSpan );
		}
	}

	protected void onSizeChanged( int w, int h, int oldw, int oldh) {
		getController().setCenter( m_center );
		getController().zoomToSpan( m_iLattitudeSpan, m_iLongitudeSpan );
	}

}
