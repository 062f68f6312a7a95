package cz.drabevex.util;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Pomocne metody pro cteni XML.
 */
public final class XMLHelper {

    private static final Log log = LogFactory.getLog(XMLHelper.class);

    private XMLHelper() {
    }

    /**
     * Reader, ktery chyby parsovani misto vyhozeni prida do seznamu errors.
     *
     * @param file nazev ctenych dat do logu
     */
    public static SAXReader createSAXReader(final String file, final List errors) {
        SAXReader reader = new SAXReader();
        reader.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                log.warn(file + "(" + e.getLineNumber() + "): " + e.getMessage());
            }

            public void error(SAXParseException e) {
                log.error(file + "(" + e.getLineNumber() + "): " + e.getMessage());
                errors.add(e);
            }

            public void fatalError(SAXParseException e) {
                error(e);
            }
        });
        return reader;
    }
}
