// Stands for RSA Cert-J's PKCS#7 ContentInfo: getInstance makes Data (1) or SignedData (2).
package com.rsa.certj.pkcs7;

public abstract class ContentInfo
{
    public static ContentInfo getInstance(int type, Object a, Object b) throws PKCS7Exception
    {
        if (type == 1)
            return new Data();
        if (type == 2)
            return new SignedData();
        throw new PKCS7Exception("content type " + type);
    }
}
