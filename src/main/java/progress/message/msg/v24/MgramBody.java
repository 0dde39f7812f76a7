/*
 * Base class for the body part of an Mgram. Nearly every operation throws EAssertFailure with the
 * localized INVALID_OPERATION text, so a body type overrides only what it supports and any other
 * call fails at once instead of returning a default. UnknownTypeBody, for example, overrides
 * getErrorHandle, readFrom, length, sync, toByteArray and writeTo. Each body keeps a reference to
 * its owning Mgram, and the clone methods rebind that reference to the Mgram the copy will belong
 * to.
 */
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
   * Owning Mgram. The constructor sets it, and clone(Mgram) replaces it on each copy, so it may
   * differ from the Mgram the body was first made for.
   */
  protected Mgram mgram = null;

  MgramBody(Mgram m) {
    mgram = m;
  }

  boolean hasDestinationTracking() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void clearAddresses() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void clearID() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  // this is a shallow clone
  public Object clone(Mgram mgram) throws CloneNotSupportedException {
    // Object.clone copies fields by reference, so arrays and objects held by a subclass stay
    // shared between original and copy until one of them is replaced.
    MgramBody newBody = (MgramBody)super.clone();
    // Without this step the copy would still point at the source Mgram.
    newBody.mgram = mgram;
    return newBody;
  }

  MacInfoLinkedList getMacInfoList() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void createSidebandDataIfNeeded() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IAckHandle getAckHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getRawBodyLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getDestinationAddress() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IErrorHandle getErrorHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IFlowControlHandle getFlowControlHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  long getGuarenteedTrackingNum() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getID() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IQueueFlowControlHandle getQueueFlowControlHandle() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getRawBody() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getHeaderBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getSidebandBytes() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getReplyPriority() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getReplyToAddress() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getReplyToAddressFormat() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  String getReplyToAddressString() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  SidebandData getSidebandData() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  String getSubject() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  boolean hasBody() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  boolean hasID() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  boolean hasSubject() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Overrides fill the body from the stream; UnknownTypeBody reads two 4-byte ints, the error code
   * and then the error info.
   */
  void readFrom(InputStream is) throws IOException, EMgramFormatError {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Byte count of the serialized body; UnknownTypeBody returns its fixed 8.
   */
  int length() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public void protectSideband() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Unlike shallowClone, this has no default that delegates to clone, so a body without its own
   * override cannot be copied this way.
   */
  public Object protectedClone(Mgram mgram) throws CloneNotSupportedException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setBody(byte[] payload, int length) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setDestinationAddress(byte[] address) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setGuarenteedTrackingNum(long trackingNum) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * This is the only default with an empty body, so a body type that does not override it ignores
   * the ID rather than failing.
   */
  void setID(byte[] id) {
  }

  void setReplyPriority(int priority) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setReplyToAddressFormat(int format) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setReplyToString(String replyToString) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setReplyTo(byte[] replyToAddress, String replyToString) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setSidebandData(SidebandData sideband) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setSubject(String subject) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setTxn(int txn) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * This delegates to clone(Mgram), so an override of that method also changes what shallowClone
   * returns.
   */
  public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
    return this.clone(mgram);
  }

  /**
   * UnknownTypeBody overrides this with an empty method, as its writeTo and toByteArray read its
   * two fields directly.
   */
  void sync() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * In UnknownTypeBody this returns the same 8 bytes, in the same order, that writeTo sends:
   * errCode at offset 0 and errInfo at offset 4.
   */
  byte[] toByteArray() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void writeTo(OutputStream stream) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
}
