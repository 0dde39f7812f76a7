package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Receives the envelopes of the subjects bound to it, through its queue and its worker thread
 * (SessionMessageProcessor), and hands each to its recipient. The recipient is the handler
 * itself unless replaceHandler or bind names another one.
 */
public class MessageHandler extends DebugObject implements IMessageHandler
{
    /**
     * The recipient is read when bind(subject) or handleEnvelope runs, so replaceHandler affects
     * only later bindings and enqueues.
     */
    private IMessageHandler handler = this;
    private boolean guaranteed;
    private boolean filter;
    private Session session;
    private Connection connection;
    private final MessageHandlerQueue queue = new MessageHandlerQueue();
    private final Hashtable bindings = new Hashtable(); // subject -> Vector of DeliveryTarget
    private SessionMessageProcessor processor;

    public MessageHandler()
    {
        this(null, false);
    }

    public MessageHandler(String debugName)
    {
        this(debugName, false);
    }

    /**
     * @param internal whether system ($ISYS) messages, such as a temporary topic's, reach this handler too
     */
    public MessageHandler(String debugName, boolean internal)
    {
        super(debugName);
        // By default, with internal false, system messages are filtered out.
        filter = !internal;
    }

    /** the default handling drops the envelope */
    public void handleMessage(Session session, Envelope envelope)
    {
    }

    public void replaceHandler(IMessageHandler handler)
    {
        this.handler = handler;
    }

    public void setGuaranteed(boolean guaranteed)
    {
        this.guaranteed = guaranteed;
    }

    public boolean isGuaranteed()
    {
        return guaranteed;
    }

    public void filterInternal(boolean filter)
    {
        this.filter = filter;
    }

    public boolean getFilterStatus()
    {
        // Filtering needs both the flag and isFilterable, which subclasses in the package may turn
        // off.
        return filter && isFilterable();
    }

    boolean accepts(Envelope env)
    {
        return env.m_subject_ok;
    }

    boolean isFilterable()
    {
        return true;
    }

    public Session getSession()
    {
        return session;
    }

    MessageHandlerQueue getMessageQueue()
    {
        return queue;
    }

    public void bind(String subject)
    {
        bind(subject, handler);
    }

    /**
     * Delivers the envelopes of subject to recipient; kept until the handler joins a connection.
     */
    public synchronized void bind(String subject, IMessageHandler recipient)
    {
        DeliveryTarget target = new DeliveryTarget(this, recipient);
        Vector v = (Vector) bindings.get(subject);
        // Binding the same subject and recipient twice adds two targets.
        if (v == null)
            bindings.put(subject, v = new Vector());
        v.addElement(target);
        // An unattached handler only records the binding. attach adds it to the subject space
        // later.
        if (connection != null)
            connection.getSubjectSpace().put(subject, target);
    }

    public void unbind(String subject)
    {
        unbind(subject, handler);
    }

    public synchronized void unbind(String subject, IMessageHandler recipient)
    {
        Vector v = (Vector) bindings.get(subject);
        // removeElement matches by equals, so removal depends on how DeliveryTarget compares.
        DeliveryTarget target = new DeliveryTarget(this, recipient);
        // The subject space is changed only when the binding was found here and the handler is
        // attached.
        if (v != null && v.removeElement(target) && connection != null)
            connection.getSubjectSpace().removeSubjectObject(subject, target);
    }

    /**
     * Joins the handler to a connection: gives it its session and binds its subjects there.
     */
    synchronized void attach(Connection conn)
    {
        connection = conn;
        // The first session is kept if the handler is attached again, even to another connection.
        if (session == null)
            session = new Session(conn);
        for (Enumeration e = bindings.keys(); e.hasMoreElements(); )
        {
            String subject = (String) e.nextElement();
            Vector v = (Vector) bindings.get(subject);
            for (int i = 0; i < v.size(); i++)
                conn.getSubjectSpace().put(subject, (ISubjectMatchObject) v.elementAt(i));
        }
    }

    synchronized void startDelivery()
    {
        // A second call does nothing while a processor is set.
        if (processor == null)
        {
            processor = new SessionMessageProcessor(this, 0, String.valueOf(name));
            processor.setDaemon(true);
            processor.start();
        }
    }

    synchronized void stopDelivery()
    {
        if (processor != null)
            processor.interrupt();
        processor = null;
    }

    void doNextWorkItem(int workerIndex) throws InterruptedException
    {
        // This blocks until an item arrives, and an InterruptedException goes to the caller.
        Object[] item = queue.next();
        ((IMessageHandler) item[1]).handleMessage(session, (Envelope) item[0]);
    }

    /**
     * Delivery of an envelope no bound subject took (default handler).
     */
    void dispatchEnvelope(Envelope env, int dispatchCount)
    {
        // Envelopes whose subject disagrees with the routed destination are dropped.
        if (accepts(env))
            handleEnvelope(env);
    }

    void handleEnvelope(Envelope env)
    {
        // This overwrites the envelope's own flag with this handler's setting.
        env.setGuaranteed(guaranteed);
        queue.addElement(env, handler);
    }
}
