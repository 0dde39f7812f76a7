package progress.message.crypto;

import progress.message.util.EAssertFailure;

/**
 *  DES block cipher.  When the native crypto library can be loaded,
 *  encryption and decryption are done through the wrapper class
 *  <U>NativeCrypto</U>; otherwise a pure Java implementation is used.
 *  @see progress.message.crypto.BlockCipher
 *
 */
public final class DES extends progress.message.crypto.BlockCipher
{
    /**
     * These are the only modes init accepts; any other value makes init throw.
     */
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 2;

    private static final String algorithm = "DES";

    public final static int BLOCK_LENGTH  = 8;   // in bytes
    public final static int KEY_LENGTH    = 8;   // in bytes
    public final static int KEY_SIZE      = 8;

    //
    // static flag which indicates if a shared library could be loaded.
    //
    private static boolean libraryCorrect = false;
    private static boolean fileLibraryLoaded = false;
    private static String linkErrorString =
        prAccessor.getString("STR009");

    /**
     * Native support is decided once per class load. When NativeCrypto.ok() is false, both flags
     * stay false, linkErrorString keeps its message, and every instance uses the Java engine.
     */
    static
    {
        if (NativeCrypto.ok())
        {
            fileLibraryLoaded = true;
            libraryCorrect = true;
            linkErrorString = null;
        }
    }

    // Java DES key schedule and engine, used when the native library is unavailable
    private DESKeySchedule keySchedule;
    /**
     * Set only by init, and only when the native library is absent. Until then encryptBlock and
     * decryptBlock fail with a NullPointerException.
     */
    private DESEngine engine;

    // key schedule used by the native library
    private byte[] nativeKeySchedule = null;

    // true when initialised for decryption
    private boolean decrypting;

    // ----------------- BlockCipher contract functions ----------------------------------------
    /** 
     *  Decrypt a single block with the Java engine.
     *  @see progress.message.crypto.BlockCipher#decryptBlock
     */
    protected void decryptBlock(byte[] source, int sourceIndex, byte[] sink, int sinkIndex)
    {
        // The Java engine has one entry point for both directions; false selects decryption.
        engine.ecb_encrypt(source, sourceIndex, sink, sinkIndex, false);
    }
    /** 
     * Encrypt a single block with the Java engine.
     * @see progress.message.crypto.BlockCipher#encryptBlock
     */
    protected void encryptBlock(byte[] source, int sourceIndex, byte[] sink, int sinkIndex)
    {
        engine.ecb_encrypt(source, sourceIndex, sink, sinkIndex, true);
    }
    /** 
     *  @return the BLOCK_LENGTH in bytes
     *  @see progress.message.crypto.BlockCipher#blockLength
     */
    public int blockLength()
    {
        return DES.BLOCK_LENGTH;
    }
    /**
     *  @return the amount of padding required to enlarge the length of
     *  the buffer.
     */
    public static int computePad(int length)
    {
        // Pads up to the next whole block only. For example, length 13 gives rem 5 and pad 3, for
        // 16 in all. Length 16 gives pad 0, so no extra block is added.
        int pad = 0;
        int rem = length % DES.BLOCK_LENGTH;
            
        if (rem > 0)
        {
            pad = DES.BLOCK_LENGTH - rem;
        }
        return pad;
    }

    /**
     * @return the KEY_LENGTH in BYTES
     * @see progress.message.crypto.BlockCipher#keyLength
     */
    public int keyLength()
    {
        return DES.KEY_LENGTH;
    }

    /**
     * perform encryption or decryption on a data block.  If the 
     * native library is available, this method uses that implementation;
     * if not, this method uses the Java implementation.
     * The input length must be a multiple of the block length.
     *
     * @param inbuf input data
     * @param inOffset index at which the data data begins
     * @param inLen input data length
     * @param outbuf output data
     * @param outOffset index at -which to begin inserting output 
     */
    public void doFinal(byte[] inbuf, 
                   int inOffset, 
                   int inLen, 
                   byte[] outbuf, 
                   int outOffset)
    {
        // Both buffers are checked before any work starts, so nothing is written when either is
        // too short.
        if (outbuf.length - outOffset < inLen)
        {
            throw new EAssertFailure("output.length = " + outbuf.length+", " +
                                             "outputOffset = "+outOffset+", "+
                                             "inputLength = "+inLen);
        }
        if (inbuf.length - inOffset < inLen)
        {
            throw new EAssertFailure("input.length = " + inbuf.length+", " +
                                             "inputOffset = "+inOffset+", "+
                                             "inputLength = "+inLen);
        }

        int nblocks = (inLen / DES.BLOCK_LENGTH);
        int remBytes = (inLen % DES.BLOCK_LENGTH);

        // No padding is done here. Callers must pass a multiple of 8 bytes, for example by adding
        // computePad(length) zero bytes.
        if (remBytes > 0) 
        {
            throw new progress.message.util.EAssertFailure("remBytes = "+remBytes);
        }
        
        // This flag is the same one init tested, so the matching key state (nativeKeySchedule or
        // engine) is the one that was set.
        if (libraryCorrect)
        {
            // The native direction flag is 1 to encrypt and 0 to decrypt, which is not the same
            // numbering as DES.ENCRYPT and DES.DECRYPT.
            NativeCrypto.des_ecb_encrypt(inbuf, inOffset, inLen, outbuf, outOffset, nativeKeySchedule, decrypting ? 0 : 1);
        }
        else 
        {
            try
            {
                // Calls the block methods directly. The checks at the top of doFinal already cover
                // every block.
                for (int i = 0; i < nblocks; i++) 
                {
                    if (decrypting)
                    {
                        decryptBlock(inbuf, inOffset + (i * DES.BLOCK_LENGTH),
                                     outbuf, outOffset + (i * DES.BLOCK_LENGTH));
                    }
                    else 
                    {
                        encryptBlock(inbuf, inOffset + (i * DES.BLOCK_LENGTH),
                                     outbuf, outOffset + (i * DES.BLOCK_LENGTH));
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in the Java path surfaces as EAssertFailure, after its stack trace
                // is printed.
                e.printStackTrace();
                throw new EAssertFailure(e.toString());
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // These methods describe a native cryptolib interface;
    // test for load of library, obtain link-failure string (if any)
    public final static String getLinkErrorString() { return DES.linkErrorString; }
    public final static boolean hasFileLibraryLoaded() { return DES.fileLibraryLoaded; }
    public final static boolean isLibraryCorrect() { return DES.libraryCorrect; }

    /** 
     *  Prepare the DES engine for encryption/decryption.
     *  @param mode MUST be one of DES.ENCRYPT, DES.DECRYPT
     *  @param key the key material
     */
    public void init(int mode, byte[] key) 
    {
        // init must run before doFinal. Calling it again replaces both the direction and the key.
        if (mode == DES.DECRYPT) 
        {
            decrypting = true;
        }
        else if (mode == DES.ENCRYPT) 
        {
            decrypting = false;
        }
        else 
        {
            String msg = prAccessor.getString("STR010");
            Object[] params = { Integer.toString(mode) };
            msg = java.text.MessageFormat.format(msg, params);
            throw new EAssertFailure(msg);
        }
        // Keys shorter than 8 bytes are rejected; longer arrays are passed on as given.
        if (key.length < DES.KEY_LENGTH)
        {
            throw new EAssertFailure("key.length = "+key.length);
        }
        if (libraryCorrect)
        {
            // The schedule buffer is sized by the native library at run time.
            int mask = NativeCrypto.des_getKeyScheduleSize();
            this.nativeKeySchedule = new byte[mask];
            NativeCrypto.des_set_key(key, this.nativeKeySchedule);
        }
        else
        {
            // Java implementation, used when the native library is unavailable
            keySchedule = new DESKeySchedule(key, false);
            engine = new DESEngine(keySchedule);
        }
    }
}
