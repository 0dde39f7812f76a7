/*
 * Routes each envelope to the handler bindings that match its destination and falls back to a
 * default handler when no binding takes it. The destination is resolved by address format, using
 * the message subject, a UTF-encoded subject or a var-format match vector, into one shared
 * matchResult. All three dispatch entry points are synchronized, so that buffer is never filled by
 * two dispatches at once. When security is enabled, each dispatch also records whether the message
 * subject agrees with the destination. Remote envelopes are counted against a priority limiter
 * before dispatch, and releaseBytes subtracts them again; this class acts as the limiter's
 * quencher and forwards priority changes to the connection.
 */
package progress.message.zclient;

import java.io.UTFDataFormatException;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.StringUtil;

//////////////////////////////////////////////
//////////////////////////////////////////////
//
// Dispatches envelopes to the message handlers
//
//////////////////////////////////////////////
//////////////////////////////////////////////

final class RemoteEnvDispatcher extends DebugObject implements IQuencher {
    /**
     * Code of the "$ISYS" prefix, compared with the first element of a var-format match vector to
     * mark system messages.
     */
    private static int isysSubjectCode = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
    private SubjectSpace subjectSpace; // ptr to an object that has subjects
    private MessageHandler defaultMessageHandler;
    private Connection connection;
    /**
     * Reused for every dispatch, so its contents are only valid inside one locked call.
     */
    private LocalObjectResults matchResult;
    /**
     * Incremented once per dispatch and passed along with every delivery of that envelope.
     */
    private int dispatchCount;
    private PrioQueueLimiter limiter;

    public RemoteEnvDispatcher(Connection con, SubjectSpace ss) {
        super(DebugState.GLOBAL_DEBUG_ON ? "MessageSorter" : null);
        subjectSpace = ss;
        defaultMessageHandler = null;
        connection = con;
        matchResult = new LocalObjectResults();
        dispatchCount = 0;

        limiter = new PrioQueueLimiter(1000000, 5000, 100000, this);
    }

    public void defaultHandler(MessageHandler handler) {
        defaultMessageHandler = handler;
    }

    private void dispatchToHandlers(Envelope env) {
        // The same count value goes to every binding and to the default handler for this envelope.
        dispatchCount++;
        boolean isSys = false;

        IMessage message = env.getMessage();

        // Each format fills matchResult and, with security on, sets env.m_subject_ok; format 2 and
        // unknown formats zero the match count, so only the default handler can receive the
        // envelope.
        switch (env.getDestAddrFmt()) {
        case 0: {
            String subject = message.getSubject();

            subjectSpace.get(subject, matchResult, false);
            // A subject starting with "$ISYS" marks the envelope as system, which skips handlers
            // whose filter status is set.
            isSys = (subject.startsWith("$ISYS"));
            break;
        }
        case 1: {
            try {
                String destSubject = StringUtil.UTFToString(env.getDestAddr(), 0);

                subjectSpace.get(destSubject, matchResult, false);
                isSys = destSubject.startsWith("$ISYS");
                if (connection.getSecurityContext().isSecurityEnabled()) {
                    if (env.isReply()) {
                        // With security on, a reply passes only if it carries no message subject,
                        // and any other message passes only if its subject equals the destination.
                        env.m_subject_ok = message.getSubject() == null;
                    } else {
                        env.m_subject_ok = destSubject.equals(message.getSubject());
                    }
                }
            } catch (UTFDataFormatException e) {
                System.out.println(prAccessor.getString("STR063"));
                // An undecodable destination matches no handlers, and it passes the subject check
                // only when security is off.
                matchResult.nodes.m_count = 0; // terminate subject matching
                if (connection.getSecurityContext().isSecurityEnabled()) {
                    env.m_subject_ok = false;
                } else {
                    env.m_subject_ok = true;
                }
            }
            break;
        }

        case 2: {
            if (connection.getSecurityContext().isSecurityEnabled()) {
                env.m_subject_ok = false;
            } else {
                env.m_subject_ok = true;
            }
            matchResult.nodes.m_count = 0; // terminate subject matching
            break;
        }

        case 3:
            if (debugOn) {
                debug("got message to " + SubjectUtil.crackDestAddr(env.getDestAddr(), 0));
            }
            // The decoded element codes drive both the subject check and the getVar lookup.
            int[] matchVector = SubjectUtil.convertVarFmtToMatchVector(env.getDestAddr(), 0);

            if (connection.getSecurityContext().isSecurityEnabled()) {
                if (env.isReply()) {
                    env.m_subject_ok = message.getSubject() == null;
                } else {
                    env.m_subject_ok = SubjectUtil.Equal(matchVector,
                            SubjectUtil.computeMatchVector(message.getSubject()));
                }
            }

            subjectSpace.getVar(matchVector, env.getMessage().getSubject(), matchResult, false);
            // Only the first element is compared, so any destination whose first part is $ISYS
            // counts as system.
            isSys = matchVector[0] == isysSubjectCode;
            break;
        default:
            matchResult.nodes.m_count = 0; // terminate subject matching
            if (connection.getSecurityContext().isSecurityEnabled()) {
                env.m_subject_ok = false;
            } else {
                env.m_subject_ok = true;
            }
            break;
        }

        // count tracks real deliveries; when the isSys filter skips every binding, count stays 0
        // and the default handler may still take the envelope.
        if (matchResult.nodes.m_count > 0) {
            int count = 0;

            if (matchResult.nodes.m_count > 0) {
                for (int i = 0; i < matchResult.nodes.m_count; i++) {
                    // each matched subject node holds a list of handler bindings
                    Vector bindings = (Vector) matchResult.nodes.m_data[i];

                    // now iterate over the binding list, providing each with the
                    // envelope
                    for (int k = 0; k < bindings.size(); k++) {
                        DeliveryTarget binding = (DeliveryTarget) bindings.elementAt(k);

                        MessageHandler handler = binding.getHandler();

                        if (debugOn) {
                            debug("delivering to " + (handler));
                        }
                        // A system envelope reaches a binding only if that handler's filter status
                        // is false, while other envelopes reach every binding.
                        if (!isSys || !handler.getFilterStatus()) {
                            count++;
                            binding.deliverOnChange(env, dispatchCount);
                        }
                    }
                }
            }

            if (count == 0 && (!isSys || !defaultMessageHandler.getFilterStatus())) {
                if (debugOn) {
                    debug("delivering to default handler");
                }
                defaultMessageHandler.dispatchEnvelope(env, dispatchCount);
            }
        } else if (!isSys || !defaultMessageHandler.getFilterStatus()) {
            // No node matched, so the default handler receives the envelope unless it is system
            // and that handler filters.
            if (debugOn) {
                debug("delivering to default handler");
            }
            defaultMessageHandler.dispatchEnvelope(env, dispatchCount);
        }

        // Reached on every path, including when no handler received the envelope.
        env.dispatchDone();
    }

    ///////////////////////////////////////////////////////////////////
    //
    // "Dispatchers"
    //
    ///////////////////////////////////////////////////////////////////

    public synchronized void dispatchLocalEnv(Envelope env) {
        // Local envelopes are not counted in the limiter, unlike remote ones.
        dispatchToHandlers(env);
    }

    public synchronized void dispatchRemoteEnv(Envelope env) throws InterruptedException {
        if (debugOn) {
            try {
                if (env.isReply()) {
                    debug("got reply message " + env.getReplyTracking());
                } else {
                    IMessage m = env.getMessage();

                    debug("got message to " + m.getSubject());
                }
            } catch (ENoTrackingNum e) {
                debug("got invalid reply message");
            }
        }

        env.setDispatcher(this);
        // Adds the envelope's length at its label priority; releaseBytes adds the negative, so a
        // 300-byte envelope adds 300 now and -300 on release.
        limiter.add(env.length(), env.getLabel().getPriority());

        dispatchToHandlers(env);
    }

    synchronized void releaseBytes(int numBytes, int priority) {
        limiter.add(-numBytes, priority);
    }

    public synchronized void redispatch(Envelope env, byte[] destinationSubject, int priority) {
        // The new address is set on a clone rather than on env, and the clone is not added to the
        // limiter.
        Envelope newEnv = (Envelope) env.clone();
        newEnv.setDestAddr(destinationSubject, priority);
        newEnv.markRedispatched();
        dispatchToHandlers(newEnv);
    }

    void updateConnectionTimestamp(long timestamp) {
        connection.updateTimestamp(timestamp);
    }

    public void setMinEnqueuePriority(int minEnqueuePriority) {
        // Quencher callback that passes the limiter's minimum enqueue priority on to the
        // connection.
        connection.setMinEnqueuePriority(minEnqueuePriority);
    }

}
