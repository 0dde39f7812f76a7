// Stands for RSA JSAFE's JSAFE_PrivateKey: a JDK private key (serializable, as the key store needs).
package com.rsa.jsafe;

import java.io.Serializable;
import java.security.PrivateKey;

public class JSAFE_PrivateKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** the JDK key behind this stand-in */
    public final PrivateKey key;

    public JSAFE_PrivateKey(PrivateKey key)
    {
        this.key = key;
    }
}
