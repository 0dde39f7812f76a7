/*
 * Base class for the protection frame of an Mgram, built the same way as the body base. Every
 * operation other than construction and cloning throws EAssertFailure with the INVALID_OPERATION
 * text, so a frame type overrides only what it supports. The frame keeps a reference to its owning
 * Mgram, and each clone rebinds it. Several operations, such as toSecure, copyEncodedBytes and
 * writeSecure, take an IMessageProtection.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.prAccessor;

/**
 * Abstract base for the protection frame data of an Mgram. Operations
 * that a particular frame does not support throw an EAssertFailure.
 */
abstract class MgramFrame implements Cloneable {
  /**
   * Owning Mgram; clone(Mgram) replaces it so the copy refers to its new owner.
   */
  protected Mgram mgram = null;

  MgramFrame(Mgram m) {
    mgram = m;
  }

  // this is a shallow clone
  public Object clone(Mgram mgram) throws CloneNotSupportedException {
    // Fields are copied by reference, so any arrays a subclass holds are shared with the copy.
    MgramFrame newFrame = (MgramFrame)super.clone();
    newFrame.mgram = mgram;
    return newFrame;
  }

  byte[] getMac() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getMacLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getMessageKey() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getMessageLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getMessagePad() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  MgramFrame withoutProtection() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  MgramFrame toSecure(IMessageProtection mp) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte getSecurity() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getMessageKeyLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void readFrom(InputStream is) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int length() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setMac(byte[] mac) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setMessageKey(byte[] messageKey) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setMessagePad(int pad) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setSecurity(byte security) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * This is routed through clone(Mgram), so overriding that method also changes shallowClone.
   */
  public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
    return this.clone(mgram);
  }

  void sync() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] toByteArray() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] copyEncodedBytes(IMessageProtection mp) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void writeTo(OutputStream stream) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Unlike writeTo, this also receives an IMessageProtection; a frame type without an override
   * fails here.
   */
  void writeSecure(OutputStream stream, IMessageProtection mp) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
}
