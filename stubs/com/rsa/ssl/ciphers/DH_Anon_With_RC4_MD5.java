// Stands for RSA SSL-J's cipher suite DH_Anon_With_RC4_MD5; the JDK refuses it, so it only names it (see SSLParams).
package com.rsa.ssl.ciphers;

public class DH_Anon_With_RC4_MD5 extends com.rsa.ssl.CipherSuite
{
}
