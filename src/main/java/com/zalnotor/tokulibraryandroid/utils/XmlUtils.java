package com.zalnotor.tokulibraryandroid.utils;

import java.io.Reader;

/**
 * Static entry points that only forward to the XmlParser factories.
 */
public class XmlUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private XmlUtils() {
    }

    /**
     * Get a new XmlParser
     * @return a new XmlParser
     * @see XmlParser#newXmlParser()
     */
    public static XmlParser newXmlParser() {
        return XmlParser.newXmlParser();
    }

    /**
     * Get a new XmlParser that has already set up the xml from the given String argument
     * @param xml The xml as a String
     * @return a new XmlParser that is already set up with xml data
     * @see XmlParser#newXmlParser(String)
     */
    public static XmlParser newXmlParser(String xml) {
        // A null or empty xml makes XmlParser throw IllegalArgumentException.
        return XmlParser.newXmlParser(xml);
    }

    /**
     * Get a new XmlParser that has already set up the xml from the given Reader argument
     * @param reader The reader with an xml
     * @return a new XmlParser that is already set up with xml data
     * @see XmlParser#newXmlParser(Reader)
     */
    public static XmlParser newXmlParser(Reader reader) {
        // If setInput fails, the error is only printed and the parser is still returned.
        return XmlParser.newXmlParser(reader);
    }

}
