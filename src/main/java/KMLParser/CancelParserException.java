/*
 * A checked SAX exception type that adds no state of its own.
 */
package KMLParser;

import org.xml.sax.SAXException;

public class CancelParserException extends SAXException {
	private static final long serialVersionUID = -4959321522099969279L;
} // class CancelParserException
