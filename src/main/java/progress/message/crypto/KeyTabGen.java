package progress.message.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.text.MessageFormat;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.EAssertFailure;

import sun.security.provider.DSAPrivateKey;
import sun.security.provider.DSAPublicKey;
import sun.security.x509.X509Key;

/**
 * Class to generate and encrypt broker public and private keys and 
 * password and store them in separate files
 *
 */
public class KeyTabGen {
	// broker public key (also keytabs)
	private static String pubKeyFileName = "ohbroker.pub";   
	// broker private key
	private static String prvKeyFileName = "ohbroker.prv";  
	// broker password
	private static String pwdFileName = "ohbroker.pwd";      
	// a fixed key for internal use.
	private static byte[] fixedKey = 
	    {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};


	/**
	 * Resolves the file as dirName plus pwdName, dirName plus the default name, pwdName alone, or
	 * the default name in the current directory. Returns null if the file cannot be read or is
	 * empty.
	 */
	public static byte[] getBrokerPwd(String dirName, String pwdName) {

		byte[] brokerPwd = null;
		int pwdLengthOnDisk = 0;

		try {
			String fileName = pwdFileName;

			// check for user specified password file name
			if (null != dirName) {
				String filesep = System.getProperties().getProperty("file.separator");

				if (null == pwdName) {
					fileName = "" + dirName + filesep + pwdFileName;
				} else {
					fileName = "" + dirName + filesep + pwdName;
				}
			} else if (null != pwdName) {
				fileName = pwdName;
			}

			// Read the encrypted password from the file
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			int length = (int)file.length();

			// The file layout is a 4-byte clear-password length, then the encrypted, zero-padded
			// password.
			if (length > 0) {
				// first 4 bytes contain the correct length of the password 
				pwdLengthOnDisk = file.readInt();
				brokerPwd = new byte[length - 4];
				file.readFully(brokerPwd);
			}
			file.close();
		} catch (Exception e) {
			// Every read failure is reduced to a null return.
			brokerPwd = null;
		}

		if (null == brokerPwd) {
			return null;
		}

		// Decrypt the password before returning it
		DES processor=new DES();
		// Must use the same fixed key that pwdKeyTabFiles encrypts with.
		processor.init(DES.DECRYPT, fixedKey);
		// Decrypts in place. The stored data must be a multiple of 8 bytes, or doFinal throws.
		processor.doFinal(brokerPwd, 0, brokerPwd.length, brokerPwd, 0);

		// Remove any extra pad bytes that were added
		byte[] pwd = new byte[pwdLengthOnDisk]; 
		// For example, a 10-byte password is stored as 16 encrypted bytes, and the first 10 are
		// kept.
		System.arraycopy(brokerPwd, 0, pwd, 0, pwdLengthOnDisk);

		return pwd;
	}

	/**
	 * brokerPwd here is the DES key, i.e. makeDESKey of the password, as in the debug check in
	 * pwdKeyTabFiles. Returns null if either file is missing or the keys cannot be decoded.
	 */
	public static KeyPair getDSAKeyPair(String dirName, byte[] brokerPwd) {
		KeyPair dsaKeys = null;

		// Create file name for the public key
		String separator = System.getProperties().getProperty("file.separator");
		String pubFileName = dirName + separator + pubKeyFileName;
		// Read encoded public key from file; if this public key is not found, return.
		byte[]encodedPublicKey = readFile(pubFileName);
		if (encodedPublicKey == null) {
			return dsaKeys;
		}

		// Create file name for the private key
		int keyLengthOnDisk = 0;
		byte[] encodedPrivateKey = null;
		String prvFileName = dirName + separator + prvKeyFileName;
		// Read encoded private key from disk
		try {
			RandomAccessFile file = new RandomAccessFile(prvFileName, "r");
			int length = (int)file.length();
			if (length > 0) {
				// first 4 bytes contain the correct length of the key
				keyLengthOnDisk = file.readInt();
				encodedPrivateKey = new byte[length - 4];
				file.readFully(encodedPrivateKey);
			}
			file.close();
		} catch (Exception e) {
			// a missing file leaves the key unset; it is checked below
		}

		if (null == encodedPrivateKey) {
			return dsaKeys;
		}

		// Decrypt private key to create the correct encoding before returning the key pair
		DES processor=new DES();
		// Only the key that encrypted the private key (makeDESKey of the password bytes) gives a
		// decodable result.
		processor.init(DES.DECRYPT, brokerPwd);
		processor.doFinal(encodedPrivateKey, 0, encodedPrivateKey.length, encodedPrivateKey, 0);

		// Remove any extra pad bytes that were added
		byte[] pvk = new byte[keyLengthOnDisk]; 
		System.arraycopy(encodedPrivateKey, 0, pvk, 0, keyLengthOnDisk);
		encodedPrivateKey = pvk;

		if (encodedPrivateKey == null) {
			return dsaKeys;
		}

		try {
			// Create DSA Public Key.
			DSAPublicKey dsaPublicKey = new DSAPublicKey ();
			((X509Key)dsaPublicKey).decode(encodedPublicKey);

			// Create DSA Private Key.
			DSAPrivateKey dsaPrivateKey = new DSAPrivateKey(encodedPrivateKey);

			// Create DSA Key Pair.
			dsaKeys = new KeyPair (dsaPublicKey, dsaPrivateKey);
		} catch (Exception e) {
			dsaKeys = null;
		}

		return dsaKeys;
	}

	/**
	 * Returns null for a null pair or when the public key cannot be encoded.
	 */
	public static byte[] getEncodedPublicKey(KeyPair dsaKeys) {

		byte[] encodedPublicKey = null;
		if (dsaKeys == null) {
			return encodedPublicKey;
		}
		DSAPublicKey publicKey = null;
		try {
			publicKey = (DSAPublicKey)dsaKeys.getPublic();
			encodedPublicKey = publicKey.encode();
		} catch (InvalidKeyException e) {
			encodedPublicKey = null;
		}

		return encodedPublicKey;
	}

	private static byte[] readFile(String fileName) {
		byte[] blob = null;

		try {
			FileInputStream inStream = new FileInputStream(fileName);
			blob = new byte[inStream.available()];
			inStream.read(blob);
			inStream.close();
		} catch (Exception e) {
			blob = null;
		}

		return blob;
	}


	public static PublicKey getPublicKey(byte[] encodedKeyBlob) {

		DSAPublicKey publicKey = null;

		try {
			publicKey = new DSAPublicKey ();
			((X509Key)publicKey).decode(encodedKeyBlob);
		} catch (Exception e) {
			publicKey = null;
		}

		return publicKey;
	}

	/**
	 * Only -create is supported. Usage errors exit with 1 and success exits with 0.
	 */
	public static void main(String[] argsv) {
		String arg;

		if (argsv.length == 0) {
			printUsage();
			System.exit(1);
		}

		System.out.println(" ");

		arg = argsv[0];
		if (arg.equals("-create")) {
			pwdKeyTabFiles(argsv);
		} else {
			printUsage();
			System.exit(1);
		}

		System.exit(0);
	}
    /**
     * Accept a text string; return a byte[] based on the text (eg, Hash(text))
     */
    public static byte[] makeDESKey(String key) {
    	// Uses the default charset, as pwdKeyTabFiles does, so the same text gives the same key on
    	// the same platform.
    	return makeDESKey(key.getBytes());
    }


    /**
     * Returns 8 bytes taken from the 20-byte SHA digest. Any failure is rethrown as
     * EAssertFailure.
     */
    public static byte[] makeDESKey(byte[] bReference) {
        byte[] matrix = new byte[8];
        try {
            MessageDigest shaDigester = new SHA();
            shaDigester.add(bReference);
            // DES key is taken from bytes 6..13 of the SHA digest
            System.arraycopy(shaDigester.digest(), 6, matrix, 0, matrix.length);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new EAssertFailure("caught " + e);
        }
        return matrix;
    }

	public static void printBytes(String message, byte[] bytes) {
		if (bytes == null) {
			System.out.println(message + " is NULL");
			return;
		}
		// Bytes are appended as signed decimals with no separators.
		StringBuffer byteString = new StringBuffer(bytes.length);
		for (int i=0 ; i <bytes.length ; i++) {
			byteString.append (bytes[i]);
		}
		System.out.println(message + ": NBytes: "+bytes.length + "  " + byteString);
	}

	public static void printUsage() {
		System.out.println(prAccessor.getString("STR013"));
		System.out.println("KeyTabGen -create -pwd <broker's password>");
	}


	private static void printBrokerPassword(String argsv[]) {
		if (argsv.length < 2) {
			printUsage();
			System.exit(-1);
		}

		// Read the encrypted password and key files if found.
		byte[] pwd = getBrokerPwd(null, argsv[1]);
		if (pwd == null) {
			System.out.println("Error reading file: " + argsv[1]);
		} else {
			System.out.println("Password: " + new String(pwd));
		}
	}

	public static void pwdKeyTabFiles(String[] argsv) {
		String brokerPwd = null;
		boolean debug = false;

		// Expects "-create -pwd <password> [-debug]"; main has already checked argsv[0].
		if (argsv.length < 3) {
			printUsage();
			System.exit(1);
		}

		if (argsv[1].equals("-pwd")) {
			brokerPwd = argsv[2];
		} else {
			printUsage();
			System.exit(1);
		}

		if (argsv.length > 3) {
			if (argsv[3].equals("-debug")) {
				debug = true;
			} else {
				printUsage();
				System.exit(1);
			}
		}

		// Password must be at least 8 characters long
		if (brokerPwd.length() < 8) {
			System.out.println(prAccessor.getString("STR014"));
			System.exit(1);
		}

		System.out.println(prAccessor.getString("STR015"));

		byte[] encodedPublicKey = null;
		byte[] encodedPrivateKey = null;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
			kpg.initialize(1024); // 1024 is the keysize
			KeyPair pair = kpg.generateKeyPair();
			DSAPublicKey publicKey = (DSAPublicKey)pair.getPublic();
			DSAPrivateKey privateKey = (DSAPrivateKey)pair.getPrivate();

			if (debug) {
				System.out.println("Public  Key: " + publicKey);
				System.out.println("Private Key: " + privateKey);
			}

			encodedPublicKey = publicKey.getEncoded();
			encodedPrivateKey = privateKey.getEncoded();
		} catch (Exception e) {
			System.out.println(MessageFormat.format(prAccessor.getString("STR016"), new Object[]{e}));
			System.exit(-1);
		}

		// Encrypt broker's password and write it to disk
		byte[] binaryPwd = brokerPwd.getBytes();
        byte[] encryptedPwd = null;

        // Rounds up to whole blocks: 10 bytes become 16, while 16 stay 16.
        if (0 < binaryPwd.length%8) {
            encryptedPwd = new byte[(1+binaryPwd.length/8)*8];
        } else {
            encryptedPwd = new byte[binaryPwd.length];
        }
		try {
			// pad the password to a whole number of DES blocks
			byte[] paddedPwd = new byte[encryptedPwd.length];
			System.arraycopy(binaryPwd, 0, paddedPwd, 0, binaryPwd.length);
			DES processor=new DES();
			processor.init (DES.ENCRYPT, fixedKey);
			processor.doFinal(paddedPwd, 0, paddedPwd.length, encryptedPwd, 0);

			if (debug) {
				printBytes ("Clear Pwd: ", binaryPwd);
				printBytes ("Encrypted pwd: ", encryptedPwd);
			}
			// Put the encrypted password in a binary file
			RandomAccessFile out = new RandomAccessFile(pwdFileName, "rw");
			// Put the password length into the file as the first 4 bytes
			out.writeInt(binaryPwd.length);
			out.write(encryptedPwd);
			out.close();
		} catch (ESecurityGeneralException se) {
			System.out.println(MessageFormat.format(prAccessor.getString("STR017"), new Object[]{se}));
			System.exit(-1);
		} catch (Exception e) {
			System.out.println(MessageFormat.format(prAccessor.getString("STR018"), new Object[]{e}));
			System.exit(-1);
		}

        // The private key is encrypted with a key derived from the password. Readers derive the
        // same key from the stored password.
        byte[] keyForPwdEncryption = makeDESKey(binaryPwd);

		// encrypt the private key with the broker's password and write to disk
        byte[] encryptedPrvKey = new byte[(encodedPrivateKey.length+7)/8*8];
        System.arraycopy(encodedPrivateKey, 0, encryptedPrvKey, 0, encodedPrivateKey.length);

        DES processor=new DES();
        processor.init (DES.ENCRYPT, keyForPwdEncryption);
		processor.doFinal(encryptedPrvKey, 0, encryptedPrvKey.length, encryptedPrvKey, 0);
		if (debug) {
			printBytes ("Encrypted private key: ", encryptedPrvKey);
		}

		try {
			// Put the encrypted private key in a binary file
			RandomAccessFile out = new RandomAccessFile(prvKeyFileName, "rw");
			// Put the key length into the file as the first 4 bytes
			out.writeInt(encodedPrivateKey.length);
			out.write(encryptedPrvKey);
			out.close();

			// Write the public key to disk
			FileOutputStream outStream = new FileOutputStream(pubKeyFileName);
			outStream.write(encodedPublicKey);
			outStream.close();
		} catch (Exception e) {
			System.out.println(MessageFormat.format(prAccessor.getString("STR019"), new Object[]{e}));
			System.exit(-1);
		}
		System.out.println(MessageFormat.format(prAccessor.getString("STR020"), new Object[]{
				pubKeyFileName, prvKeyFileName, pwdFileName}));

		// print debug info
		if (debug) {
			System.out.println("Password and Keys stored in files");
			// Reads from "." with the default name, because the files were just written under
			// relative names.
			byte[] brokerPassword = getBrokerPwd(".", null);
			printBytes("Password read from file", brokerPassword);
			System.out.println("Password length: " +  new String(brokerPassword).length());
			// Uses the same key derivation as the private-key encryption above.
			KeyPair brokerKeys = getDSAKeyPair(".", makeDESKey(brokerPassword));
			System.out.println("Password: " + new String(brokerPassword));
			System.out.println("Public Key: " +  (DSAPublicKey)brokerKeys.getPublic());
			System.out.println("Private Key: " +  (DSAPrivateKey)brokerKeys.getPrivate());
		}	
	}
}
