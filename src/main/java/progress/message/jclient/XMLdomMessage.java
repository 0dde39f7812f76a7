package progress.message.jclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public interface XMLdomMessage {

	/**
	 * Returns the current DOM.
	 */
	Document getDocument();

	/**
	 * Write the DOM out to an output stream.
	 */
	public void marshal(OutputStream out) throws IOException;

	/**
	 * Parse XML from the input stream into the DOM.
	 */
	public void parse(InputStream in) throws IOException;

	/**
	 * Set the document (used by XMLMessage)
	 */
	public void setDocument(Document document);

}
