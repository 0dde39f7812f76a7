// Stands for RSA Cert-J's RDN: a set of attribute value assertions (DER).
package com.rsa.certj.cert;

import java.io.ByteArrayOutputStream;

import standin.Jdk;

public class RDN
{
    private final ByteArrayOutputStream avas = new ByteArrayOutputStream();

    public void addNameAVA(AttributeValueAssertion ava) throws NameException
    {
        avas.writeBytes(ava.der);
    }

    byte[] der()
    {
        return Jdk.tlv(0x31, avas.toByteArray());
    }
}
