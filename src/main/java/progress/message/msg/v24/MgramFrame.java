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
   * The owning Mgram. Clones are re-pointed to their new owner.
   */
  protected Mgram mgram = null;

  MgramFrame(Mgram m) {
    mgram = m;
  }

  // this is a shallow clone
  public Object clone(Mgram mgram) throws CloneNotSupportedException {
    // Fields are shared with the source frame. Only the owning Mgram is replaced.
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

  int getProtectedOffset() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getProtectedFlags() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Like the other operations here, this throws unless a frame subclass overrides it.
   */
  MgramFrame withoutProtection() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Returns a frame instead of changing this one in place. It throws unless overridden.
   */
  MgramFrame applyProtection(IMessageProtection mp) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte getProtectionType() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getMessageKeyLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void readProtection(InputStream is) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int getProtectionLength() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setProtectionBytes(byte[] bytes) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setProtectionKey(byte[] protectionKey) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setProtectionKeyId(int protectionKeyId) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void setProtectionType(byte type) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Same as clone(Mgram).
   */
  public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
    return this.clone(mgram);
  }

  void clearProtection() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] getProtectionTrailer() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] encryptPayload(IMessageProtection ip) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void writeProtectedHeader(OutputStream stream) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void writeProtectedWith(OutputStream stream, IMessageProtection ip) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
}
