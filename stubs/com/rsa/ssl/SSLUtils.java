// Stands for RSA SSL-J's SSLUtils. Key files are the stand-ins' own format: a password-encrypted
// PKCS#8 key (see standin.Jdk).
package com.rsa.ssl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;

import standin.Jdk;

public class SSLUtils
{
    public static byte[] loadKey(String file) throws IOException
    {
        return Files.readAllBytes(new File(file).toPath());
    }

    public static void saveKey(JSAFE_PrivateKey key, File file, char[] password, JSAFE_SecureRandom random,
        String device) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(Jdk.encryptKey(key.key, password));
        }
        finally
        {
            out.close();
        }
    }

    /** a certificate file, DER or PEM */
    public static X509Certificate loadCertificate(String file) throws SSLException
    {
        try
        {
            return new X509Certificate(loadKey(file), 0, 0);
        }
        catch (Exception e)
        {
            throw new SSLException(file + ": " + e);
        }
    }

    /** the certificates of the files of a directory (the files that aren't certificates are skipped) */
    public static X509Certificate[] loadCertificateDirectory(String dir)
    {
        Vector certs = new Vector();
        File[] files = new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            try
            {
                certs.add(loadCertificate(files[i].getPath()));
            }
            catch (SSLException e)
            {
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }
}
