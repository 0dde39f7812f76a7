// Stands for RSA Cert-J's Certificate, the supertype of its certificates.
package com.rsa.certj.cert;

public abstract class Certificate
{
}
