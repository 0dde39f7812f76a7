// Stands for RSA SSL-J's CipherSuite: a suite by name (the class name of the SSL-J suites, the JDK
// name of the suite a connection uses).
package com.rsa.ssl;

public class CipherSuite
{
    private final String name;

    public CipherSuite()
    {
        name = getClass().getSimpleName();
    }

    CipherSuite(String name)
    {
        this.name = name;
    }

    public String getCipherSuiteName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
