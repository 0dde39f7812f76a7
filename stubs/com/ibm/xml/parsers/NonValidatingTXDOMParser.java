// Stand-in for IBM XML4J's com.ibm.xml.parsers.NonValidatingTXDOMParser: getDocument() from
// xerces' DOMParser.
package com.ibm.xml.parsers;

public class NonValidatingTXDOMParser extends com.ibm.xml.framework.XMLParser
{
}
