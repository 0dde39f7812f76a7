package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.SidebandData;
import progress.message.zclient.prAccessor;

/**
 * Abstract base for the body data of an Mgram. Operations that a
 * particular body does not support throw an EAssertFailure.
 */
abstract class MgramBody implements Cloneable {
  /**
   * The owning Mgram. clone(Mgram) replaces it so a copy never points back at its source.
   */
  protected Mgram mgram = null;

  MgramBody(Mgram m) {
    mgram = m;
  }

  /**
   * Every operation below throws unless a subclass overrides it, so a body supports only what it
   * implements.
   */
  boolean isAckRequired() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void resetState() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void flush() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  // this is a shallow clone
  public Object clone(Mgram mgram) throws CloneNotSupportedException {
    // Fields are shared with the source. Only the owning Mgram is replaced.
    MgramBody newBody = (MgramBody)super.clone();
    newBody.mgram = mgram;
    return newBody;
  }

  MacInfoLinkedList getMacInfoList() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void clearMacInfo() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IAckHandle getAckHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getAckCount() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getAckData() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IErrorHandle getErrorHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IFlowControlHandle getFlowControlHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  long getTimestamp() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getPreamble() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IQueueFlowControlHandle getQueueFlowControlHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getSidebandBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getSecondaryBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getExtraBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getExtraLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getChecksumBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getOffset() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  String getDestinationName() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  SidebandData getSideband() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  String getSubject() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  boolean isDurable() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  boolean isRedelivered() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  boolean isExpired() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Called after the header has been consumed, so the stream is positioned at the body.
   */
  void readBody(InputStream os) throws IOException, EMgramFormatError {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int length() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public void protectSideband() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Throws unless a body subclass overrides it.
   */
  public Object protectedClone(Mgram mgram) throws CloneNotSupportedException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setPayloadSlice(byte[] buffer, int offset) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setHeaderBytes(byte[] bytes) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setTimestamp(long timestamp) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Unlike the other setters, this does nothing instead of throwing, so it can be called on any
   * body.
   */
  void setCipherBytes(byte[] protectionKey) {
  }

  void setAckCount(int libCount) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setExtraLength(int i) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setDestinationName(String password) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setSidebandText(byte[] sidebandBytes, String theSideband) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setSideband(SidebandData sideband) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setSubject(String subject) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setOffsetValue(int i) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Same as clone(Mgram): fields are shared and only the owner changes.
   */
  public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
    return this.clone(mgram);
  }

  void clearExtra() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] toBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void writeBody(OutputStream stream) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
}
