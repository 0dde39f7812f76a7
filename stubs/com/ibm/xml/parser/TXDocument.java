// Stand-in for IBM XML4J's com.ibm.xml.parser.TXDocument: a xerces DOM document whose
// printWithFormat writes it out indented through the JDK's JAXP transformer.
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class TXDocument extends org.apache.xerces.dom.DocumentImpl
{
    public void printWithFormat(Writer out) throws IOException
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(this), new StreamResult(out));
            out.flush();
        }
        catch (javax.xml.transform.TransformerException e)
        {
            throw new IOException(e.getMessage());
        }
    }
}
