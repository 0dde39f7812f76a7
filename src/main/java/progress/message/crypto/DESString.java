package progress.message.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import base64.BASE64Decoder;
import base64.BASE64Encoder;

/**
 *   This creates a wrapper class for string data needing encryption
 *   and persistence.  This class depends on an agreed key (key material)
 *   for both encryption and decryption.
 *   Implementations MUST implement getKeyMaterial(), returning
 *   <B>key</B> material from the implementer.
 *
 */
public abstract class DESString
{
    /**
     *   Return the <B>key</B> material to use to encrypt strings.
     *   Subclasses are <b>obligated</b> to override this method.
     *   @return the key material.
     */
    protected abstract byte[] getKeyMaterial();

    /**
     *   Take a string and encrypt it using the key material.
     *
     */
    protected final String encryptString(String strData)
        throws IOException
    {
        // Uses the platform default charset. decryptString rebuilds the text with the same
        // default, so both must run under the same charset.
        byte[] strBytes = strData.getBytes();
        int byteLen = strBytes.length;
        // Zero-padded to whole DES blocks, so 13 bytes become 16.
        byte[] nativeData = 
            new byte[byteLen + DES.computePad(byteLen)];

        System.arraycopy(strBytes, 0, 
                         nativeData, 0, byteLen);
            
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream localStream = new DataOutputStream(bout);
        // The output is a 4-byte big-endian plaintext length followed by the ciphertext, all
        // Base64-encoded. The length lets decryptString drop the pad.
        localStream.writeInt(byteLen);
        
        byte materialData[] = new byte[8];

        // Must derive the key exactly as decryptString does, or decryption yields wrong bytes.
        SHA sha = new SHA();
        // DES key is taken from bytes 6..13 of the hashed key material
        System.arraycopy(MessageDigest.hash(getKeyMaterial(), sha), 
                         6, 
                         materialData, 
                         0, 
                         materialData.length);

        DES des = new DES();
        des.init(DES.ENCRYPT, materialData);
        byte[] outdata = new byte[nativeData.length];
        des.doFinal(nativeData, 0, nativeData.length, outdata, 0);
        
        localStream.write(outdata);

        //
        // wipe "sensitive" output
        //
        for (int i = 0; i < nativeData.length; i++) 
        {
            nativeData[i] = 0;
        }
        for (int i = 0 ; i < outdata.length; i++) 
        {
            outdata[i] = 0;
        }
        for (int i = 0; i < materialData.length; i++)
        {
            materialData[i] = 0;
        }
        BASE64Encoder encoder = new BASE64Encoder();
        String encodedData = encoder.encodeBuffer(bout.toByteArray());
        return (encodedData);
    }

    /**
     *   Decode and decrypt a string produced by encryptString().
     */
    protected final String decryptString(String encryptedData)
        throws IOException
    {
        BASE64Decoder decoder = new BASE64Decoder();

        byte[] encryptedBytes = decoder.decodeBuffer(encryptedData);
        ByteArrayInputStream bin = new ByteArrayInputStream(encryptedBytes);
        DataInputStream local = new DataInputStream(bin);
        int nbytes = local.readInt();
        // A negative length means the input was not produced by encryptString.
        if (nbytes < 0) 
        {
            throw new IOException("Unable to decrypt data.  " +
                                  "Verify that the data is encrypted.");
        }
        // This is the same rounding as DES.computePad, so the read covers the whole padded
        // ciphertext.
        int rem = nbytes % 8;
        int pad = 0;
        if (rem > 0)
        {
            pad = 8 - rem;
        }
        byte buf[] = new byte [nbytes + pad];
        local.read(buf);

        byte[] materialData = new byte[8];
        MessageDigest md = new SHA();
        // DES key is taken from bytes 6..13 of the hashed key material
        System.arraycopy(MessageDigest.hash(getKeyMaterial(), md), 6,
                         materialData, 0, materialData.length);
        
        DES des = new DES();
        des.init(DES.DECRYPT, materialData);
        byte[] native_out = new byte[buf.length];
        des.doFinal(buf, 0, buf.length, native_out, 0);
        md.add(native_out);
        md.digest();
        // Keeps only the original nbytes, dropping the zero pad.
        byte[] data_out = new byte[nbytes];
        System.arraycopy(native_out, 0, data_out, 0, nbytes);
        native_out = null;

        return (new String(data_out));
    }
}
