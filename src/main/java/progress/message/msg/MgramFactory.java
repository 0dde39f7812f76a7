/*
 * Gives one shared entry point for building and parsing mgrams. Each instance method passes its
 * arguments straight to a single MgramCreator owned by the one factory, so callers reach it
 * through getMgramFactory. Outbound mgrams are built from channel numbers and body fields. Inbound
 * ones are parsed from a stream or a byte array, and the creator's version and format errors
 * propagate to the caller. Converters differ: each call gets a fresh MgramCreator rather than the
 * shared one.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.v24.MgramCreator;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.SessionConfig;

/**
 * Builds and reads the mgrams of the current version, without security.
 */
public class MgramFactory
{
  /**
   * Created eagerly when the class loads, so getMgramFactory needs no locking and returns this
   * same object on every call.
   */
  private static final MgramFactory factory = new MgramFactory();

  /**
   * Shared by every caller of the factory, so any state this creator keeps is seen by all of them.
   */
  private final MgramCreator creator = new MgramCreator();

  public static MgramFactory getMgramFactory()
  {
    return factory;
  }

  /**
   * A new converter each time, since a converter keeps the security helpers of one listener.
   */
  public static IMgramConverter getMgramConverter(int version)
  {
    return new MgramCreator();
  }

  public IMgram buildConnectMgram(byte[] body, int channel)
  {
    return creator.buildConnectMgram(body, channel);
  }

  public IMgram buildDisconnectRequest(int channel, boolean wantAck)
  {
    return creator.buildDisconnectRequest(channel, wantAck);
  }

  public IMgram buildFlowControlMgram(byte minPriority, int channel)
  {
    return creator.buildFlowControlMgram(minPriority, channel);
  }

  public IMgram buildAck(long tracking, long clientID, short err, boolean hasGuaranteed,
                         long guaranteed, boolean hasTxn, int txn, int channel)
  {
    // Goes through the static MgramCreator.buildAck, so the result does not depend on the shared
    // creator instance.
    return MgramCreator.buildAck(tracking, clientID, err, hasGuaranteed, guaranteed, hasTxn, txn, channel);
  }

  public IMgram buildQAck(long tracking, long clientID, short err, boolean hasGuaranteed,
                          long guaranteed, boolean hasTxn, int txn, int channel)
  {
    return creator.buildQAck(tracking, clientID, err, hasGuaranteed, guaranteed, hasTxn, txn, channel);
  }

  /** an empty outbound mgram, filled by the caller */
  public IMgram createMgram(boolean outbound)
  {
    return creator.createMgram(outbound);
  }

  public IMgram buildErrorMgram(int errCode, int msgType, IMgram origMgram, int channel)
  {
    return creator.buildErrorMgram(errCode, msgType, origMgram, channel);
  }

  public IMgram buildPingRequest(byte[] body, int channel)
  {
    return creator.buildPingRequest(body, channel);
  }

  public IMgram buildPingReply(IMgram request)
  {
    return creator.buildPingReply(request);
  }

  public IMgram buildTxnRequest(boolean isCommit, int oldUserTxn, int newUserTxn, long argID, int channel)
  {
    return creator.buildTxnRequest(isCommit, oldUserTxn, newUserTxn, argID, channel);
  }

  /**
   * The version mgram carries this client's session version.
   */
  public IMgram buildVersionMgram(int channel)
  {
    return creator.buildVersionMgram(channel, SessionConfig.SESSION_VER);
  }

  /**
   * Reads one mgram from the stream; a version mismatch or a format error from the creator reaches
   * the caller unchanged.
   */
  public IMgram createMgram(InputStream is)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return creator.createMgram(is);
  }

  public IMgram createMgram(byte[] buf)
    throws IOException, EMgramVersionMismatch, EMgramFormatError
  {
    return creator.createMgram(buf);
  }
}
