package progress.message.zclient;

import java.io.IOException;
import java.io.InputStream;

import progress.message.client.EGeneralException;

/**
 * This class is used to reply with the class bytes for the given class name
 * passed to the request.
 */
public class ProgressJMSClassHandler extends MessageHandler 
	implements IMessageHandler {

	/**
	 * Construct a new handler bound to the given name
	 * @param className the name to accept requests for
	 */
	public ProgressJMSClassHandler(String className) 
	throws EGeneralException {

		super(null);
		replaceHandler(this);		
		bind(className);

	}

	/**
	 * Method from IMessageHandler
	 * @param session the client session
	 * @param env the message to contain a string that is the name
	 * of the class for which the corresponding class bytes will be returned.
	 */
	public final void handleMessage(Session session, Envelope env) {
		Message repmsg = new Message();

		try {
			// read in the name of the class being requested
			String className = env.getMessage().readUTF();

			// The class name becomes a resource path, e.g. "a.b.C" becomes "a/b/C.class", looked
			// up through the system class loader.
			InputStream in = 
				ClassLoader.getSystemResourceAsStream(
				new StringBuffer(className.replace('.','/')).append(".class").toString());

			// If the class is not found, the reply is still sent with an empty body.
			if ( in != null ) {
				byte[] bytes = new byte[256];
				int read = 0;
	
				while ( (read = in.read(bytes)) != -1 ) {
					// Copied in chunks of up to 256 bytes until end of stream.
					repmsg.write(bytes, 0, read);
				}
			}

			session.reply(repmsg, env);
		}
		catch (IOException e) {
			// do not send a reply message since an exception 
			// occurred -- caller will detect he has no reply message 
			// after the call time has passed
		}
	}
}
