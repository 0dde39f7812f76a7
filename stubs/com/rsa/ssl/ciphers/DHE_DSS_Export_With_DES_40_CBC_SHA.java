// Stands for RSA SSL-J's cipher suite DHE_DSS_Export_With_DES_40_CBC_SHA; the JDK refuses it, so it only names it (see SSLParams).
package com.rsa.ssl.ciphers;

public class DHE_DSS_Export_With_DES_40_CBC_SHA extends com.rsa.ssl.CipherSuite
{
}
