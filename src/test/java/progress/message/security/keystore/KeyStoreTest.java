/*
 * Runs one shared scenario, exercise, against both the jsafe and the iaik KeyStore
 * implementations. It makes a CA with keytool and has the store generate a key and a CSR, which
 * keytool then signs. The signed certificate and the CA certificate are imported as a two-element
 * chain. The chain and the encrypted key are exported and re-imported under a second alias, and
 * the whole store is saved and loaded back. Each provider's test then checks what differs between
 * the two, such as PKCS#12 export and adding an existing alias.
 */
package progress.message.security.keystore;

import static org.junit.Assert.*;
import static progress.message.net.ssl.jsafe.SSLConnectionTest.keytool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.net.ssl.iaik.iaikKeyStore;
import progress.message.net.ssl.jsafe.jsafeKeyStore;
import progress.message.security.cert.X500Name;

/**
 * Key generation with a CSR that a CA (the JDK's keytool) signs, import of the certificate and of
 * its issuer, chain and key export and import, save and load back: with each provider.
 */
public class KeyStoreTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File file(String name)
    {
        return new File(dir.getRoot(), name);
    }

    private void exercise(KeyStore ks) throws Exception
    {
        String ca = file("ca.p12").getPath();
        // "-ext bc:c" gives the CA certificate basic constraints marking it as a CA, so keytool
        // can sign the CSR with it below.
        keytool("-genkeypair", "-keystore", ca, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "ca",
            "-keyalg", "RSA", "-dname", "CN=ca", "-validity", "2", "-ext", "bc:c");
        keytool("-exportcert", "-rfc", "-keystore", ca, "-storepass", "secret", "-alias", "ca", "-file", file("ca.cer").getPath());

        // the implementations take the key size before the key type
        byte[] csr = ks.keygen("me", 2048, KeyStore.RSA, new X500Name("CN=me, O=example, C=US"));
        // The CSR is returned as PEM text, which keytool can read from a file as is.
        assertTrue(new String(csr).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        // After keygen the alias holds a key and a CSR but no certificate yet.
        assertTrue(ks.hasCSR("me") && ks.hasKey("me") && !ks.hasCert("me"));
        Files.write(file("me.csr").toPath(), csr);
        keytool("-gencert", "-rfc", "-keystore", ca, "-storepass", "secret", "-alias", "ca", "-infile",
            file("me.csr").getPath(), "-outfile", file("me.cer").getPath());

        // BASE64 sets the signed certificate as the alias's chain.
        ks.importCertificate("me", new FileInputStream(file("me.cer")), KeyStore.BASE64);
        try
        {
            // me.cer is the alias's own certificate, not its issuer, so appending it to the chain
            // must be refused.
            ks.importCertificate("me", new FileInputStream(file("me.cer")), KeyStore.BASE64_APPEND);
            fail("a certificate that didn't sign the chain was appended");
        }
        catch (EKeyStoreException e)
        {
        }
        // ca.cer did issue me.cer, so appending it gives a chain of two: the leaf first, then the
        // CA.
        ks.importCertificate("me", new FileInputStream(file("ca.cer")), KeyStore.BASE64_APPEND);
        assertEquals(2, ks.getCertificate("me").length);
        assertEquals("me", ks.getCertificate("me")[0].getSubjectCommonName());
        assertEquals("US", new X500Name(ks.getCertificate("me")[0].getSubjectDN().toString()).getRDN(6));
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        // The export holds only the leaf certificate, in DER, byte for byte equal to keytool's PEM
        // file once decoded.
        ks.exportCertificate("me", der);
        assertArrayEquals(CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(file("me.cer"))).getEncoded(),
            der.toByteArray());

        // the chain (PKCS#7) and the key (encrypted PKCS#8) go to another entry
        ByteArrayOutputStream p7 = new ByteArrayOutputStream();
        ks.exportCertificateChain("me", p7);
        // The alias must exist before the chain and key can be imported into it.
        ks.add("copy");
        ks.importCertificateChain("copy", new ByteArrayInputStream(p7.toByteArray()), KeyStore.BINARY);
        // Index 1 is the CA, so the chain keeps its order through PKCS#7 export and import.
        assertEquals("ca", ks.getCertificate("copy")[1].getSubjectCommonName());
        ks.exportPrivateKey("me", "keypw".toCharArray(), file("me.key"));
        try
        {
            ks.importPrivateKey("copy", "wrong".toCharArray(), file("me.key"), KeyStore.BINARY);
            fail("key imported with a wrong password");
        }
        catch (EKeyStoreException e)
        {
        }
        ks.importPrivateKey("copy", "keypw".toCharArray(), file("me.key"), KeyStore.BINARY);
        assertTrue(ks.hasKey("copy"));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ks.save(saved, "storepw");
        // load works out the implementation from the saved bytes, which is why the class is
        // compared.
        KeyStore back = KeyStore.load(new ByteArrayInputStream(saved.toByteArray()), "storepw");
        assertSame(ks.getClass(), back.getClass());
        // Only "me" and "copy" exist, so exactly two aliases come back.
        assertEquals(2, Collections.list(back.aliases()).size());
        assertEquals(2, back.getCertificate("copy").length);
        // The CSR of "me" survives the save, as does the imported key of "copy".
        assertTrue(back.hasKey("copy") && back.hasCSR("me"));
        try
        {
            // The password differs in one character; either exception type counts as a refusal.
            KeyStore.load(new ByteArrayInputStream(saved.toByteArray()), "storepx");
            fail("loaded with a wrong password");
        }
        catch (EKeyStoreException | IOException e)
        {
        }
    }

    @Test(timeout = 60000)
    public void jsafeStore() throws Exception
    {
        KeyStore ks = new jsafeKeyStore();
        ks.entries = new Hashtable();
        exercise(ks);
        try
        {
            // The jsafe store refuses to export key and certificate as PKCS#12.
            ks.exportKeyAndCertificate("me", "pw".toCharArray(), new ByteArrayOutputStream());
            fail("PKCS12 export");
        }
        catch (EKeyStoreException e)
        {
        }
    }

    @Test(timeout = 60000)
    public void iaikStoreIsTheDefault() throws Exception
    {
        // newStore with no arguments gives the iaik implementation.
        KeyStore ks = KeyStore.newStore();
        assertTrue(ks instanceof iaikKeyStore);
        exercise(ks);
        try
        {
            // "me" already exists from exercise, so add must refuse it.
            ks.add("me");
            fail("an existing alias was added again");
        }
        catch (EKeyStoreException e)
        {
        }
        assertTrue("the refused add dropped the entry", ks.hasKey("me") && ks.hasCert("me"));
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        // The PKCS#12 export is read back with the JDK's own KeyStore. Its single alias carries
        // both certificates of the chain.
        ks.exportKeyAndCertificate("me", "pw".toCharArray(), p12);
        java.security.KeyStore jdk = java.security.KeyStore.getInstance("PKCS12");
        jdk.load(new ByteArrayInputStream(p12.toByteArray()), "pw".toCharArray());
        assertEquals(2, jdk.getCertificateChain(jdk.aliases().nextElement()).length);
    }
}
