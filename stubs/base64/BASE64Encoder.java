// Stand-in for sun.misc.BASE64Encoder (gone from JDK 17): encodeBuffer only,
// done by java.util.Base64, in the old format of 76-character lines, each
// ending with the line separator, the last one too.
package base64;

import java.util.Base64;

public class BASE64Encoder
{
    public String encodeBuffer(byte[] data)
    {
        String nl = System.lineSeparator();
        String s = Base64.getMimeEncoder(76, nl.getBytes()).encodeToString(data);
        return s.isEmpty() ? s : s + nl;
    }
}
