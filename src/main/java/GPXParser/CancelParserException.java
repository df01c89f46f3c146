package GPXParser;

import org.xml.sax.SAXException;

/**
 * Use to implement a cancel of the execution.
 */
public class CancelParserException extends SAXException {

    /**
     * Being a SAXException, it can leave handler callbacks; Parse swallows it.
     */
    private static final long serialVersionUID = 4374707336746283272L;
    
    
    /**
     * Constructor
     */
    public CancelParserException() {
    }
}
