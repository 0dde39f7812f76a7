// Stands for IAIK's ObjectID: the name attribute types the code names.
package iaik.asn1;

public class ObjectID
{
    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11");
    public static final ObjectID organization = new ObjectID("2.5.4.10");
    public static final ObjectID locality = new ObjectID("2.5.4.7");
    public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8");
    public static final ObjectID country = new ObjectID("2.5.4.6");
    public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1");

    /** the dotted form */
    public final String id;

    private ObjectID(String id)
    {
        this.id = id;
    }
}
