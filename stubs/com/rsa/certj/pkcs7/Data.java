// Stands for RSA Cert-J's PKCS#7 Data content.
package com.rsa.certj.pkcs7;

public class Data extends ContentInfo
{
    byte[] content;

    public void setContent(byte[] data, int offset, int length)
    {
        content = java.util.Arrays.copyOfRange(data, offset, offset + length);
    }
}
