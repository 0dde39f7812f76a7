// Stand-in for IBM XML4J's com.ibm.xml.framework.XMLParser (the parser base class): xerces'
// DOMParser, set to build com.ibm.xml.parser.TXDocument documents.
package com.ibm.xml.framework;

public class XMLParser extends org.apache.xerces.parsers.DOMParser
{
    public XMLParser()
    {
        try
        {
            setProperty("http://apache.org/xml/properties/dom/document-class-name", "com.ibm.xml.parser.TXDocument");
        }
        catch (org.xml.sax.SAXException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
