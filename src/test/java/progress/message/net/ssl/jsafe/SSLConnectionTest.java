package progress.message.net.ssl.jsafe;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import broker.Broker;
import progress.message.client.Credentials;
import progress.message.client.ENetworkFailure;
import progress.message.zclient.Connection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * zclient over ssl:// through the project's jsafeSSLImpl, against the broker stand-in on its SSL
 * server socket; keys and certificates are made at run time by the JDK's keytool.
 */
public class SSLConnectionTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** runs the JDK's keytool */
    public static void keytool(String... args) throws Exception
    {
        // The command is keytool's path under java.home followed by the given arguments.
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot stall on a full pipe. With
        // stderr merged in, that output becomes the assertion message when the exit code is not 0.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /** a self-signed RSA key pair in dir/NAME.p12 (password "secret"), its certificate in dir/NAME.cer */
    static String keyPair(File dir, String name) throws Exception
    {
        String p12 = new File(dir, name + ".p12").getPath();
        // The alias and the CN are both the given name; the certificate is valid for two days.
        keytool("-genkeypair", "-keystore", p12, "-storetype", "PKCS12", "-storepass", "secret", "-alias", name,
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "2");
        // -rfc writes the certificate as PEM text.
        keytool("-exportcert", "-rfc", "-keystore", p12, "-storepass", "secret", "-alias", name, "-file",
            new File(dir, name + ".cer").getPath());
        return p12;
    }

    @After
    public void tearDown()
    {
        SessionConfig.SSL_CA_CERTIFICATES = null;
        SessionConfig.SSL_CLIENT_CERTIFICATES = null;
        SessionConfig.SSL_PRIVATE_KEY_PASSWORD = null;
    }

    private Connection connect(int port)
    {
        // Uses alice/pw, which matches the single user the test's broker is given.
        Connection c = new Connection("$CONNECTION$", new Credentials("alice", "pw"), new MessageHandler());
        c.connect("ssl://localhost:" + port, false);
        return c;
    }

    @Test(timeout = 60000)
    public void connectsToTrustedBrokerAndRefusesUntrustedOne() throws Exception
    {
        String brokerP12 = keyPair(dir.getRoot(), "broker");
        SessionConfig.SSL_CLIENT_CERTIFICATES = keyPair(dir.getRoot(), "client");
        SessionConfig.SSL_PRIVATE_KEY_PASSWORD = "secret";
        String certs = dir.getRoot() + File.separator;
        // The last argument 0 lets the SSL server socket take any free port. The client's
        // certificate file is handed to the server along with the broker's own key store.
        Broker broker = new Broker(Broker.sslServer(brokerP12, "secret", certs + "client.cer", 0),
            Collections.singletonMap("alice", "pw"));
        broker.start();
        try
        {
            SessionConfig.SSL_CA_CERTIFICATES = certs + "broker.cer";
            Connection c = connect(broker.getPort());
            assertTrue(c.isConnected());
            assertEquals("alice", c.getEffectiveUid());
            // The peer's CN "broker" shows the connection was made with the broker's own key pair.
            assertEquals("broker", c.getSocket().getPeerCertificate().getSubjectCommonName());
            c.disconnect(true);

            // "NONE": no CA certificates, any broker is taken
            SessionConfig.SSL_CA_CERTIFICATES = "NONE";
            connect(broker.getPort()).disconnect(true);

            // CA certificates that don't vouch for the broker's certificate
            SessionConfig.SSL_CA_CERTIFICATES = certs + "client.cer";
            try
            {
                // This connect is expected to throw ENetworkFailure; the empty catch below is the
                // passing path.
                connect(broker.getPort());
                fail("untrusted broker accepted");
            }
            catch (ENetworkFailure e)
            {
            }
        }
        finally
        {
            broker.shutdown();
        }
    }
}
