package GPXParser;

import org.xml.sax.helpers.DefaultHandler;

/**
	* Contains a handler to the GPX file.
	*/
public abstract class MyDefaultHandler extends DefaultHandler {

	/**
	 * Compared by the owning handler's endElement to recognize the end tag that closes this
	 * element.
	 */
	private String m_strElementId = null;

	/**
	* Contructor.
	* @param strElementId	Element ID of handler
	*/
	protected MyDefaultHandler(String strElementId) {
		m_strElementId = strElementId;
	}
    
	/**
	* Return ID of this element.
	* @return Element ID
	*/
	public String GetElementId() {
		return m_strElementId;
	}
}
