// Stands for RSA SSL-J's cipher suite RSA_Export_With_RC2_40_CBC_MD5; the JDK refuses it, so it only names it (see SSLParams).
package com.rsa.ssl.ciphers;

public class RSA_Export_With_RC2_40_CBC_MD5 extends com.rsa.ssl.CipherSuite
{
}
