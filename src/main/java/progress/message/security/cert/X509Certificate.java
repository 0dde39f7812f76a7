package progress.message.security.cert;

/**
 * A peer's X.509 certificate, as the SSL toolkits hand it over.
 */
public abstract class X509Certificate
{
  public abstract Object getSubjectDN();

  public abstract String getSubjectCommonName();
}
