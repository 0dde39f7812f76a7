// Stands for RSA JSAFE's JSAFE_PublicKey: a JDK public key.
package com.rsa.jsafe;

import java.security.PublicKey;

public class JSAFE_PublicKey
{
    /** the JDK key behind this stand-in */
    public final PublicKey key;

    JSAFE_PublicKey(PublicKey key)
    {
        this.key = key;
    }
}
