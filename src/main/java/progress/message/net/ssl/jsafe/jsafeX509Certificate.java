package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs7.PKCS7Exception;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Iterator;
import java.util.Vector;

/**
 * jsafeX509Certificate wraps a Cert-J X.509 certificate, and loads certificates and chains.
 */
public class jsafeX509Certificate extends progress.message.security.cert.X509Certificate
{
    private final X509Certificate cert;

    public jsafeX509Certificate(X509Certificate cert)
    {
        this.cert = cert;
    }

    public Object getSubjectDN()
    {
        // The subject name is returned in the Cert-J type.
        return cert.getSubjectName();
    }

    /**
     * Loads a certificate file (DER or PEM); null if it can't be read.
     */
    public static progress.message.security.cert.X509Certificate loadX509Certificate(File file)
    {
        try
        {
            // The JDK factory reads DER or PEM. Its DER encoding is then parsed again by Cert-J,
            // so both file formats end up as one type.
            return new jsafeX509Certificate(new X509Certificate(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))).getEncoded(), 0, 0));
        }
        catch (Exception e)
        {
            // Any failure, such as a missing file or a bad format, gives null and no exception.
            return null;
        }
    }

    /**
     * Loads a certificate given in base64; null if it can't be read.
     */
    public static progress.message.security.cert.X509Certificate loadX509Certificate(String certBase64)
    {
        try
        {
            // The MIME decoder ignores line breaks, so base64 split over several lines still
            // decodes.
            return new jsafeX509Certificate(new X509Certificate(Base64.getMimeDecoder().decode(certBase64), 0, 0));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Loads the certificates of a PKCS#7 file.
     * @return a Vector of com.rsa.certj.cert.X509Certificate
     */
    public static Vector loadCertificateChain(String fileName) throws Exception
    {
        // The file is closed in the finally, whether or not loading succeeds.
        InputStream in = new FileInputStream(fileName);
        try
        {
            return loadCertificateChain(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads the certificates of a PKCS#7 object (DER or PEM).
     * @return a Vector of com.rsa.certj.cert.X509Certificate
     */
    public static Vector loadCertificateChain(InputStream in) throws PKCS7Exception
    {
        Vector chain = new Vector();
        try
        {
            // The JDK parses the PKCS#7 certificate path. Each certificate is encoded again and
            // rebuilt as Cert-J, in the order the path gives.
            Iterator i = CertificateFactory.getInstance("X.509").generateCertPath(in, "PKCS7").getCertificates().iterator();
            while (i.hasNext())
                chain.addElement(new X509Certificate(((Certificate) i.next()).getEncoded(), 0, 0));
        }
        catch (Exception e)
        {
            // Every failure becomes a PKCS7Exception carrying only the original's toString text,
            // so callers catch one type.
            throw new PKCS7Exception(e.toString());
        }
        return chain;
    }
}
