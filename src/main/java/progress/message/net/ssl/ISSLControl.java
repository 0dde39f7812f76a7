package progress.message.net.ssl;

import java.util.Vector;

/**
 * The settings of one side of SSL connections: cipher suites, own key and certificates,
 * trusted CAs. Each configure method gives false when the setting can't be made.
 */
public interface ISSLControl
{
    /** @param suites names of the cipher suites, or null for all */
    public boolean configureCipherSuites(Vector suites);

    /**
     * @param certs the certificate file(s): a PKCS12 file, a PKCS7 file or a comma separated list
     * @param certFormat "PKCS12", "PKCS7" or anything else for a list
     */
    public boolean configureKeyAndCertificate(String certs, String certFormat, String keyFile, String keyType,
        String password);

    /**
     * @param caSource a directory, a comma separated list of URLs or files, or "NONE"
     * @param verifierClass the class name of a custom verifier, or null
     */
    public boolean configureTrustDecider(String caSource, String verifierClass);

    /** the provider's own settings object */
    public Object getContext();

    /**
     * The iaik controls keep this flag in a static field, so turning it on or off affects every
     * control of that base class.
     */
    public void setDebug(boolean on);
}
