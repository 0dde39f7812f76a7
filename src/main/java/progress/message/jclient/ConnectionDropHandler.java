/*
 * Reacts to the broker-connection-dropped system message by first telling the connection's
 * exception listener, if one is set, and then closing the connection. The constructor registers
 * this handler through replaceHandler, turning subject or general errors into a JMSException that
 * carries only their message text. Messages with any other subject are ignored.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;

/**
 * Message handler to handle the $SYS.client.brokerConnectionDropped
 * message: it notifies the exception listener and closes the connection.
 */

class ConnectionDropHandler extends MessageHandler
    implements IMessageHandler
{
    private final Connection connection;

    public ConnectionDropHandler(Connection con) throws JMSException
    {
	connection = con;
	try
        {
	    // Registration happens in the constructor, so a handler that fails to register is never
	    // returned.
	    replaceHandler(this);
	}
        catch (EInvalidSubjectSyntax e)
        {
	    throw new JMSException(e.getMessage());
	}
        catch (EGeneralException e)
        {
	    throw new JMSException(e.getMessage());
	}
    }
    
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {      
	if (connection.exceptionListener != null &&
		e.getMessage().getSubject().equals(
			"$SYS.client.brokerConnectionDropped"))
	{
		// The error code string is "-5". The listener is called before close runs.
		JMSException jmse = new JMSException("Connection dropped", new Integer(-5).toString());
		connection.exceptionListener.onException(jmse);
	}
	if (e.getMessage().getSubject().equals(
		"$SYS.client.brokerConnectionDropped")) {
		try {
		    connection.close();
		} catch (JMSException joe) {
		} finally {
		    // Runs in finally so the handler is cleared even when close throws; a JMSException
		    // from close is dropped.
		    connection.clearHandler();
		}
	}
    }
}
