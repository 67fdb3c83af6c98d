package com.obtaren.xcli.common.xml;

/**
 * Manage the xml parser objects.
 * Supply service to instatiate object of a given parser type.
 */
public class XMLParserFactory {
    public final static int JDOM_PARSER = 1;

    /**
     * Method get parser type and return parser object.
     * @param parserType parser type
     * @return xml parser
     */
    public static XMLParser getXMLParser (int parserType) {
        // Any type other than JDOM_PARSER yields null, not an exception.
        switch (parserType) {
            case JDOM_PARSER:
                return new JdomXMLParser();
        }
        return null;
    }
}
