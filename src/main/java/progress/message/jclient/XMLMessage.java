package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import org.w3c.dom.Document;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

public class XMLMessage extends TextMessage {

	/**
	 * The body is held either as UTF text in the envelope buffer (MODE_TEXT) or as a DOM
	 * (MODE_DOM). Only these two modes are ever set.
	 */
	private int mode = MODE_TEXT;

	private XMLdomMessage domMessage = null;

	private String domMessageClassName = "progress.message.jclient.XMLdomMessageImpl";

	private static final int MODE_TEXT = 0;

	private static final int MODE_DOM = 1;

	private static final int MODE_RAW = 2;

	private static final int MODE_BYTES = 3;

	public XMLMessage() {
		// Tags the envelope with the body type for XML messages.
		envelope.setBodyType((short) 7);

	}

	XMLMessage(Envelope env) {
		super(env);
	}

	/**
	 * Clear out the message body. Clearing a message's body does not clear its
	 * header values or property entries. If this message body was read-only,
	 * calling this method leaves the message body is in the same state as an
	 * empty body in a newly created message.
	 *
	 *@exception JMSException
	 *                if JMS implementation fails to due to some internal error.
	 */

	public void clearBody() throws javax.jms.JMSException {
		setMode(MODE_TEXT);
		super.clearBody();
	}

	/**
	 * Clone the message and drop this message's DOM representation.
	 */

	public Object clone() {
		// Only this original drops back to text mode and loses its DOM. The clone keeps whatever
		// fields super.clone() copied.
		XMLMessage clonemsg = (XMLMessage) (super.clone());
		setMode(MODE_TEXT);
		return clonemsg;
	}

	/**
	 * Loads the configured class by reflection, so it needs a public no-argument constructor. Any
	 * failure becomes a JMSException with the cause linked.
	 */
	private XMLdomMessage createDomMessage() throws javax.jms.JMSException {

		try {
			Class cls = Class.forName(domMessageClassName);
			return (XMLdomMessage) cls.newInstance();
		} catch (Exception e) {
			JMSException ex = new JMSException(
					prAccessor
							.getString("XMLMESSAGE_005"));
			ex.setLinkedException(e);
			throw ex;
		}
	}

	/**
	 * Get the message body as a DOM structure, parsing the text body if the
	 * message does not hold a DOM yet.
	 *
	 *@return the XML DOM of the message.
	 *@exception JMSException
	 *                error parsing XML text
	 */
	public Document getDocument() throws javax.jms.JMSException {
		String data = null;

		if (getMode() == MODE_DOM) {
			return domMessage.getDocument();
		}

		// otherwise parse the body as a string.
		try {
			// Rewinds the body buffer before reading it as text, unless the buffer is empty.
			if (envelope.getMessage().cap() != 0)
				envelope.getMessage().gotoByte(0);

			data = getText();
		} catch (Exception ex) {
			JMSException out = new JMSException(prAccessor.getString("XMLMESSAGE_001"));
			out.setLinkedException(ex);
			throw out;
		}

		try {
			domMessage = createDomMessage();

			// if text != null, parse it into a DOM.
			if (data != null) {
				// getBytes() uses the platform default charset.
				ByteArrayInputStream bin = new ByteArrayInputStream(data
						.getBytes());
				domMessage.parse(bin);
			}

			// set mode_dom, clear body buffer
			envelope.getMessage().setBody(null);
			setMode(MODE_DOM);
			return domMessage.getDocument();
		} catch (Exception ex) {
			JMSException out = new JMSException(prAccessor.getString("XMLMESSAGE_002"));
			out.setLinkedException(ex);
			throw out;
		}
	}

	/**
	 * Get the message body as a String containing the text from the XML
	 * document/structure.
	 *
	 *@return null if the body is empty, the XML string representation
	 *
	 *@exception JMSException
	 *                if XML message could not be read for some reason.
	 */

	public String getText() throws javax.jms.JMSException {
		if (getMode() == MODE_DOM) {
			syncBodyFromDom(); // write the DOM back into the body
		}
		// In DOM mode the body is first rebuilt from the DOM, so the text always reflects the
		// latest document changes.
		return super.getText();
	}

	/**
	 * Return the name of the XMLdomMessage class used to convert XML text to
	 * DOM.
	 *
	 *@return the name of the XMLdomMessage class used to convert XML text to
	 *         DOM.
	 */
	public String getXMLdomMessageClassname() {
		return domMessageClassName;
	}

	// current representation of the message body
	private int getMode() {
		return mode;
	}

	/**
	 * synchronize the dom message contents to the message body.
	 *
	 *@exception JMSException
	 *                if XML could not be converted to a string.
	 */
	void syncBodyFromDom() throws javax.jms.JMSException,
			MessageNotWriteableException {
		// convert dom to text
		// copy text into message body
		if (getMode() == MODE_DOM) {
			java.io.OutputStream out;
			String str;
			try {
				out = new ByteArrayOutputStream();
				domMessage.marshal(out);
				// The bytes are decoded with the platform default charset, and marshal writes with
				// the default charset too, so the round trip matches.
				str = new String(((ByteArrayOutputStream) out).toByteArray());
				envelope.getMessage().setBody(null); // empty the body
				envelope.getMessage().writeUTF(str); // write out the new text
			} catch (IOException ex) {
				JMSException out2 = new JMSException(prAccessor.getString("XMLMESSAGE_004"));
				out2.setLinkedException(ex);
				throw out2;
			}
		}
	}

	/**
	 * Write a DOM body out as text before the message is sent.
	 */
	void writeBody() throws javax.jms.JMSException {
		syncBodyFromDom();
	}

	/**
	 * Set the message body to an XML document/structure.
	 *
	 *@param document
	 *            XML structure
	 *@exception JMSException
	 *                if the DOM message cannot be created
	 *@exception MessageNotWriteableException
	 *                if the message buffer is in read only mode.
	 */
	public void setDocument(Document document)
			throws javax.jms.JMSException {
		if (readOnly) {
			throw new MessageNotWriteableException("");
		}

		// The text buffer is cleared because the DOM becomes the only copy of the body.
		envelope.getMessage().setBody(null); // empty the message buffer

		if (getMode() != MODE_DOM) {
			domMessage = createDomMessage();
			setMode(MODE_DOM);
		}
		domMessage.setDocument(document);
	}

	/**
	 * Write message body from a java String.
	 *
	 *@param XML
	 *            string text of the XML document.
	 *@exception JMSException
	 *                if message cannot be written.
	 */
	public void setText(String XML) throws javax.jms.JMSException {
		if (readOnly) {
			throw new MessageNotWriteableException("");
		}

		try {
			envelope.getMessage().setBody(null); // empty the message buffer
			envelope.getMessage().writeUTF(XML);
			// force the message body to be stored as a UTF string

			setMode(MODE_TEXT);
			return;
		} catch (IOException ex) {
			JMSException out = new JMSException("");
			out.setLinkedException(ex);
			throw out;
		}
	}

	/**
	 * Set the name of the custom XMLdomMessage class to use when parsing xml
	 * messages.
	 */
	public void setXMLdomMessageClassname(String name)
			throws javax.jms.JMSException {
		// The class name cannot change while a DOM built by the current class is live.
		if (getMode() == MODE_DOM) {
			throw new javax.jms.JMSException (prAccessor.getString("XMLMESSAGE_006"));
		}
		domMessageClassName = name;
	}

	/**
	 * Leaving DOM mode releases the DOM object. The text buffer is left as it is.
	 */
	private void setMode(int mode) {
		this.mode = mode;

		// don't clear out the message buffer,
		// only the dom message class.
		if (mode != MODE_DOM) {
			if (domMessage != null) {
				domMessage = null;
			}
		}
	}
}
