/*
 * Shows the parser's summary text in a TextView, formatted in km or miles. Setting a parser
 * refreshes the text at once, and changing the unit runs that refresh again.
 */
package com.taldenor.TrackBrowser;

import Parser.ParserInterface;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class InfoView extends TextView
{
	private static final String TAG = "InfoView";
	private ParserInterface m_Parser = null;
	private boolean m_bKm = true;
	
	public InfoView( Context context)
	{
		super(context);
	}

	public InfoView( Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public InfoView( Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
   
    public void SetParser(ParserInterface parser)
    {
    	m_Parser = parser;
    	
    	// A null parser leaves the current text unchanged.
    	if(m_Parser != null)
    	{
    		try
    		{
    			setText(m_Parser.GetInformation(m_bKm,this.getResources())); 
    		}
    		catch(Exception e)
    		{
    			// On failure the error is logged and the text is cleared, so no stale figures stay.
    			Log.e(TAG, e.toString());
    			setText("");
    		}
    	}
    }
    
    public void SetKm(boolean bKm)
    {
    	// The text is rebuilt only when the unit actually changes, by passing the stored parser
    	// back through SetParser.
    	if(bKm != m_bKm)
    	{
    		m_bKm = bKm;
    		SetParser(m_Parser);
    	}
    }

}
