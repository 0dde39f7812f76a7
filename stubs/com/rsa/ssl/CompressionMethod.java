// Stands for RSA SSL-J's CompressionMethod; the JDK never compresses, so sockets have none (null).
package com.rsa.ssl;

public abstract class CompressionMethod
{
    public abstract String getCompressionMethodName();
}
