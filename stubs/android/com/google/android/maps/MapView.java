/*
 * Stand-in for the Google Maps add-on's MapView (the add-on is served by no registry here, and
 * it is a tile renderer). It draws no tiles: a plain background, another plain colour for
 * satellite mode, then its overlays in list order. Its projection places a point from the
 * centre at one scale for both axes, north up, a degree of longitude drawn cos(latitude of the
 * centre) as wide as one of latitude. At zoom 1 a pixel is 360/512 degrees of latitude, each step
 * up halves the span shown; zoomToSpan picks the highest zoom, up to 21, at which both spans
 * asked for fit the view's current size, and the spans reported are those shown.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final MapController m_controller = new MapController(this);
	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private static final int iMAX_ZOOM = 21;
	private GeoPoint m_center = new GeoPoint(0, 0);
	private int m_iZoom = 1;
	private boolean m_bSatellite = false;
	private ZoomButtonsController m_zoomButtons = null;

	private final Projection m_projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = getWidth() / 2 + (int) ((in.getLongitudeE6() - m_center.getLongitudeE6()) / LongitudePerPixel());
			out.y = getHeight() / 2 - (int) ((in.getLatitudeE6() - m_center.getLatitudeE6()) / LatitudePerPixel());
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * The apiKey is ignored in this stub, while the add-on's MapView needs a valid Maps API key
	 * and loads no map tiles without one.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	void SetCenter(GeoPoint center) {
		m_center = center;
		invalidate();
	}

	void ZoomToSpan(int iLatitudeSpan, int iLongitudeSpan) {
		m_iZoom = iMAX_ZOOM;
		while (m_iZoom > 1 && (getLatitudeSpan() < iLatitudeSpan || getLongitudeSpan() < iLongitudeSpan)) {
			m_iZoom--;
		}
		invalidate();
	}

	/** Microdegrees of latitude per pixel at the current zoom. */
	private double LatitudePerPixel() {
		return 360E6 / 512 / (1 << (m_iZoom - 1));
	}

	private double LongitudePerPixel() {
		return LatitudePerPixel() / Math.cos(Math.toRadians(m_center.getLatitudeE6() / 1E6));
	}

	public MapController getController() {
		return m_controller;
	}

	public List<Overlay> getOverlays() {
		return m_overlays;
	}

	public Projection getProjection() {
		return m_projection;
	}

	public GeoPoint getMapCenter() {
		return m_center;
	}

	public int getLatitudeSpan() {
		return (int) (LatitudePerPixel() * getHeight());
	}

	public int getLongitudeSpan() {
		return (int) (LongitudePerPixel() * getWidth());
	}

	/**
	 * Does nothing in this stub, whereas the add-on's MapView shows its built-in zoom buttons when
	 * on is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		m_bSatellite = on;
		invalidate();
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (m_zoomButtons == null) {
			m_zoomButtons = new ZoomButtonsController(this);
		}
		return m_zoomButtons;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(m_bSatellite ? 0xFF2E4A2E : 0xFFEDE8DC);
		for (Overlay overlay : new ArrayList<Overlay>(m_overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Child views are never positioned in this stub, while the add-on's MapView lays them out by
	 * their MapView.LayoutParams, which can pin a child to a GeoPoint.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
