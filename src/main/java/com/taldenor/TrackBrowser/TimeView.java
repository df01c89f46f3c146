/*
 * Plots the first track of the parser as an altitude curve and a speed curve over elapsed time,
 * with unit-dependent grid lines, hourly ticks and a draggable time marker. SetParser turns the
 * track extremes and the view size into per-pixel scale factors, and onSizeChanged reruns it;
 * onDraw plots nothing until those factors are nonzero. Drawing is animated: each frame below full
 * progress schedules a one-shot Timer task 50 ms later that calls postInvalidate, and progress
 * grows by 0.15 per frame. The current time lives in m_iTime in milliseconds; SetTime, Increase
 * and touch gestures change it, and Increase and touch report it through the callback, which must
 * be set before either runs.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;
import Parser.WayPointInterface;

import android.annotation.SuppressLint;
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

/**
 * Displays the altitude and the speed over time, with a marker at the current point in time.
 */

public class TimeView extends View
{
    /**
     * Log tag for exceptions caught in onDraw.
     */
    private final static String TAG = "TIME";

    /**
     * Used for the status messages, the white plot background and the hour labels.
     */
    private Paint m_TextPaint;
    /**
     * Draws the altitude curve and the altitude grid labels.
     */
    private Paint m_PlotPaint;
    /**
     * Draws the speed curve and the speed grid labels, and is the paint whose text width sets both
     * margins.
     */
    private Paint m_RedPaint;
    /**
     * Translucent grey for the horizontal grid lines and the vertical hour ticks.
     */
    private Paint m_HelperPaint;
    /**
     * Draws the time marker; its colour is chosen on every draw from m_bSliding.
     */
    private Paint m_MarkerPaint;

    /**
     * Milliseconds since track start. SetTime multiplies seconds by 1000, and drawing and touch
     * divide by 1000, truncating to whole seconds.
     */
    private int m_iTime = 0;
    /**
     * At most one pending redraw timer; onDraw cancels it before it may schedule a new one.
     */
    private Timer m_timer = null;
    private ParserInterface m_Parser = null;

    /**
     * Notified by onTouchEvent and Increase.
     */
    TimeChangedInterface m_TimeChangedCB;

    int m_iMinTime = Integer.MAX_VALUE;
    int m_iMaxTime = Integer.MIN_VALUE;

    /**
     * Only switches the grid step, grid labels and units; the curves themselves are always scaled
     * in metres.
     */
    private boolean m_bKm = true;
    /**
     * Either 1 or 2, as chosen by SetLineWidth.
     */
    private int m_iLineWidth = 1;

    private final double m_dFEETPERMETER = 3.2808399;
    private final double m_dMILEPERKM = 0.621371192237334;

    /**
     * Progress of the painting animation, between zero (just started)
     * and one (completed). It scales the plotted curves and the
     * height of the time marker.
     */
    private double m_dAnimation = 0.0;

    /**
     * Include zero in calculation.
     */
    private int m_iMinAltitude = 0;
    /**
     * Top of the plotted altitude range in metres, taken from the track maximum.
     */
    private int m_iMaxAltitude = 0;
    /**
     * Pixel margins left and right of the plot, measured from the widest expected labels; the time
     * axis spans the width minus both.
     */
    private int m_iLeftReserved = 0;
    private int m_iRightReserved = 0;

    /**
     * These numbers are used for saving CPU time in once
     * memory in order to avoid some floating point divisions that
     * can be calculated only when something on the size of
     * the view changes.
     */
    private double m_dSpeedPerDot = 0.0;
    /**
     * Altitude metres per vertical pixel. Like the other two factors it stays zero until SetParser
     * sees a track with positive duration, and onDraw treats zero as "not ready".
     */
    private double m_dMetersPerDot = 0.0;
    /**
     * Track seconds per horizontal pixel inside the margins; also used by onTouchEvent to turn a
     * touch x into a time.
     */
    private double m_dSecondsPerDot = 0.0;
    /**
     * True from an ACTION_DOWN that lands near the marker until ACTION_UP or a size change; it
     * enables ACTION_MOVE handling and turns the marker solid red.
     */
    private boolean m_bSliding = false;


    /**
     * Every constructor calls Init so that the paints and margins exist before the first draw or
     * touch.
     */
    public TimeView(Context context)
    {
        super(context);
        Init();
    }

    public TimeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        Init();
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Init();
    }

    /**
     * Increase and all three touch actions call this callback without a null check, so it must be
     * set first.
     */
    public void SetTimeChangedCB(TimeChangedInterface callback)
    {
        m_TimeChangedCB = callback;
    }

    /**
     * Animation restarts only for a different parser, so the same-parser call from onSizeChanged
     * keeps the current progress. Scales are recomputed only for a track with positive duration;
     * otherwise the previous factors stay as they were.
     */
    public void SetParser(ParserInterface parser)
    {
        if (parser != m_Parser)
        {
            m_dAnimation = 0.0;
        }
        
        m_Parser = parser;

        if (null != m_Parser &&  null != m_Parser.GetFirstTrack())
        {
            if (m_Parser.GetFirstTrack().GetDuration() > 0)
            {
                // same scale on x and y, try to fill the screen

                // try to fill the screen- height
                // calculate the time value for zero
                m_iMinAltitude = Math.min(0,m_Parser.GetFirstTrack().GetMinAltitude());
                // The lower bound is clamped to zero or below, so the scale always includes sea
                // level. Example: a track from 300 m to 800 m gives min 0, max 800 and a span of
                // 800.
                m_iMaxAltitude = m_Parser.GetFirstTrack().GetMaxAltitude();

                int iAltitudeSpan = m_iMaxAltitude - m_iMinAltitude;

                int iTimeSpan = m_Parser.GetFirstTrack().GetDuration();

                int iCanvasWidth = getWidth();
                int iCanvasHeight = getHeight();

                // Ten pixels of height are left as headroom. Math.max(1, …) keeps the divisor
                // positive while the view is not laid out yet and has zero height.
                m_dSpeedPerDot = m_Parser.GetFirstTrack().GetMaxSpeed()/ Math.max(1,iCanvasHeight-10);

                // Example: a span of 800 m in a 210-pixel-high view gives 800 / 200 = 4 metres per
                // pixel.
                m_dMetersPerDot =
                        iAltitudeSpan/
                        (double)Math.max(1,iCanvasHeight-10);

                // Example: a 3600-second track across 720 usable pixels gives 5 seconds per pixel.
                m_dSecondsPerDot = iTimeSpan/
                    (double)Math.max(1, iCanvasWidth-(m_iLeftReserved+m_iRightReserved));
            }            
        }
    }

    /**
     * Checks run in order: no track, no timestamps, no altitude, and scales not ready; each of the
     * first three prints a message and the fourth draws nothing. Any exception is logged and
     * swallowed, so a failed frame leaves the view blank and does not crash.
     */
    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas)
    {
        try
        {
            super.onDraw(canvas);

            int iCanvasHeight = getHeight();
            int iCanvasWidth = getWidth();

            // Cancelling here keeps at most one queued redraw, even if the framework redraws for
            // other reasons while an animation is running.
            if (m_timer!=null)
            {
                m_timer.cancel();
                m_timer = null;
            }

            if (null!=m_Parser)
            {
                if (null == m_Parser.GetFirstTrack())
                {
                    // Message text is at most 16 units and shrinks on short views, to height / 6.
                    m_TextPaint.setTextSize(Math.min(16, iCanvasHeight/6));
                    canvas.drawText(getResources().getString(R.string.no_track), 2, 20, m_TextPaint);
                }
                else if (m_Parser.GetFirstTrack().GetDuration() <= 0)
                {
                    m_TextPaint.setTextSize(Math.min(16, iCanvasHeight/6));
                    canvas.drawText(getResources().getString(R.string.no_timestamps), 2, 20, m_TextPaint);
                }
                else if (Integer.MAX_VALUE == m_Parser.GetFirstTrack().GetMinAltitude()
                         || Integer.MAX_VALUE == m_Parser.GetFirstTrack().GetMaxAltitude())
                {
                    m_TextPaint.setTextSize(Math.min(16, iCanvasHeight/6));
                    canvas.drawText(getResources().getString(R.string.no_altitude), 2, 20, m_TextPaint);
                }
                else if (0.0 == m_dMetersPerDot
                    || 0.0 == m_dSecondsPerDot
                    || 0.0 == m_dSpeedPerDot)
                {
                    // everything is fine but the track bounds wasn't calculated yet
                }
                else
                {
                    m_TextPaint.setColor(Color.WHITE);
                    // The white background covers only the area between the margins; the label
                    // margins stay transparent.
                    canvas.drawRect(m_iLeftReserved, 0, iCanvasWidth - m_iRightReserved, iCanvasHeight, m_TextPaint);
                    m_TextPaint.setColor(Color.BLACK);

                    if (m_bKm)
                    {
                        // Draw helper lines.
                        int iHelperLineAltitude;
                        int iStepSize;

                        // The grid step is picked from the altitude span. Example: a span of 800
                        // is not below 800 but is below 2000, so the step is 500 m and lines are
                        // drawn at 0 and 500.
                        if (m_iMaxAltitude - m_iMinAltitude < 50)
                        {
                            iStepSize = 10;
                        }
                        else if (m_iMaxAltitude - m_iMinAltitude < 200)
                        {
                            iStepSize = 50;
                        }
                        else if (m_iMaxAltitude - m_iMinAltitude < 800)
                        {
                            iStepSize = 200;
                        }
                        else if (m_iMaxAltitude - m_iMinAltitude < 2000)
                        {
                            iStepSize = 500;
                        }
                        else if (m_iMaxAltitude - m_iMinAltitude < 5000)
                        {
                            iStepSize = 1000;
                        }
                        else
                        {
                            iStepSize = 2000;
                        }


                        // Integer division truncates toward zero, so with a negative minimum the
                        // first line can sit above it. Example: min -30 with step 50 gives 0, not
                        // -50.
                        for (
                            iHelperLineAltitude = (m_iMinAltitude/iStepSize)*iStepSize;
                            iHelperLineAltitude < m_iMaxAltitude;
                            iHelperLineAltitude+=iStepSize)
                        {
                            // Screen y grows downward, so height minus the pixel offset puts
                            // higher altitudes higher. Example: 500 m at 4 m per pixel in a
                            // 210-pixel view gives y = 210 - 125 = 85.
                            canvas.drawLine(
                                0,
                                iCanvasHeight - (float) ((iHelperLineAltitude - m_iMinAltitude) / m_dMetersPerDot),
                                iCanvasWidth,
                                iCanvasHeight -
                                    (float) ((iHelperLineAltitude - m_iMinAltitude) / m_dMetersPerDot),
                                m_HelperPaint);

                            canvas.drawText(
                                iHelperLineAltitude + "m",
                                1,
                                iCanvasHeight - (float) ((iHelperLineAltitude - m_iMinAltitude) / m_dMetersPerDot) - 1,
                                m_PlotPaint);


                            // Speed legend
                            int iKmh = (int) ((iHelperLineAltitude - m_iMinAltitude) / m_dMetersPerDot * m_dSpeedPerDot * 3.6);

                            // The text width is measured so the label can be right-aligned against
                            // the view's right edge.
                            int iTextWidth = (int)(0.5+m_RedPaint.measureText(iKmh + "kmh"));

                            canvas.drawText(
                                iKmh + "kmh",
                                iCanvasWidth - iTextWidth,
                                iCanvasHeight - (float) ((iHelperLineAltitude - m_iMinAltitude) / m_dMetersPerDot) - 1,
                                m_RedPaint);
                        }
                    }
                    else
                    {
                        // Both bounds are converted to whole feet. Feet per pixel is derived from
                        // metres per pixel, so the feet grid lands on the same pixel scale as the
                        // metric grid.
                        int iMinAlttitudeFt = (int) (m_iMinAltitude*m_dFEETPERMETER);
                        int iMaxAlttitudeFt = (int) (m_iMaxAltitude*m_dFEETPERMETER);

                        double dFeetPerDot = m_dMetersPerDot * m_dFEETPERMETER;

                        // Draw helper lines.
                        int iHelperLineAltitudeFt;

                        int iStepSize;



                        // Same selection as the metric branch, with steps suited to feet. Example:
                        // a span of 2600 ft gives a step of 2000 ft.
                        if (iMaxAlttitudeFt - iMinAlttitudeFt < 50)
                        {
                            iStepSize = 20;
                        }
                        else if (iMaxAlttitudeFt - iMinAlttitudeFt < 500)
                        {
                            iStepSize = 100;
                        }
                        else if (iMaxAlttitudeFt - iMinAlttitudeFt < 1000)
                        {
                            iStepSize = 300;
                        }
                        else if (iMaxAlttitudeFt - iMinAlttitudeFt < 2000)
                        {
                            iStepSize = 500;
                        }
                        else if (iMaxAlttitudeFt - iMinAlttitudeFt < 6000)
                        {
                            iStepSize = 2000;
                        }
                        else if (iMaxAlttitudeFt - iMinAlttitudeFt < 10000)
                        {
                            iStepSize = 3000;
                        }
                        else
                        {
                            iStepSize = 5000;
                        }

                        for (
                            iHelperLineAltitudeFt = (iMinAlttitudeFt / iStepSize) * iStepSize;
                            iHelperLineAltitudeFt < iMaxAlttitudeFt;
                            iHelperLineAltitudeFt += iStepSize)
                        {


                            canvas.drawLine(
                                0,
                                iCanvasHeight - (float) (((iHelperLineAltitudeFt - iMinAlttitudeFt) / dFeetPerDot)),
                                iCanvasWidth,
                                iCanvasHeight - (float) (((iHelperLineAltitudeFt - iMinAlttitudeFt) / dFeetPerDot)),
                                m_HelperPaint);

                            canvas.drawText(
                                iHelperLineAltitudeFt + "ft",
                                1,
                                iCanvasHeight - (float) (((iHelperLineAltitudeFt - iMinAlttitudeFt) / dFeetPerDot)) - 1,
                                m_PlotPaint);


                            // Converts the speed at this pixel height to km/h, then to mph with
                            // the miles-per-km factor.
                            int iMph = (int) (((iHelperLineAltitudeFt - iMinAlttitudeFt) / dFeetPerDot) * m_dSpeedPerDot * 3.6 * m_dMILEPERKM);

                            int iTextWidth = (int)(0.5+m_RedPaint.measureText(iMph + "mph"));


                            canvas.drawText(
                                iMph + "mph",
                                iCanvasWidth - iTextWidth,
                                iCanvasHeight - (float) (((iHelperLineAltitudeFt - iMinAlttitudeFt) / dFeetPerDot)) - 1,
                                m_RedPaint);
                        }
                    }

                    // draw the altitude with the time on the X axis.
                    int iPrevX = Integer.MAX_VALUE;
                    int iPrevY = Integer.MAX_VALUE;
                    int iPrevSpeedY = Integer.MAX_VALUE;
                    int iNewX;
                    int iNewY;
                    int iNewSpeedY;

                    // this dDistTrick is kind of hack: So i can animate
                    // the data i display without painting another map.
                    // if animation is 100% i will use the real number ,
                    // for smaller animation values I will increase the y value
                    double dDistTrick = m_dMetersPerDot*(1.0/m_dAnimation);
                    double dSpeedTrick = m_dSpeedPerDot*(1.0/m_dAnimation);

                    // Draw the track
                    for (Iterator<WayPointInterface> iterator = m_Parser.GetFirstTrack().GetWayPoints().iterator();
                            iterator.hasNext(); )
                    {
                        WayPointInterface waypoint = iterator.next();
                        
                        // skip two of three waypoints if we are not at 100%
                        if(m_dAnimation<1.0)
                        {
                            if(iterator.hasNext())
                            {
                                waypoint = iterator.next();
                                
                                if(iterator.hasNext())
                                {
                                    waypoint = iterator.next();
                                    // now waypoint is the third
                                }
                            }
                        }
                        
                        // Long.MIN_VALUE as relative time marks a waypoint without a timestamp,
                        // which cannot be placed on the time axis.
                        if (Long.MIN_VALUE == waypoint.GetRelTime())
                        {
                            continue;
                        }

                        // Relative time is in milliseconds and is converted to seconds before
                        // scaling. Example: 1 800 000 ms at 5 s per pixel with a 40-pixel margin
                        // gives x = 360 + 40 = 400.
                        iNewX = (int) (waypoint.GetRelTime()/1000 / m_dSecondsPerDot) +
                            m_iLeftReserved;

                        iNewY = 0;
                        iNewSpeedY = 0;

                        // Calculating the new point is pretty expensive
                        // try to reuse the old ony whenever possible
                        if (iPrevX != iNewX)
                        {
                            iNewY = iCanvasHeight -
                                (int) ((waypoint.GetAltitude() - m_iMinAltitude) / dDistTrick);

                            if (iPrevSpeedY == Integer.MAX_VALUE)
                            {
                                iNewSpeedY = iCanvasHeight - (int) (waypoint.GetSpeed() / dSpeedTrick);
                            }
                            else
                            {
                                // Speed is smoothed with a 4:1 running average in pixel space.
                                // Example: previous y 100 and raw y 50 give (400 + 50) / 5 = 90.
                                iNewSpeedY = (iPrevSpeedY * 4 + (iCanvasHeight -
                                    (int) (waypoint.GetSpeed() / dSpeedTrick))) / 5;
                            }
                        }

                        // The first placed point only seeds the previous values; every later new
                        // column draws one segment for each curve.
                        if (iPrevX != Integer.MAX_VALUE)
                        {
                            if (iPrevX != iNewX)
                            {
                                canvas.drawLine(iPrevX, iPrevSpeedY, iNewX, iNewSpeedY, m_RedPaint);
                                iPrevSpeedY = iNewSpeedY;

                                canvas.drawLine(iPrevX, iPrevY, iNewX, iNewY, m_PlotPaint);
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

                    // draw the time of the nearest point to the time
                    // If we have no timestamp the start is equal to null
                    if (null != m_Parser.GetFirstTrack().GetStart())
                    {
                        if (m_bSliding)
                        {
                            m_MarkerPaint.setColor(Color.RED);
                        }
                        else
                        {
                            // A translucent orange ARGB colour while the marker is not being
                            // dragged.
                            m_MarkerPaint.setColor(0xddff5500);
                        }

                        // Uses the same mapping from time to x as the waypoints, so the marker
                        // lines up with the curves.
                        int iMarkerX = (int) (m_iTime / 1000 / m_dSecondsPerDot) +
                            m_iLeftReserved;

                        // The line becomes higher during the animation.
                        canvas.drawLine(iMarkerX, iCanvasHeight, iMarkerX, 30 - (int)(25*m_dAnimation), m_MarkerPaint);


                        int iHour = m_Parser.GetFirstTrack().GetStart().getHours();

                        // Seconds from the start to the next full hour. Example: a 10:45:30 start
                        // gives 3600 - 2730 = 870 s; at 5 s per pixel the first tick is 174 pixels
                        // right of the margin and is labelled 11:00.
                        int iRemainingSeconds = 3600 -
                            (m_Parser.GetFirstTrack().GetStart().getMinutes() * 60
                                + m_Parser.GetFirstTrack().GetStart().getSeconds());
                        int iDot =
                            (int) (iRemainingSeconds / m_dSecondsPerDot) + m_iLeftReserved;
                        iHour++;
                        m_TextPaint.setTextSize(Math.min(12, iCanvasHeight / 8));

                        // One tick per hour, with the hour wrapping from 24 to 0. A label is drawn
                        // only more than 30 pixels before the right margin, so it does not run
                        // into the speed labels.
                        while (iDot < iCanvasWidth - m_iRightReserved)
                        {
                            if (24 == iHour)
                            {
                                iHour = 0;
                            }

                            canvas.drawLine(iDot, iCanvasHeight, iDot, 5, m_HelperPaint);

                            if (iDot < iCanvasWidth - m_iRightReserved - 30)
                            {
                                canvas.drawText(iHour + ":00",
                                    iDot, iCanvasHeight - (int) (m_TextPaint.getTextSize() / 2),
                                    m_TextPaint);
                            }
                            iDot += (int) (3600 / m_dSecondsPerDot);
                            iHour++;
                        }
                    }

                    // Progress goes 0, 0.15, … 0.9, then is capped at 1.0. Seven frames schedule a
                    // follow-up 50 ms later, and the frame at 1.0 schedules nothing.
                    if (m_dAnimation < 1.0)
                    {
                        m_timer = new Timer();
                        m_timer.schedule(new MyTimerTask(), 50);
                        m_dAnimation = Math.min(1.0, m_dAnimation + 0.15);
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Margins are measured with the default text size from the widest labels expected, five-digit
     * feet and three-digit mph. SetLineWidth measures them again after changing the text size.
     */
    private void Init()
    {
        m_TextPaint = new Paint();
        m_TextPaint.setAntiAlias(true);
        m_TextPaint.setStyle(Paint.Style.FILL);
        m_TextPaint.setColor(Color.BLACK);

        m_PlotPaint = new Paint();
        m_PlotPaint.setAntiAlias(true);
        m_PlotPaint.setStyle(Paint.Style.FILL);
        m_PlotPaint.setColor(Color.BLUE);

        m_RedPaint = new Paint();
        m_RedPaint.setAntiAlias(true);
        m_RedPaint.setStyle(Paint.Style.FILL);
        m_RedPaint.setColor(Color.RED);

        m_HelperPaint = new Paint();
        m_HelperPaint.setAntiAlias(true);
        m_HelperPaint.setStyle(Paint.Style.STROKE);
        m_HelperPaint.setColor(Color.GRAY);
        m_HelperPaint.setStrokeWidth(1);
        m_HelperPaint.setAlpha(100);

        m_MarkerPaint = new Paint();
        m_MarkerPaint.setAntiAlias(true);
        m_MarkerPaint.setStyle(Paint.Style.STROKE);
        m_MarkerPaint.setStrokeWidth(3);

        m_iLeftReserved = (int)(m_RedPaint.measureText("99999ft")+0.5);
        m_iRightReserved = (int)(m_RedPaint.measureText("999mph")+0.5);
    }

    /**
     * @param bKm true for meters and km/h, false for feet and mph.
     */
    public void SetKm(boolean bKm)
    {
        // Nothing is invalidated here; the new units appear on the next redraw.
        if (bKm != m_bKm)
        {
            m_bKm = bKm;
        }
    }

    /**
     * Unlike Increase and touch, this neither notifies the callback nor requests a redraw.
     */
    void SetTime(int iTime)
    {
        // iTime is in seconds, m_iTime in milliseconds
        m_iTime = iTime*1000;
    }

    /**
     * Advances the time by iSpeed half seconds and wraps around
     * at the end of the track.
     */
    void Increase (int iSpeed)
    {
        // Steps only while the view is shown, and needs a parser with a first track. Example:
        // iSpeed 2 adds 1000 ms. The time wraps to 0 once the whole seconds exceed the duration;
        // equal to the duration is still allowed.
        if(isShown())
        {
            m_iTime = m_iTime + iSpeed * 500;

            int iTime = m_iTime/1000; // from milliseconds to seconds

            if (iTime > m_Parser.GetFirstTrack().GetDuration())
            {
                m_iTime = 0;
            }

            m_TimeChangedCB.TimeChanged(m_iTime);
        }
    }

    /**
     * Touches are ignored until the time scale exists. A drag must start within a tenth of the
     * view width of the marker, e.g. ±80 pixels on an 800-pixel view. Each handled action clamps x
     * into the plot and converts it back to a time.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean boolWasHandled = false;

        if(m_dSecondsPerDot>0.0)
        {
            int iTime = m_iTime/1000; // from millisec to seconds

            int iSliderCurrentX = (int)(iTime / m_dSecondsPerDot) + m_iLeftReserved;

            int iCanvasWidth = getWidth();

            int eventaction = event.getAction();

            int iX = (int) event.getX();

            switch (eventaction)
            {
                case MotionEvent.ACTION_DOWN:

                    // touch event: move me with your finger!

                    if (iX > iSliderCurrentX - iCanvasWidth / 10 && iX < iCanvasWidth / 10 + iSliderCurrentX)
                    {
                        // we only react if we were hit
                        if (iX < m_iLeftReserved)
                        {
                            iX = m_iLeftReserved + 1;
                        }

                        if (iX > iCanvasWidth-m_iRightReserved)
                        {
                            iX = iCanvasWidth-m_iRightReserved - 1;
                        }

                        // the x axis of the graph, time from the reference value
                        // convert from screen coordinates up into time since
                        // we touched the view
                        m_iTime = (int)((iX - m_iLeftReserved) * m_dSecondsPerDot)*1000;
                        m_bSliding = true;

                        boolWasHandled = true;

                        m_TimeChangedCB.TimeChanged(m_iTime);
                    }
                    //else do nothing, it's not meant for us

                    break;

                case MotionEvent.ACTION_UP:

                    // touch drop - just do something

                    if (m_bSliding)
                    {
                        if (iX < m_iLeftReserved)
                        {
                            iX = m_iLeftReserved + 1;
                        }

                        if (iX > iCanvasWidth-m_iRightReserved)
                        {
                            iX = iCanvasWidth-m_iRightReserved - 1;
                        }

                        // the x axis of the graph, time from the reference value
                        // convert from screen coordinates up into time since
                        // we touched the view
                        m_iTime = (int)((iX - m_iLeftReserved) * m_dSecondsPerDot)*1000;

                        // just leaving the slider as it is
                        boolWasHandled = true;
                        m_TimeChangedCB.TimeChanged(m_iTime);
                        m_bSliding = false;
                    }
                    else
                    {
                        m_bSliding = false;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:

                    // touch move code

                    if (m_bSliding)
                    {

                        if (iX < m_iLeftReserved)
                        {
                            iX = m_iLeftReserved + 1;
                        }

                        if (iX > iCanvasWidth-m_iRightReserved)
                        {
                            iX = iCanvasWidth-m_iRightReserved;
                        }

                        // the x axis of the graph, time from the reference value
                        // convert from screen coordinates up into time since
                        // we touched the view
                        m_iTime = (int)((iX - m_iLeftReserved) * m_dSecondsPerDot)*1000;

                        boolWasHandled = true;

                        m_TimeChangedCB.TimeChanged(m_iTime);
                    }

                    break;
                default:
                    break;
            }
        }

        // Unhandled events are passed to View so its default handling still applies.
        if (!boolWasHandled)
        {
            boolWasHandled = super.onTouchEvent(event);
        }

        return boolWasHandled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(oldh, oldh, oldh, oldh);

        // Sliding is cancelled because the pixel positions of the marker change with the size.
        // SetParser then rescales for the new size without restarting the animation.
        m_bSliding = false;

        SetParser(m_Parser);
    }

    /**
     * Lets callers tell whether the user is currently dragging the marker.
     */
    public boolean GetSliding()
    {
        return m_bSliding;
    }

    /**
     * Widths above 2 become 2 and all others 1, giving label text sizes of 20 or 10. Margins are
     * measured again, but the scale factors keep the old margins until SetParser runs again.
     */
    public void SetLineWidth(int iWidth)
    {
        if (iWidth > 2)
        {
            m_iLineWidth = 2;
        }
        else
        {
            m_iLineWidth = 1;
        }

        m_PlotPaint.setStrokeWidth(m_iLineWidth);
        m_RedPaint.setStrokeWidth(m_iLineWidth);

        m_PlotPaint.setTextSize(m_iLineWidth*10);
        m_RedPaint.setTextSize(m_iLineWidth*10);

        m_iLeftReserved = (int)(m_RedPaint.measureText("99999ft")+0.5);
        m_iRightReserved = (int)(m_RedPaint.measureText("999mph")+0.5);
    }

    /**
     * A one-shot task that onDraw schedules 50 ms ahead; it runs on the Timer thread and only
     * requests the next animation frame.
     */
    class MyTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // The postInvalidate() method may be
            // called from a thread other than the UI thread.
            // postInvalidate forces the view to be redrawn,
            // so it'll catch the new values
            postInvalidate();
        }
    }
}
