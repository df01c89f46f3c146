/*
 * An abstract SAX handler base that stores an element id given at construction and returns it
 * through GetElementId.
 */
package KMLParser;

import org.xml.sax.helpers.DefaultHandler;

abstract public class MyDefaultHandler extends DefaultHandler
{
	private String			m_strElementId	= null;

	protected MyDefaultHandler(String strElementId)
	{
		m_strElementId = strElementId;
	}

	public String GetElementId()
	{
		return m_strElementId;
	}
}
