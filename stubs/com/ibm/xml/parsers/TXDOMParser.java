// Stand-in for IBM XML4J's com.ibm.xml.parsers.TXDOMParser (a DOM parser making TXDocuments).
package com.ibm.xml.parsers;

public class TXDOMParser extends NonValidatingTXDOMParser
{
}
