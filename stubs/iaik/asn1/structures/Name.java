// Stands for IAIK's Name: a distinguished name built RDN by RDN (DER; UTF8String values, the email
// address as IA5String).
package iaik.asn1.structures;

import java.io.ByteArrayOutputStream;

import iaik.asn1.ObjectID;
import standin.Jdk;

public class Name
{
    private final ByteArrayOutputStream rdns = new ByteArrayOutputStream();

    public void addRDN(ObjectID type, String value)
    {
        rdns.writeBytes(Jdk.tlv(0x31, Jdk.ava(Jdk.oid(type.id), type == ObjectID.emailAddress ? 0x16 : 0x0c, value)));
    }

    /** the DER encoding */
    public byte[] toByteArray()
    {
        return Jdk.tlv(0x30, rdns.toByteArray());
    }
}
