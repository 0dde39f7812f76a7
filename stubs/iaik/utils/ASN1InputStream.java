// Stands for IAIK's ASN1InputStream: the stream as it is (the JDK readers take DER and PEM).
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ASN1InputStream extends FilterInputStream
{
    public ASN1InputStream(InputStream in)
    {
        super(in);
    }
}
