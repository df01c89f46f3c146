/*
 * Stands in for a real canvas when a test draws a view: each overridden drawing call appends a
 * Call to m_calls instead of painting, and getWidth and getHeight report the size given at
 * construction. Draw builds one of the view's size and returns its list, which Find then filters
 * by kind and colour and Texts reduces to the strings drawn. Drawing calls that are not overridden
 * are not recorded.
 */
package com.taldenor.TrackBrowser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a canvas of a view's size that records what the view draws on it.
 */
public class RecordingCanvas extends Canvas {

    /** One drawing call: lines keep both ends, texts their start and end, circles their centre, bitmaps their corners. */
    public static class Call {
        /**
         * One of "line", "text", "circle" or "bitmap", the strings that Find and Texts compare
         * against.
         */
        public final String m_strKind;
        public final float m_fX, m_fY, m_fX2, m_fY2;
        /**
         * The paint's ARGB colour, alpha included; always 0 for bitmaps.
         */
        public final int m_iColor;
        /**
         * Null for every kind but text.
         */
        public final String m_strText;

        Call(String strKind, float fX, float fY, float fX2, float fY2, int iColor, String strText) {
            m_strKind = strKind;
            m_fX = fX;
            m_fY = fY;
            m_fX2 = fX2;
            m_fY2 = fY2;
            m_iColor = iColor;
            m_strText = strText;
        }
    }

    /**
     * Calls in the order the view made them.
     */
    public final List<Call> m_calls = new ArrayList<Call>();
    /**
     * Reported by getWidth and getHeight, since the canvas has no bitmap of its own to size it.
     */
    private final int m_iWidth, m_iHeight;

    public RecordingCanvas(int iWidth, int iHeight) {
        m_iWidth = iWidth;
        m_iHeight = iHeight;
    }

    /** Draws the view and returns what it drew. */
    public static List<Call> Draw(View view) {
        RecordingCanvas canvas = new RecordingCanvas(view.getWidth(), view.getHeight());
        view.draw(canvas);
        return canvas.m_calls;
    }

    public static List<Call> Find(List<Call> calls, String strKind, int iColor) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls) {
            // Colours must match exactly, alpha included, so 0xFF0000FF finds opaque blue lines
            // but not translucent blue ones.
            if (call.m_strKind.equals(strKind) && call.m_iColor == iColor) {
                found.add(call);
            }
        }
        return found;
    }

    public static List<String> Texts(List<Call> calls) {
        List<String> texts = new ArrayList<String>();
        for (Call call : calls) {
            if (call.m_strKind.equals("text")) {
                texts.add(call.m_strText);
            }
        }
        return texts;
    }

    @Override
    public int getWidth() {
        return m_iWidth;
    }

    @Override
    public int getHeight() {
        return m_iHeight;
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        m_calls.add(new Call("line", startX, startY, stopX, stopY, paint.getColor(), null));
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        // The end x is the start plus the paint's measured width, so a test can check that the
        // whole string lies inside the view.
        m_calls.add(new Call("text", x, y, x + paint.measureText(text), y, paint.getColor(), text));
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        m_calls.add(new Call("circle", cx, cy, cx, cy, paint.getColor(), null));
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        // Only the destination rectangle is kept; the source rectangle and the paint are ignored.
        m_calls.add(new Call("bitmap", dst.left, dst.top, dst.right, dst.bottom, 0, null));
    }
}
