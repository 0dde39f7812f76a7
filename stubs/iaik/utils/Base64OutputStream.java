// Stands for IAIK's Base64OutputStream: java.util.Base64's MIME encoder (lines of 76).
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream
{
    public Base64OutputStream(OutputStream out)
    {
        super(Base64.getMimeEncoder().wrap(out));
    }
}
