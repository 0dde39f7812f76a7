/*
 * Keeps a protection level for each pair of a message-id array and a topic. handleMessage reads an
 * incoming message body in a fixed order: a protection byte, a short id count, that many ints,
 * then a UTF topic. It then looks the pair up with find. A pair not found is added through insert,
 * and a pair already stored only gets its protection updated.
 */
package progress.message.zclient;

import java.io.IOException;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IntVectorTable;

public class ClientQopCache extends DebugObject
	implements IMessageHandler
{
	public static final int ITEM_NOT_FOUND = -1;
	/**
	 * Compile-time switch for debugging code.
	 */
    private static final boolean debugEnabled = false;

	private IntVectorTable qopTable = new IntVectorTable();

	public ClientQopCache()
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "ClientQopCache" : null);
	}
	
	public IQop find(int [] msgIds, String topic)
	{
		return (IQop) qopTable.get(msgIds, topic, false);
	}
	
	public void handleMessage(Session sess, Envelope env)
	{
		Message message = env.getMessage();
		message = (Message) message.clone();
		IQop qop = null;
		short protection = 0;
		int [] msgIds = null;
		String topic = null;
		try 
		{
			protection = (short) message.readByte();
			short len = message.readShort();
			// A negative count is turned into an IOException, so it fails the same way as a short
			// or bad body: as an assertion failure naming the message subject.
			if (len < 0)
			{
				throw new IOException("invalid id count: " + len);
			}
			msgIds = new int[len];
			for (int i = 0; i < len; i ++)
			{
				msgIds[i] = message.readInt();
			}
			topic = message.readUTF();	
		} 
		catch (IOException e)
		{
			throw new EAssertFailure(prMessageFormat.format(
				prAccessor.getString("STR003"), 
				new Object[] {message.getSubject()})
				);
		}
		qop = find(msgIds, topic);
		if (qop == null)
		{	
			insert(msgIds, protection, topic);
		}
		else
		{
			int qv = qop.getProtection();
			// The protection is written back only when it differs; an EUnknownQop from
			// setProtection is rethrown as an assertion failure.
			if (qv != protection)
			{
				try {
					qop.setProtection(protection);
				} catch (EUnknownQop e) {
					throw new EAssertFailure(prMessageFormat.format(
						prAccessor.getString("STR004"),
						new Object[] {Short.toString(protection)}),
					e  );
				}
			}
		}
	}
	
	public void insert(int [] msgIds, int protection, String topic)
	{
		QOP qop = new QOP(protection);
		qopTable.put(msgIds, qop, topic);
	}
}
