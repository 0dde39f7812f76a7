package progress.message.security.cert;

/**
 * A peer's X.509 certificate, as the SSL toolkits hand it over.
 */
public abstract class X509Certificate
{
  public abstract Object getSubjectDN();

  /** the common name (CN) of the subject, or null */
  public String getSubjectCommonName()
  {
    try
    {
      return new X500Name(getSubjectDN().toString()).getRDN(1);
    }
    catch (Exception e)
    {
      // Any exception, a null subject DN or a parse error included, gives null.
      return null;
    }
  }
}
