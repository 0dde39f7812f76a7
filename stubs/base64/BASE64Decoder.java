// Stand-in for sun.misc.BASE64Decoder (gone from JDK 17): decodeBuffer only,
// done by java.util.Base64's MIME decoder, which skips the line separators.
package base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class BASE64Decoder
{
    public byte[] decodeBuffer(String data)
    {
        return Base64.getMimeDecoder().decode(data);
    }

    public byte[] decodeBuffer(InputStream in) throws IOException
    {
        return Base64.getMimeDecoder().decode(in.readAllBytes());
    }
}
