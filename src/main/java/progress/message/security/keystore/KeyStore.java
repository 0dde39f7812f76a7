package progress.message.security.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.crypto.DES;
import progress.message.crypto.MessageDigest;
import progress.message.crypto.SHA;
import progress.message.security.cert.X500Name;
import progress.message.security.cert.X509Certificate;

/**
 * This class represents a local keystore.
 * 
 */
public abstract class KeyStore implements Serializable {

	// the name of the concrete, crypto implementation of the keystore
	private static String iaikStoreClassName = "progress.message.net.ssl.iaik.iaikKeyStore";
	private static String jsafeStoreClassName = "progress.message.net.ssl.jsafe.jsafeKeyStore";

	// the private static keystore that knows how to save and load
	// a keystore object.
	private static final KeyStore defaultStore;
	static {

		// If neither implementation class loads, the message is printed and defaultStore stays
		// null. Class initialisation still succeeds, but load and save then fail with an
		// EKeyStoreException.
		KeyStore ks = null;
		try {

			ks = newStore();
		} catch (EKeyStoreException ex) {

			System.out.println(ex.getMessage());
		}
		defaultStore = ks;
	}

	// hashtable of KeyEntry objects
	protected transient Hashtable entries = null;

	// contstant for the type of private key used
	public static final int RSA = 1;
	public static final int DSA = 2;

	// constants that are used in the importCertificate/Chain methods
	public static final int BINARY = 1;
	public static final int BASE64 = 2;
	public static final int BINARY_APPEND = 3;
	public static final int BASE64_APPEND = 4;

	/**
	 * Changing this makes previously saved keystores fail to deserialize in load.
	 */
	static final long serialVersionUID = -178364121845629025L;

	public void add(String alias) throws EKeyStoreException {

		// A duplicate alias throws and leaves the existing entry untouched. Hashtable rejects a
		// null alias with a NullPointerException.
		if (entries.containsKey(alias))
			throw new EKeyStoreException(
					"Entry already exists in KeyStore with alias: " + alias);
		entries.put(alias, new KeyEntry(this));
	}

	/**
	 * Method to retrieve all entries in the keystore.
	 * 
	 * @return java.util.Enumeration containing all the entries in the KeyStore.
	 */
	public java.util.Enumeration aliases() throws EKeyStoreException {

		// Enumeration order is unspecified by Hashtable.
		return entries.keys();
	}

	// 
	// decrypts 'data' using DES (with derived key based on password).
	//
	// Throws an exception if the password is wrong or 'data' has been tampered
	// with.  In the event that this method does not throw any exception,
	// the result is the clear-text version of the input data.
	//
	protected byte[] decryptAndVerify(byte[] data, String password)
			throws Exception {

		byte[] mac = null;
		int computedPad = 0;
		// 20 bytes of SHA digest and a 4 byte padding length precede the data
		int dataLen = data.length - 20 - 4;

		// first, get the sha1 of the data from data...
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		mac = new byte[20];
		dis.read(mac);

		// ...next, get the DES padding value...
		computedPad = dis.readInt();

		// ...then, get the DES-encrypted data
		byte[] clearText = new byte[dataLen];
		dis.read(clearText);

		dis.close();
		bais.close();

		// mode 2 decrypts
		clearText = desProcess(2, deriveKey(password), clearText);

		// compute the length of clearText when the padding has been removed...
		int realDataLen = dataLen - computedPad;

		// ...next, copy that much of the cleartext into final array...
		byte realData[] = new byte[realDataLen];
		System.arraycopy(clearText, 0, realData, 0, realData.length);

		// ...next, generate a SHA hash on the padded clear-text...
		MessageDigest d = new SHA();
		// The digest must cover the padded clear text, not realData, because encryptWithMac hashed
		// the data after padding. Trimming first would make every comparison fail.
		d.add(clearText);
		byte[] computedMac = d.digest();

		// ...then compare that with the embedded SHA.
		// if they are not equal, we know that either the password is wrong
		// or data has been tampered with.
		for (int i = 0; i < mac.length; i++)
			if (mac[i] != computedMac[i])
				throw new Exception(
						"The computed mac is different from the embeded one");

		return realData;
	}

	//
	// DES process the given content using the given key. The desMode indicates
	// whether the given operation is encryption or decryption.
	//
	private static byte[] desProcess(int desMode, byte[] key, byte[] desBytes) {

		//  - Set up a DES object
		DES des;
		des = new DES();
		des.init(desMode, key);

		//  - DES doFinal it
		byte[] resultBytes = new byte[desBytes.length];
		des.doFinal(desBytes, 0, desBytes.length, resultBytes, 0);

		return resultBytes;
	}

	//
	// encrypts 'data' using DES (with derived key based on password).
	// computes a sha1 digest on the data and prepends that to the final result.
	//
	protected byte[] encryptWithMac(byte[] data, String password)
			throws Exception {

		// first, pad the input data array so that it can be fully filled by a
		// bunch of DES blocks (8 bytes in length)...
		int dataCurrentLength = data.length;
		int pad = DES.computePad(dataCurrentLength);
		// New arrays are zero-filled, so the pad bytes are zeros. Only their count is stored, and
		// decryptAndVerify uses it to trim them.
		byte[] padData = new byte[dataCurrentLength + pad];
		System.arraycopy(data, 0, padData, 0, dataCurrentLength);

		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		// compute SHA on padded data...
		MessageDigest d = new SHA();
		d.add(padData);
		byte[] mac = d.digest();

		// write the SHA and the amount of padding bytes
		// that were added to the end of the data.
		dos.write(mac);
		dos.writeInt(pad);

		// finally, write the DES'd data (mode 1 encrypts)
		dos.write(desProcess(1, deriveKey(password), padData));

		dos.flush();
		dos.close();

		byte[] finalData = baos.toByteArray();
		baos.close();

		return finalData;
	}

	/**
	 * Exports the certificate for entry in the key store.
	 * 
	 * @param alias
	 *            Alias of certificate to export.
	 * @param out
	 *            Sink to export certificate.
	 */
	public abstract void exportCertificate(String alias, OutputStream out)
			throws EKeyStoreException, IOException;

	/**
	 * Exports the entire certificate chain pointed to by alias.
	 * 
	 * @param alias
	 *            Alias of certificate chain to export.
	 * @param out
	 *            Sink stream to export the certificate chain.
	 */
	public abstract void exportCertificateChain(String alias, OutputStream out)
			throws EKeyStoreException, IOException;

	/**
	 * Exports the KeyEntry (except for the certificate chain) to an
	 * implementation defined format.
	 * 
	 * @param alias
	 *            Alias of KeyEntry to export.
	 * @param password
	 *            Password of private key to encrypt exported key entry.
	 * @param out
	 *            Sink to export KeyEntry.
	 */
	public abstract void exportKeyAndCertificate(String alias, char[] password,
			OutputStream out) throws EKeyStoreException, IOException;

	/**
	 * Exports a private key to an implementation defined format.
	 * 
	 * @param alias
	 *            Alias of private key to export.
	 * @param password
	 *            Password of private key used to encrypt out.
	 * @param out
	 *            Sink to export private key.
	 */
	public abstract void exportPrivateKey(String alias, char[] password,
			File out) throws EKeyStoreException, IOException;

	private KeyEntry getOrCreateEntry(String alias) {

		KeyEntry entry = (KeyEntry) entries.get(alias);
		if (entry == null)
			entry = new KeyEntry(this);
		// Re-putting an existing entry replaces it with itself, so this is harmless for existing
		// aliases.
		entries.put(alias, entry);
		return entry;
	}

	/**
	 * protected method to get the KeyEntry for a particular alias.
	 * 
	 * @param alias
	 *            The alias of the KeyEntry to get.
	 * @return The KeyEntry for the given alias or null if the given alias
	 *         points to an invalid entry.
	 */
	protected final KeyEntry getEntry(String alias) {

		return (KeyEntry) entries.get(alias);
	}

	/**
	 * Returns the certificate chain for the entry pointed to by alias.
	 * 
	 * @param alias
	 *            Alias for entry to return.
	 * @return Certificates for the entry.
	 */
	public abstract X509Certificate[] getCertificate(String alias)
			throws EKeyStoreException;

	/**
	 * Returns the version of the keystore.
	 */
	public abstract long getKeyStoreVersion();

	/**
	 * Predicate to indicate whether there is a CSR for the keystore entry
	 * associated with 'alias'
	 */
	public boolean hasCSR(String alias) throws EKeyStoreException {

		KeyEntry entry = (KeyEntry) entries.get(alias);
		// A missing alias throws rather than returning false.
		if (entry == null)
			throw new EKeyStoreException("No entry exists with the alias: "
					+ alias);
		else
			return entry.csr != null;
	}

	/**
	 * Predicate to indicate whether there is a certificate for the keystore
	 * entry associated with 'alias'
	 */
	public boolean hasCert(String alias) throws EKeyStoreException {

		KeyEntry entry = (KeyEntry) entries.get(alias);
		if (entry == null)
			throw new EKeyStoreException("No entry exists with the alias: "
					+ alias);
		else
			return entry.certificates != null;
	}

	/**
	 * Predicate to indicate whether there is a key for the keystore entry
	 * associated with 'alias'
	 */
	public boolean hasKey(String alias) throws EKeyStoreException {

		KeyEntry entry = (KeyEntry) entries.get(alias);
		if (entry == null)
			throw new EKeyStoreException("No entry exists with the alias: "
					+ alias);
		else
			return entry.key != null;
	}

	/**
	 * Imports certificate(s) from a file.
	 * 
	 * @param alias
	 *            Alias for certificate to import.
	 * @param in
	 *            Source of certificate to import.
	 * @param fileType
	 *            Indicates whether the import data is in BINARY or BASE64.
	 */
	public abstract void importCertificate(String alias, InputStream in,
			int fileType) throws EKeyStoreException, IOException;

	/**
	 * Imports a certificate chain for an existing entry in the key store.
	 * 
	 * @param alias
	 *            Alias of the entry to import the entry for.
	 * @param in
	 *            Source of certificate chain to import.
	 * @param fileType
	 *            Indicates whether the import data is in BINARY or BASE64.
	 * @throws IOException
	 *             if any exceptions occurred during I/O operations.
	 */
	public abstract void importCertificateChain(String alias, InputStream in,
			int fileType) throws EKeyStoreException, IOException;

	/**
	 * Imports a key entry generated by a different key store implementation.
	 * 
	 * @param alias
	 *            Alias of the key entry to import.
	 * @param password
	 *            Password of the private key.
	 * @param in
	 *            Source of key entry to import.
	 */
	public abstract void importPrivateKey(String alias, char[] password,
			File in, int fileType) throws EKeyStoreException, IOException;

	/**
	 * Generates a key pair.
	 * 
	 * @param alias
	 *            Alias of the key pair to generate.
	 * @param keytype
	 *            Type of the key to generate (RSA or DSA).
	 * @param keysize
	 *            Size of the key to generate.
	 * @param subject
	 *            Subject for the certificate signing request.
	 * @return The certificate request (PKCS #10) for submitting to a certificate
	 *         authority to be signed.
	 */
	public abstract byte[] keygen(String alias, int keytype, int keysize,
			X500Name subject) throws EKeyStoreException, IOException;

	/**
	 * Loads the KeyStore for the given inputStream and password. An exception
	 * will be thrown if the password does not match the password of the
	 * on-disk keyStore file.
	 * 
	 * @param is
	 *            The input stream to load the keyStore from.
	 * @param password
	 *            The password that secures the keyStore.
	 */
	public static final KeyStore load(InputStream is, String password)
			throws EKeyStoreException, IOException {

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int len = -1;
			// The whole stream is buffered in memory before decryption. The caller's stream is
			// closed here.
			while ((len = is.read(buffer)) != -1)
				baos.write(buffer, 0, len);
			is.close();
			byte[] data = baos.toByteArray();
			baos.close();

			// defaultStore only supplies the decryptAndVerify routine, which uses no instance
			// state, so any instance can decrypt any store.
			ByteArrayInputStream bais = new ByteArrayInputStream(defaultStore
					.decryptAndVerify(data, password));

			ObjectInputStream ois = new ObjectInputStream(bais);
			return (KeyStore) ois.readObject();

		} catch (EKeyStoreException kse) {

			throw kse;
		} catch (java.io.IOException ioe) {

			// This also covers serialization errors from readObject, such as a class or
			// serialVersionUID mismatch.
			throw ioe;
		} catch (Exception ex) {

			// Wrong password, tampered data and a bad cast all arrive here. Only the cause's
			// message survives.
			EKeyStoreException eke = new EKeyStoreException(
					"Unable to load KeyStore: " + ex.getMessage());
			eke.fillInStackTrace();
			throw eke;
		}
	}

	// 
	// this will digest the given password and use the 8 bytes
	// starting at offset 6 of the digest as the DES key
	//
	private static byte[] deriveKey(String password) throws Exception {

		// The same password always yields the same key; that is what lets load reverse save. The
		// digest must be at least 14 bytes long for offset 6 plus 8 bytes.
		byte[] digest = MessageDigest.hash(password, new SHA());
		byte[] key = new byte[8];
		System.arraycopy(digest, 6, key, 0, key.length);
		return key;
	}

	//
	// see if we can instantiate an iaik or jsafe KeyStore object. if we
	// can, return it, otherwise, throw an EKeyStoreException.
	//
	public static final KeyStore newStore() throws EKeyStoreException {

		Object keyStore = null;
		try {

			// Any Throwable moves on to the next candidate, including a missing class, a failing
			// constructor or a class that is not a KeyStore.
			keyStore = (KeyStore) Class.forName(iaikStoreClassName).newInstance();
		} catch (Throwable t) {

			try {

				keyStore = (KeyStore) Class.forName(jsafeStoreClassName).newInstance();
			} catch (Throwable t2) {

				throw new EKeyStoreException(
						"Unable to locate a KeyStore implementation class file");
			}
		}
		((KeyStore) keyStore).entries = new Hashtable();
		return (KeyStore) keyStore;
	}

	/**
	 * protected method to set the KeyEntry for a particular alias.
	 * 
	 * @param alias
	 *            The alias to put the given KeyEntry for.
	 * @param keyEntry
	 *            The KeyEntry to associate with the given alias.
	 */
	protected final void setEntry(String alias, KeyEntry keyEntry) {

		entries.put(alias, keyEntry);
	}

	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {

		// implicitly read normal object members which are the vars in this
		// class that do not have the 'transient' modifier on them.
		ois.defaultReadObject();

		// now, read in the entries
		entries = new Hashtable();
		Object key = null;
		String entryName = null;
		KeyEntry entry = null;
		// The marker's value is ignored; only non-null means another entry follows. Reads must
		// stay in exactly the order writeObject writes.
		while ((key = ois.readObject()) != null) {

			entryName = ois.readUTF();
			// Entries are rebuilt with this store as owner, since the owner is not part of the
			// stream.
			entry = new KeyEntry(this);
			entry.setCSR((byte[]) ois.readObject());
			entry.setKey((byte[]) ois.readObject());
			int numCerts = ois.readInt();
			// A count of 0 leaves certificates null, so an empty chain written by writeObject
			// comes back as null and hasCert reports false.
			if (numCerts > 0) {

				byte[][] certs = new byte[numCerts][];
				for (int i = 0; i < numCerts; i++) {

					certs[i] = (byte[]) ois.readObject();
				}
				entry.setCertificate(certs);
			}
			entries.put(entryName, entry);
		}
	}

	/**
	 * Protected method to set the certificate chain for a keystore entry,
	 * creating the entry if it does not exist.
	 * 
	 * @param alias
	 *            Entry to set the new certificate(s) for.
	 * @param certs
	 *            Certificate chain to use.
	 */
	protected final void setCertificate2(String alias, byte[][] certs) {

		// Replaces any earlier chain for the alias and leaves its CSR and key as they were.
		KeyEntry keyEntry = getOrCreateEntry(alias);
		keyEntry.setCertificate(certs);
	}

	/**
	 * Protected method to set a PKCS #10 certificate signing request for a
	 * keystore entry, creating the entry if it does not exist.
	 * 
	 * @param alias
	 *            Entry to set the new PKCS #10 for.
	 * @param csr
	 *            The PKCS #10 to use.
	 */
	protected final void setCSR2(String alias, byte[] csr) {

		KeyEntry keyEntry = getOrCreateEntry(alias);
		keyEntry.setCSR(csr);
	}

	/**
	 * Protected method to set the key for a keystore entry, creating the
	 * entry if it does not exist.
	 * 
	 * @param alias
	 *            Entry to set the new key for.
	 * @param key
	 *            The key to use.
	 */
	protected final void setKey2(String alias, byte[] key) {

		KeyEntry keyEntry = getOrCreateEntry(alias);
		keyEntry.setKey(key);
	}

	/**
	 * Removes an existing entry from the key store.
	 * 
	 * @param alias
	 *            Entry to remove.
	 */
	public void remove(String alias) throws EKeyStoreException {

		// A missing alias throws, so removing twice fails the second time.
		if ((KeyEntry) entries.remove(alias) == null)
			throw new EKeyStoreException("Unable to remove entry from KeyStore");
	}

	/**
	 * Commits the KeyStore to the output stream.
	 * 
	 * @param os
	 *            The output stream to save the key store entries to.
	 * @param password
	 *            The password that will be used to secure the keyStore.
	 */
	public final void save(OutputStream os, String password)
			throws EKeyStoreException, IOException {

		try {

			ObjectOutputStream oos = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);

			// writeObject copes with null entries, but this keeps the saved store consistent with
			// newStore.
			if (entries == null)
				entries = new Hashtable();
			oos.writeObject(this);

			oos.flush();
			oos.close();
			byte[] data = baos.toByteArray();
			baos.close();
			// The caller's stream is written once and is neither flushed nor closed here.
			os.write(defaultStore.encryptWithMac(data, password));

		} catch (java.io.IOException ioe) {

			throw ioe;
		} catch (Exception ex) {

			EKeyStoreException eke = new EKeyStoreException(
					"Unable to save KeyStore: " + ex.getMessage());
			eke.fillInStackTrace();
			throw eke;
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {

		// implicitly write the normal object members which are the vars in this
		// class that do not have the 'transient' modifier on them.
		oos.defaultWriteObject();

		// now, write the entries
		if (entries != null) {

			String keyName = null;
			// Hashtable order is unspecified, so the entry order in the saved stream is too.
			Enumeration keyNames = entries.keys();
			KeyEntry entry;
			byte[][] certs;
			Object key = null;
			int keyCounter = 1;
			while (keyNames.hasMoreElements()) {

				// The counter only guarantees a non-null marker, because null is reserved for the
				// terminator written last.
				key = new Integer(keyCounter++);
				oos.writeObject(key);
				keyName = (String) keyNames.nextElement();
				oos.writeUTF(keyName);

				entry = (KeyEntry) entries.get(keyName);
				oos.writeObject(entry.getCSR());
				oos.writeObject(entry.getKey());

				certs = entry.getCertificate();
				if (certs != null) {

					oos.writeInt(certs.length);
					for (int i = 0; i < certs.length; i++)
						oos.writeObject(certs[i]);
				} else
					oos.writeInt(0);
			}
		}
		// finally, write null to mark the end of the entries
		oos.writeObject(null);
	}

	/**
	 * The KeyEntry class encapsulates the key material from a keyStore entry.
	 * CSR - A certificate signing request which can be signed by a certificate
	 * authority. key - The private key that is used to encrypt and decrypt data
	 * in public key cryptography. certificates - The certificate chain. This
	 * consists of your own certificate, plus all the certificates that make up
	 * the chain up to a CA root.
	 */
	public final static class KeyEntry implements Serializable {

		/**
		 * Set once at construction and never written by the custom serialization format.
		 */
		private final KeyStore owner;
		protected byte[] csr;
		protected byte[] key;
		protected byte[][] certificates;

		protected KeyEntry(KeyStore owner) {

			this.owner = owner;
			csr = null;
			key = null;
			certificates = null;
		}

		protected KeyEntry(KeyStore owner, byte[] csr, byte[] key,
				byte[][] certificates) {

			this.owner = owner;
			this.csr = null;
			this.key = null;
			this.certificates = null;
			this.csr = csr;
			this.key = key;
			this.certificates = certificates;
		}

		public byte[] getCSR() {

			return csr;
		}

		/**
		 * Returns the stored array itself, so changes by the caller affect the entry.
		 */
		public byte[][] getCertificate() {

			return certificates;
		}

		public byte[] getKey() {

			return key;
		}

		public void setCSR(byte[] csr) {

			this.csr = csr;
		}

		public void setCertificate(byte[][] certificates) {

			this.certificates = certificates;
		}

		public void setKey(byte[] key) {

			this.key = key;
		}
	}
}
