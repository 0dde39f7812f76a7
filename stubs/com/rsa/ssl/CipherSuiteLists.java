// Stands for RSA SSL-J's CipherSuiteLists: all suites are the JDK's default TLS suites.
package com.rsa.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class CipherSuiteLists
{
    public static CipherSuite[] All_Ciphers()
    {
        try
        {
            String[] names = SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
            CipherSuite[] all = new CipherSuite[names.length];
            for (int i = 0; i < names.length; i++)
                all[i] = new CipherSuite(names[i]);
            return all;
        }
        catch (NoSuchAlgorithmException e)
        {
            return new CipherSuite[0];
        }
    }
}
