// Stands for RSA JSAFE's JSAFE_Recode for "Base64-0" (decoding) and "Base64-76" (encoding in lines
// of 76), over java.util.Base64. The data is kept until the final call, which writes it all.
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class JSAFE_Recode
{
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean encode;

    public static JSAFE_Recode getInstance(String algorithm, String device)
        throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
    {
        if (!algorithm.startsWith("Base64"))
            throw new JSAFE_UnimplementedException(algorithm);
        return new JSAFE_Recode();
    }

    public void decodeInit() throws JSAFE_InvalidUseException
    {
        encode = false;
    }

    public void encodeInit() throws JSAFE_InvalidUseException
    {
        encode = true;
    }

    public int getOutputBufferSize(int inputLength)
    {
        return encode ? (inputLength + 2) / 3 * 4 + (inputLength / 57 + 1) * 2 : inputLength * 3 / 4;
    }

    public int decodeUpdate(byte[] in, int off, int len, byte[] out, int outOff)
        throws JSAFE_InputException, JSAFE_InvalidUseException
    {
        data.write(in, off, len);
        return 0;
    }

    public int decodeFinal(byte[] out, int outOff) throws JSAFE_InputException, JSAFE_InvalidUseException
    {
        try
        {
            return copy(Base64.getMimeDecoder().decode(data.toByteArray()), out, outOff);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSAFE_InputException(e.getMessage());
        }
    }

    public int encodeUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws JSAFE_InvalidUseException
    {
        data.write(in, off, len);
        return 0;
    }

    public int encodeFinal(byte[] out, int outOff) throws JSAFE_InvalidUseException
    {
        return copy((Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(data.toByteArray()) + "\n").getBytes(), out, outOff);
    }

    private int copy(byte[] result, byte[] out, int outOff)
    {
        System.arraycopy(result, 0, out, outOff, result.length);
        data.reset();
        return result.length;
    }

    public void clearSensitiveData()
    {
        data.reset();
    }
}
