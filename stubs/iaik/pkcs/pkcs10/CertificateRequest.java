// Stands for IAIK's PKCS#10 CertificateRequest, made by the JDK (see standin.Jdk.csr for the
// signature algorithm used).
package iaik.pkcs.pkcs10;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import standin.Jdk;

public class CertificateRequest
{
    private final PublicKey publicKey;
    private final Name subject;
    private byte[] der;

    public CertificateRequest(PublicKey publicKey, Name subject)
    {
        this.publicKey = publicKey;
        this.subject = subject;
    }

    /**
     * The algorithm argument is ignored: the request is signed with SHA-256 and the key's own
     * type, whereas IAIK signs with the AlgorithmID given.
     */
    public void sign(AlgorithmID algorithm, PrivateKey key)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        try
        {
            der = Jdk.csr(subject.toByteArray(), publicKey, key);
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e)
        {
            throw e;
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new SignatureException(e);
        }
    }

    public byte[] toByteArray()
    {
        return der;
    }
}
