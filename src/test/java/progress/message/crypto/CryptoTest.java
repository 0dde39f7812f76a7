/*
 * Runs round-trip and fixed-output checks on the crypto code: digests, DES, MessageProtection
 * encryption and MACs, the PBETool command line, and KeyTabGen started in a child JVM. File tests
 * work only inside a fresh temporary folder.
 */
package progress.message.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.util.HexFormat;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import progress.message.zclient.MacInfo;
import progress.message.zclient.MacInfoLinkedList;

public class CryptoTest
{
    /**
     * JUnit makes a new folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final HexFormat HEX = HexFormat.of();

    @Test
    public void digestsGiveStandardValuesAndReset()
    {
        SHA sha = new SHA();
        sha.add("ab".getBytes());
        // Adds only the byte at offset 1 of "xcx", so the bytes hashed are "ab" then "c", the same
        // as "abc".
        sha.add("xcx".getBytes(), 1, 1);
        assertEquals("SHA:a9993e364706816aba3e25717850c26c9cd0d89d", new HashSHA(sha).toString());
        // the digest was reset: the same object hashes "abc" again alike
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HEX.formatHex(MessageDigest.hash("abc", sha)));
        assertEquals("MD5:900150983cd24fb0d6963f7d28e17f72", new HashMD5(MessageDigest.hash("abc", new MD5())).toString());
        assertEquals(20, sha.hash_length());
    }

    @Test
    public void desIsStandardAndIgnoresParity()
    {
        byte[] key = HEX.parseHex("133457799bbcdff1");
        byte[] block = HEX.parseHex("0123456789abcdef0123456789abcdef");
        for (int i = 0; i < key.length; i++)
        {
            // Flips bit 0 of every key byte; DES uses that bit only for parity, so the ciphertext
            // must equal that of the unflipped key.
            key[i] ^= 1;
        }
        DES des = new DES();
        des.init(DES.ENCRYPT, key);
        // The two 8-byte halves of the input are equal and encrypt to equal halves, so each block
        // is enciphered on its own.
        des.doFinal(block, 0, 16, block, 0);
        assertEquals("85e813540f0ab40585e813540f0ab405", HEX.formatHex(block));
        des.init(DES.DECRYPT, key);
        // Decrypts only the second block, in place; the first 8 bytes stay encrypted and are not
        // checked.
        des.doFinal(block, 8, 8, block, 8);
        assertEquals("0123456789abcdef", HEX.formatHex(block, 8, 16));
    }

    @Test
    public void messageProtectionEncryptsAndMacs()
    {
        MessageProtection enc = new MessageProtection(), dec = new MessageProtection();
        byte[] master = HEX.parseHex("0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        // For each key size, both sides load the same session key, one in mode 1 to encrypt and
        // one in mode 2 to decrypt.
        for (int bits : new int[] {40, 56})
        {
            byte[] key = enc.generateSessionKey(master, bits);
            enc.init(1, key);
            dec.init(2, key);
            byte[] msg = "sixteen bytes!!!".getBytes();
            assertEquals(16, enc.encryptWithSessionKey(msg, 0, 16));
            assertNotEquals("sixteen bytes!!!", new String(msg));
            dec.decryptWithSessionKey(msg, 0, 16);
            assertEquals("sixteen bytes!!!", new String(msg));
        }
        byte[] digestKey = enc.generateDigestKey(master), data = "some payload".getBytes(), mac = new byte[16];
        // Passes the first 8 bytes of the digest key and writes a 16-byte result into mac.
        enc.mac(digestKey, 0, 8, macList(data), mac, 0, 16);
        assertTrue(dec.verifyMac(digestKey, 0, 8, macList(data), mac, 0, 16));
        // Flipping one bit in the first slice must make verification fail.
        data[3] ^= 1;
        assertFalse(dec.verifyMac(digestKey, 0, 8, macList(data), mac, 0, 16));
    }

    /**
     * Splits data into a 4-byte slice and the rest, in that order.
     */
    private static MacInfoLinkedList macList(byte[] data)
    {
        MacInfoLinkedList list = new MacInfoLinkedList();
        list.addLast(new MacInfo(data, 0, 4));
        list.addLast(new MacInfo(data, 4, data.length - 4));
        return list;
    }

    @Test
    public void pbeToolEncryptsDecryptsAndRefusesWrongPhrase() throws IOException
    {
        byte[] clear = new byte[3001];
        new Random(7).nextBytes(clear);
        File c = tmp.newFile("clear.bin"), e = new File(tmp.getRoot(), "enc.txt");
        Files.write(c.toPath(), clear);
        PBETool.main(new String[] {"-m", "encrypt", "-c", c.getPath(), "-e", e.getPath(), "-p", "phrase"});
        // Deleting the clear file shows that the decrypt run writes it anew.
        assertTrue(c.delete());
        PBETool.main(new String[] {"-m", "decrypt", "-c", c.getPath(), "-e", e.getPath(), "-p", "phrase"});
        assertArrayEquals(clear, Files.readAllBytes(c.toPath()));
        try
        {
            // A phrase one letter off must be refused.
            PBETool.readPBEStream(e.getPath(), "phrasf");
            fail();
        }
        catch (IOException ex)
        {
            assertTrue(ex.getMessage().endsWith("Verify Password used."));
        }
    }

    @Test
    public void pbeToolPrintsEncryptedPhrase() throws IOException
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try
        {
            PBETool.main(new String[] {"-m", "encrypt", "-p", "my phrase", "-x"});
        }
        finally
        {
            // Restores standard output even if main throws.
            System.setOut(out);
        }
        // With -x and no files, main prints the encrypted phrase, which must decrypt back to the
        // original.
        assertEquals("my phrase", new DesStringCipher().decryptString(buf.toString()));
    }

    private Process keyTabGen(String pwd) throws Exception
    {
        String classes = new File(KeyTabGen.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Runs a child JVM with access to two JDK-internal security packages, inside the temporary
        // folder so its files land there; stderr is merged into its output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.provider=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "-cp", classes, "progress.message.crypto.KeyTabGen", "-create", "-pwd", pwd)
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        p.waitFor();
        return p;
    }

    @Test
    public void keyTabGenWritesKeysThatReadBack() throws Exception
    {
        assertEquals(0, keyTabGen("password1").exitValue());
        String dir = tmp.getRoot().getPath();
        byte[] pwd = KeyTabGen.getBrokerPwd(dir, null);
        assertEquals("password1", new String(pwd));
        // A signature made with the private key must verify with the public key, which shows the
        // stored pair was read back whole.
        KeyPair pair = KeyTabGen.getDSAKeyPair(dir, KeyTabGen.makeDESKey(pwd));
        Signature s = Signature.getInstance("SHA1withDSA");
        s.initSign(pair.getPrivate());
        s.update(pwd);
        byte[] sig = s.sign();
        s.initVerify(pair.getPublic());
        s.update(pwd);
        assertTrue(s.verify(sig));
    }

    @Test
    public void keyTabGenRefusesShortPassword() throws Exception
    {
        // Seven characters, one short of the stated minimum.
        Process p = keyTabGen("passwd7");
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("Password length should be at least 8"));
        // The refused run must leave the folder empty.
        assertEquals(0, tmp.getRoot().list().length);
    }
}
