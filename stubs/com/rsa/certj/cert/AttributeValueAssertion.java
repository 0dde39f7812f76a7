// Stands for RSA Cert-J's AttributeValueAssertion: an attribute type (OID, DER) and a value
// whose string tag is given shifted left by 8 (4864: PrintableString, 5632: IA5String).
package com.rsa.certj.cert;

import standin.Jdk;

public class AttributeValueAssertion
{
    public static final byte[] COMMON_NAME_OID = Jdk.oid("2.5.4.3");
    public static final byte[] ORGANIZATIONAL_UNIT_NAME_OID = Jdk.oid("2.5.4.11");
    public static final byte[] ORGANIZATION_NAME_OID = Jdk.oid("2.5.4.10");
    public static final byte[] LOCALITY_NAME_OID = Jdk.oid("2.5.4.7");
    public static final byte[] STATE_NAME_OID = Jdk.oid("2.5.4.8");
    public static final byte[] COUNTRY_NAME_OID = Jdk.oid("2.5.4.6");
    public static final byte[] EMAIL_ADDRESS_OID = Jdk.oid("1.2.840.113549.1.9.1");

    final byte[] der;

    public AttributeValueAssertion(int type, byte[] oid, int tag, String value) throws NameException
    {
        der = Jdk.ava(oid, tag >> 8, value);
    }
}
