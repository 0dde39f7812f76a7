package progress.message.crypto;

import java.text.MessageFormat;

/**
 * A BlockCipher implements a symmetric cipher algorithm which may be
 * used to encrypt and decrypt data.
 *
 */
public abstract class BlockCipher {
    /**
     *  Returns the length of a block, in BYTES.  A byte array
     *  passed to parameter <CODE>source</CODE> or <CODE>sink</CODE>
     *  should have at last blockLength() bytes associated with it.
     */
    public abstract int blockLength();
    /**
     *  This method should encrypt a block of data.  ie, <CODE>
     *  [sink[sinkStart]...sink[sinkStart+blockLength()-1]</CODE> should
     *  be overwritten with the encrypted value of
     *  <CODE>[source[sourceStart]...
     *  source[sourceStart+blockLength()-1]
     *  </CODE>
     *
     *  @param source data to be encrypted
     *  @param sourceStart index in <CODE> source</CODE> at -which to
     *         begin enciphering
     *  @param sink <CODE>byte[]</CODE> which should receive the
     *         encrypted bytes
     *  @param sinkStart index in <CODE> sink</CODE> at-which to begin
     *         placing the bytes.
     */
    protected abstract void encryptBlock(byte[] source, int sourceStart, byte[] sink, int sinkStart);
    /**
     *  This method should decrypt a block of data.  ie, <CODE>
     *  [sink[sinkStart]...sink[sinkStart+blockLength()-1]</CODE> should
     *  be overwritten with the decrypted value of
     *  <CODE>[source[sourceStart]...
     *  source[sourceStart+blockLength()-1]</CODE>.
     *
     *  @param source data to be decrypted
     *  @param sourceStart index in <CODE> source</CODE> at-which to
     *         begin deciphering
     *  @param sink <CODE> byte[]</CODE> which should receive the
     *         decrypted bytes
     *  @param sinkStart index in <CODE> sink</CODE> at-which to begin
     *         placing the bytes.
     */
    protected abstract void decryptBlock(byte[] source, int sourceStart, byte[] sink, int sinkStart);
    /**
     *  Encrypts a block of data.
     *  @param source data to be encrypted
     */
    public final void encrypt(byte[] source) {
        // Encrypts in place, with source as both input and output from index 0. Only the first
        // blockLength() bytes change, and a shorter array fails the bounds check.
        encrypt(source, 0,source, 0);
    }
    /**
     *  Encrypts a block of data.
     *  @param source data to be encrypted
     *  @param sourceIndex index in <CODE> source</CODE> at-which to
     *         begin enciphering
     *  @param sink <CODE> byte[]</CODE> which should receive the
     *         encrypted bytes
     *  @param sinkIndex index in <CODE> sink</CODE> at -which to begin
     *         placing the bytes.
     *  @exception ArrayIndexOutOfBoundsException if an index is out of range.
     */
    public final void encrypt(byte[] source, int sourceIndex, byte[] sink, int sinkIndex) {
        // All bounds are checked here, before encryptBlock is called, so subclasses can index a
        // whole block without checking again.
        int blockLength = blockLength();
        // Negative indices and overruns are rejected separately, each with its own message key.
        if (sourceIndex < 0 || sinkIndex < 0) {
            Object[] parm = { getClass().getName()};
            throw new ArrayIndexOutOfBoundsException(MessageFormat.format(prAccessor.getString("STR003"), parm));
        }
        // Both arrays need blockLength() bytes from their start index. For example, with an 8-byte
        // block and sourceIndex 4, source must be at least 12 bytes long.
        if (sourceIndex + blockLength > source.length || sinkIndex + blockLength > sink.length) {
            Object[] parm = { getClass().getName()};
            throw new ArrayIndexOutOfBoundsException(MessageFormat.format(prAccessor.getString("STR004"), parm));
        }
        encryptBlock(source, sourceIndex, sink, sinkIndex);
    }
    /**
     *  Encrypts from <CODE>source</CODE> to <CODE> sink</CODE>.
     *
     *  @param source data to be encrypted
     *  @param sink <CODE> byte[]</CODE> which should receive the
     *         encrypted bytes
     *  @exception CryptoError*/
    public final void encrypt(byte[] source, byte[] sink) {
        // The lengths must match exactly, yet only the single block at index 0 is processed. Bytes
        // in sink past that block are left unchanged.
        if (source.length != sink.length) {
            Object[] parm = { getClass().getName()};
            throw new CryptoError(MessageFormat.format(prAccessor.getString("STR001"), parm));
        }
        encrypt(source, 0, sink, 0);
    }
    /**
     *  @return the length of a key in BYTES.*/
    public abstract int keyLength();
    /**
     *  Decrypts a block of data.
     *
     *  @param source data to be decrypted
     *  @param sourceIndex index in <CODE> source</CODE> at -which to
     *         begin deciphering
     *  @param sink <CODE> byte[]</CODE> which should receive the
     *         decrypted bytes
     *  @param sinkIndex index in <CODE> sink</CODE> at-which to begin
     *         placing the bytes.
     *  @exception ArrayIndexOutOfBoundsException a problem is discovered
     *             during indexing
     */
    public final void decrypt(byte[] source, int sourceIndex, byte[] sink, int sinkIndex) {
        // These are the same checks as encrypt, reported under decrypt-specific message keys.
        int blockLength = blockLength();
        if (sourceIndex < 0 || sinkIndex < 0) {
            Object[] parm = { getClass().getName()};
            throw new ArrayIndexOutOfBoundsException(MessageFormat.format(prAccessor.getString("STR005"), parm));
        }
        if (sourceIndex + blockLength > source.length || sinkIndex + blockLength > sink.length) {
            Object[] parm = { getClass().getName()};
            throw new ArrayIndexOutOfBoundsException(MessageFormat.format(prAccessor.getString("STR006"), parm));
        }
        decryptBlock(source, sourceIndex, sink, sinkIndex);
    }
    /**
     *  Decrypts a block of data.
     *
     *  @param source data to be decrypted
     */
    public final void decrypt(byte source[]) {
        // Decrypts in place from index 0, so only the first blockLength() bytes change.
        decrypt(source, 0, source, 0);
    }
    /**
     *  Decrypts a block of data.
     *
     *  @param source data to be decrypted
     *  @param sink where the data should be placed
     *  @exception CryptoError
     */
    public final void decrypt(byte[] source, byte[] sink) {
        // The lengths must match, but only the first block is decrypted into sink.
        if (source.length != sink.length) {
            Object[] parm = { getClass().getName()};
            throw new CryptoError(MessageFormat.format(prAccessor.getString("STR002"), parm));
        }
        decrypt(source, 0, sink, 0);
    }
}
