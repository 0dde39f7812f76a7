// Stands for RSA Cert-J's X500Name: a distinguished name built RDN by RDN (DER), shown by the JDK.
package com.rsa.certj.cert;

import java.io.ByteArrayOutputStream;

import javax.security.auth.x500.X500Principal;

import standin.Jdk;

public class X500Name
{
    private final ByteArrayOutputStream rdns = new ByteArrayOutputStream();
    private byte[] der;

    public X500Name()
    {
    }

    X500Name(byte[] der)
    {
        this.der = der;
    }

    public void addRDN(RDN rdn) throws NameException
    {
        rdns.writeBytes(rdn.der());
    }

    byte[] der()
    {
        return der != null ? der : Jdk.tlv(0x30, rdns.toByteArray());
    }

    public String toString()
    {
        return new X500Principal(der()).toString();
    }
}
