// Stands for RSA SSL-J's cipher suite RSA_With_Null_SHA; the JDK refuses it, so it only names it (see SSLParams).
package com.rsa.ssl.ciphers;

public class RSA_With_Null_SHA extends com.rsa.ssl.CipherSuite
{
}
