/*
 * Implements XMLdomMessage with the parser library's TXDocument as the single held document.
 * getDocument creates an empty document when none is held. parse replaces it with a parsed result,
 * and marshal prints it formatted to a stream. setDocument keeps a TXDocument as given and copies
 * any other DOM into a new one.
 */
package progress.message.jclient;

import com.ibm.xml.framework.XMLParser;
import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parsers.NonValidatingTXDOMParser;
import com.ibm.xml.parsers.TXDOMParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLdomMessageImpl implements XMLdomMessage {

    private TXDocument document = null;

   
    public Document getDocument() {
        // The empty document is created on first access, so callers always get a document, even
        // before parse or setDocument.
        if(document == null){	  
          document = new TXDocument();
        }
        return document;
    }

    public void marshal(OutputStream out) throws IOException{
        // The writer uses the platform's default charset.
        OutputStreamWriter osw = new OutputStreamWriter(out);
        ((TXDocument)document).printWithFormat(osw);
    }

    public void parse(InputStream in) throws IOException {
        try {
          TXDOMParser parser = new TXDOMParser();
          ((XMLParser)parser).setEntityResolver(new EntityResolver() {
              public InputSource resolveEntity(String publicId, String systemId) {
                  // external entities and DTDs are read as empty
                  return new InputSource(new StringReader(""));
              }
          });
          ((XMLParser)parser).parse(new InputSource(in));
          document = (TXDocument )((NonValidatingTXDOMParser)parser).getDocument();
        } catch (SAXException saxex){
          throw new IOException(saxex.getMessage());
        } catch (NoClassDefFoundError e ){
          throw new IOException(e.getMessage());
        }
    }
    
    public void setDocument(Document document){
    	if (document instanceof TXDocument)
    		this.document = (TXDocument) document;
    	else{
    		TXDocument doc = new TXDocument();
    		// Only the source document's first child and its subtree are copied into the new
    		// TXDocument.
    		doc.appendChild(XMLUtils.copyNode(doc, document.getFirstChild()));
    		this.document = doc;
    	}
    }
}
