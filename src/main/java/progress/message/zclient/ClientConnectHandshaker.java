package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.crypto.DES;
import progress.message.crypto.MessageDigest;
import progress.message.crypto.SHA;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;
import progress.message.util.StringUtil;

/**
 * handshaking algorithm.  after the "hello" exchange, the client sends a "connect"
 * mgram with the specified user and application id.  depending on the authentication
 * settings, nonces and a master secret are then exchanged, encrypted with a DES key
 * taken from the password user's test pattern.
 * if the challenge authentication bytes don't match, then the connection is inauthentic.
 */
public final class ClientConnectHandshaker extends DebugObject {

/*
 * the following are the payload types for the connect mgram.
 */
private static final byte typeClientHello = 1;

private static final byte typeBrokerHello = 2;

private static final byte typeNonceRequest = 3;

private static final byte typeChallenge = 4;

private static final byte typeChallengeResponse = 5;

private static final byte typeSecretMgram = 6;

private static final byte typeConnectSuccess = 7;

private static final byte typeAckMgram = 8;

private static final byte typeRedirect = 9;

/**
 * the connection being handshaked.
 */
private BaseConnection connection;

/**
 * holds whether this handshaker is dealing with a client.
 */
private boolean clientSide;

/**
 * are we authenticating.  depending on this, additional steps are required
 * in the protocol.
 */
private boolean clientAuth;

/**
 * whether the user is looked up in the user directory.
 */
private boolean userLookup;

/**
 * sender for built mgrams.
 */
private Sender sender;

/**
 * the ProgressPasswordUser object for this user.
 */
private ProgressPasswordUser passwordUser;

/**
 * the uid received from a client.
 */
private String uid;

/**
 * the application id.
 */
private String appId;

/**
 * key bits received in the connect success mgram.
 */
private int keyBits;

/**
 * our user directory.
 */
private IUser userDirectory;

/**
 * peer's certificate extracted from socket connection.
 */
private X509Certificate peerCertificate;

/**
 * the certificate of our side of the socket.
 */
private Object socketCertificate;

private boolean loadBalancing = false;

private String clientData = null;

private String newBrokerUrl = null;

private int state = 0;

/**
 * the random number used in generating the authentication hash.
 */
private byte[] clientNonce;

/**
 * the random number used in generating the authentication hash.
 */
private byte[] serverNonce;

/**
 * the master secret.
 */
private byte[] masterSecret;

/**
 * our DES key.
 */
private byte[] desKey;

/**
 * holds the serialized form of a socket's x509 certificate.
 */
private byte[] certificateBytes;

/**
 * holds the received encrypted challenge response data.
 */
private byte[] challenge2Data;

/**
 * holds the master secret followed by its digest.
 */
private byte[] secretData;

/**
 * starting state.
 */
private static final int stateStart = 0;

/**
 * after setting the "hello" message.
 */
private static final int stateHelloSent = 1;

/**
 * broker sent challenge phase.
 */
private static final int stateChallenge = 2;

/**
 * client sent challenge response phase.
 */
private static final int stateResponse = 3;

/**
 * broker sent secrets phase.
 */
private static final int stateSecret = 4;

/**
 * used to verify that the hash wasn't changed.  it has to be padded, so that it aligns
 * on a 64-bit boundary.
 */
private static final int paddedDigestLength = 20 + DES.computePad(20);

/**
 * completely done with the handshake.
 */
private static final int stateDone = 5;

/**
 * used to provide unique ids for anonymous clients.
 */
private static long tmpAppIdCounter;

/**
 * whether this authentication came from x.509 certification
 */
private boolean authenticated = false;

    /**
     * default constructor.
     *@param connection the connection to handshake on
     */
    public ClientConnectHandshaker(BaseConnection connection)
    {
        // The debug name, which includes the connection, is built only when global debugging is
        // on; otherwise the superclass gets null.
        super(DebugState.GLOBAL_DEBUG_ON ? "ClientConnectHandshaker " + connection : null);
        this.connection = connection;
        // The peer certificate is read once here. Both sides later test it against null to decide
        // the "AUTHENTICATED" paths, where step 2 of the exchange is skipped.
        peerCertificate = this.connection.getSocket().getPeerCertificate();
        if (debugOn && peerCertificate != null)
        {
           this.debug("Peer Subject Name is : " + peerCertificate.getSubjectDN());
        }
    }

    /**
     * decrypt packet.
     * @param p1 the packet with the bytes to decrypt.
     * @param ofs the offset to start at.
     * @param p2 the destination packet.
     * @param destOfs the destination offset.
     * @param len the length.
     */
    private void decryptInto(byte[] p1, int ofs, byte[] p2, int destOfs, int len)
    {
        // A new DES instance is keyed with desKey on every call. Callers pass lengths that are
        // whole 8-byte DES blocks: 16, or payloads checked with % 8.
        DES des = new DES();
        // mode 2: decrypt
        des.init(2, desKey);
        des.doFinal(p1, ofs, len, p2, destOfs);
    }

    /**
     * encrypt packet.
     * @param p1 the packet with the bytes to encrypt.
     * @param offset the offset to start at.
     * @param p2 the destination packet.
     * @param destOfs the destination offset.
     * @param len the length.
     */
    private void encryptInto(byte[] p1, int offset, byte[] p2, int destOfs, int len)
    {
        // Mirrors decryptInto with the same desKey. Both sides copy the same test-pattern bytes
        // into desKey, so one side's output decrypts on the other.
        DES des = new DES();
        // mode 1: encrypt
        des.init(1, desKey);
        des.doFinal(p1, offset, len, p2, destOfs);
    }

    /**
     * returns true if the bytes in two arrays match each other in a certain range.
     * @param b1 byte array 1.
     * @param ofs1 byte array 1 offet.
     * @param b2 byte array 2.
     * @param ofs2 byte array 2 offet.
     * @param len the length of the byte array to check.
     * @return true if the bytes in two arrays match each other.
     */
    private boolean matchBytes(byte[] b1, int ofs1, byte[] b2, int ofs2, int len)
    {
        // An empty range (len 0) matches. An out-of-range index counts as a mismatch rather than
        // escaping, so short or truncated data fails authentication instead of throwing.
        boolean ok = true;

        try
        {
            for (int i = 0; i < len; i++)
            {
                if (b1[i + ofs1] != b2[i + ofs2])
                {
                    ok = false;
                    break;
                }
            }
         } 
         catch (IndexOutOfBoundsException e)
         {
            ok = false;
         }
         return ok;
    }

    /**
     * builds the first mgram in the broker hello sequence.
     *@return the built hello mgram.
     */
    public static IMgram buildBrokerHello(byte protocol)
    {
        // Layout: [0] type, [1] session protocol version. isBrokerHello reads byte 1 and accepts
        // only 23.
        byte[] payload = new byte[2];
        payload[0] = typeBrokerHello;
        payload[1] = protocol;

        return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
    }

    /**
     * builds a response back to the client indicating that it needs to be 
     * redirected to another broker.
     * @param url the uniform resource locator of th broker to redirect to.
     * @return the built redirect mgram.
     */
    public static IMgram buildBrokerRedirectedReply(String url)
       throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The type byte goes straight to bos, ahead of the DataOutputStream. With a null url the
        // payload is the single type byte, and decodeBrokerRedirectedMgram returns null for it.
        bos.write(typeRedirect);
        DataOutputStream dos = new DataOutputStream(bos);
        if (url != null)
        {
            dos.writeUTF(url);
        }
        dos.flush();

        return MgramFactory.getMgramFactory().buildConnectMgram(bos.toByteArray(), 0);
    }

    /**
     * builds the passive challenge mgram.
     *@return the built challenge mgram.
     */
    private IMgram buildPassiveNonceMgram()
    {
        // A fresh 16-byte nonce per handshake. It is kept in serverNonce because buildSecretMgram
        // hashes it when the challenge response comes back.
        serverNonce = new byte[16];
        ProgressSecureRandom.theSecureRandom().nextBytes(serverNonce);
        if (debugOn)
            debug("built passive nonce: " + serverNonce);


        // Layout: [0] type, [1..16] the nonce encrypted as two DES blocks.
        byte[] payload = new byte[17];

        payload[0] = typeChallenge;
        encryptInto(serverNonce, 0, payload, 1, 16);
        return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
    }

    /**
     * client creates challenge response based on given challenge.
     * @param mgram the challenge mgram.
     * @return the built challenge response mgram.
     */
    private IMgram buildChallengeResponse(IMgram mgram)
        throws EMgramFormatError
    {
        try
        {
        // get the server nonce out, and calculate the authentication code
        serverNonce = new byte[16];
        // Reads 16 encrypted bytes after the type byte. A payload shorter than 17 bytes surfaces
        // here as a format error rather than an index exception.
        decryptInto(mgram.getPayload(), 1, serverNonce, 0, 16);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new EMgramFormatError(prAccessor.getString("STR011"));
        }

        clientNonce = new byte[16];
        ProgressSecureRandom.theSecureRandom().nextBytes(clientNonce);

        try
        {
            // The peer computes the same hash over its own serialized socket certificate. Both
            // byte streams must be identical for the check in buildSecretMgram to pass. On failure
            // the empty array is hashed instead.
            serializeCertificate();
        }
        catch (IOException e)
        {
            SessionConfig.logln(
                prMessageFormat.format(
                    prAccessor.getString("STR012"), 
                    new Object[]{ socketCertificate.toString(), e.toString()}));
            e.printStackTrace();

            // fall back to an empty certificate
            certificateBytes = new byte[0];
        }

        // Layout: [0..15] client nonce, [16..35] the 20-byte SHA digest, then zero padding up to
        // paddedDigestLength. If the pad brings 20 up to the next multiple of 8 (24), the block is
        // 40 bytes, which is five DES blocks.
        challenge2Data = new byte[16 + paddedDigestLength];
        System.arraycopy(clientNonce, 0, challenge2Data, 0, 16);

        // The hash order (server nonce, client nonce, certificate bytes) must match the order used
        // in buildSecretMgram.
        MessageDigest md5 = new SHA();
        md5.add(serverNonce);
        md5.add(clientNonce);
        md5.add(certificateBytes);

        byte[] digest = md5.digest();

        System.arraycopy(digest, 0, challenge2Data, 16, digest.length);

        if (debugOn)
             debug("built challenge 2 data: " + Hex.toString(challenge2Data));

        byte[] payload = new byte[challenge2Data.length + 1];
        payload[0] = typeChallengeResponse;
        encryptInto(challenge2Data, 0, payload, 1, challenge2Data.length);

        return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
    }

    /**
     * builds the first mgram in the client hello sequence.
     *@return the built hello mgram.
     */
    public static IMgram buildClientHello(byte protocol)
    {
        // Short form of the hello. isClientHello skips flags and client data when the payload is
        // only 2 bytes.
        byte[] payload = new byte[2];
        payload[0] = typeClientHello;
        payload[1] = protocol;

        return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
    }

    /**
     * builds the off broker mgram in the client hello sequence.
     *@return the built hello mgram.
     */
    public static IMgram buildClientHello(byte protocol, boolean redirectedbroker, String clientID)
       throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // Layout: [0] type, [1] protocol, [2..3] capability short, [4..] optional writeUTF client
        // ID. isClientHello reads exactly these offsets.
        dos.write(typeClientHello);
        dos.write(protocol);
        // capability flags: 1 = load balancing
        dos.writeShort(1);
        if (clientID != null)
            dos.writeUTF(clientID);

        dos.flush();

        return MgramFactory.getMgramFactory().buildConnectMgram(bos.toByteArray(), 0);
    }

    /**
     * builds the socond mgram in the client hello sequence.
     *@return the built connect mgram.
     */
    private IMgram buildConnectRequest() throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Layout: [0] type, then uid and appId as writeUTF strings. readClientHello walks them
        // from offset 1 in the same order.
        dos.writeByte(typeNonceRequest);
        dos.writeUTF(passwordUser.getName());
        dos.writeUTF(appId);

        return MgramFactory.getMgramFactory().buildConnectMgram(bos.toByteArray(), 0);
    }

    /**
     *@param mgram the response to the challenge mgram
     *@return the built hash mgram.
     */
    private IMgram buildSecretMgram(IMgram mgram)
       throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
    {
        // A broker with no directory entry for the uid cannot key or check the exchange.
        if (passwordUser == null)
        {
            throw new EInauthenticClient();
        }

        try
        {
            // decrypted the encrypted response block
            challenge2Data = new byte[mgram.getPayload().length - 1];

            // The encrypted block must be whole 8-byte DES blocks. A payload of just the type byte
            // passes this check, then fails the 16-byte copy below as a format error.
            if (challenge2Data.length % 8 != 0)
            {
                throw new EMgramFormatError(
                    prAccessor.getString("STR013"));
            }

            decryptInto(mgram.getPayload(), 1, challenge2Data, 0, challenge2Data.length);

            if (debugOn)
                debug("received challenge 2 data: " + Hex.toString(challenge2Data));

            // copy out the nonce that was passed back
            clientNonce = new byte[16];
            // The client nonce is carried in the clear inside the encrypted block. It is reused
            // below in the secret digest.
            System.arraycopy(challenge2Data, 0, clientNonce, 0, 16);

            try
            {
                 serializeCertificate();
            }
            catch (IOException e)
            {
                SessionConfig.logln(
                    prMessageFormat.format(
                        prAccessor.getString("STR012"), 
                        new Object[]{ socketCertificate.toString(), e.toString()}));
                e.printStackTrace();

                // fall back to an empty certificate
                certificateBytes = new byte[0];
            }

            // calculate the hash, and compare it
            // compare the received hash bytes with the calculated bytes
            MessageDigest md5 = new SHA();
            md5.add(serverNonce);
            md5.add(clientNonce);
            md5.add(certificateBytes);
            byte[] hash = md5.digest();

            // Compares the 20 hash bytes at offset 16. Trailing pad bytes are not checked.
            if (!matchBytes(challenge2Data, 16, hash, 0, hash.length))
            {
                throw new EInauthenticClient();
            }

            // send a random secret block together with its digest
            masterSecret = new byte[48];
            ProgressSecureRandom.theSecureRandom().nextBytes(masterSecret);

            // copy over the 48-byte key
            secretData = new byte[48 + paddedDigestLength];
            System.arraycopy(masterSecret, 0, secretData, 0, 48);

            // verifyBrokerSecret hashes client nonce then master secret. The order here must stay
            // the same.
            md5.add(clientNonce);
            md5.add(masterSecret);
            hash = md5.digest();
            System.arraycopy(hash, 0, secretData, 48, hash.length);

            byte[] payload = new byte[secretData.length + 1];
            payload[0] = typeSecretMgram;
            encryptInto(secretData, 0, payload, 1, secretData.length);

            return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new EMgramFormatError(
                prAccessor.getString("STR013"));
        }
    }

    /**
     * return a mgram with a random-generated master secret
     * and a fixed byte sequence in place of the hash.
     * @return the built hash mgram.
     */
    private IMgram buildRandomSecretMgram()
       throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
    {
        try
        {
            // copy over the 48-byte key
            masterSecret = new byte[48];
            ProgressSecureRandom.theSecureRandom().nextBytes(masterSecret);
            secretData = new byte[48 + paddedDigestLength];
            System.arraycopy(masterSecret, 0, secretData, 0, 48);

            // A fixed 0, 1, 2, ... sequence of hash length stands in for the digest. On the
            // "AUTHENTICATED" path verifyBrokerSecret rebuilds exactly this sequence, because no
            // nonces were exchanged.
            byte[] hash = buildSequenceBytes((new SHA()).hash_length());
            System.arraycopy(hash, 0, secretData, 48, hash.length);
            byte[] payload = new byte[secretData.length + 1];
            payload[0] = typeSecretMgram;
            encryptInto(secretData, 0, payload, 1, secretData.length);

            return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw
                new EMgramFormatError(prAccessor.getString("STR013"));
        }
    }

    /**
     * builds a client ack mgram
     *
     * @return  the built ack mgram
     */
    private IMgram buildAckMgram()
    {
        // A single type byte. The client accepts it in stateChallenge only when it has no socket
        // certificate.
        byte[] payload = new byte[1];
        payload[0] = typeAckMgram;
        return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
    }

    public static IMgram buildSuccessMgram(ConnectData connectData)
       throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Layout: [0] type, then the int key bits, then the connect data. decodeSuccessMgram reads
        // them in this order with the same version argument, -1.
        bos.write(typeConnectSuccess);

        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeInt(SessionConfig.getKeyBits());

        connectData.writeToStream(dos, (short)-1);

        dos.flush();
        return MgramFactory.getMgramFactory().buildConnectMgram(bos.toByteArray(), 0);
    }

    /**
     * cached class object, used as the lock for generating temporary app ids.
     */
    static Class classRef;

    /**
     * loads a class by name.
     */
    static Class loadClassByName(String className)
    {
        try
        {
            // Any ClassNotFoundException becomes NoClassDefFoundError, so the caller in
            // readClientHello needs no checked handler.
            return Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * compares the current payload type if it is the payload type requested.
     * @param mgram  the mgram in question for checking.
     * @param type  the type of payload type in question for checking.
     * @return true if we have the requested mgram type in the payload; false otherwise
     */
    private static boolean isPayloadType(IMgram mgram, int type)
    {
        boolean isPayload = true;
        try {
            // An empty payload gives false instead of an exception, so callers can probe types
            // safely before parsing.
            isPayload = (mgram.getPayload()[0] == type);
        } catch (ArrayIndexOutOfBoundsException e) {
            isPayload = false;
        }
        return isPayload;
    }

    /**
     * sets parameters for connecting clients.
     *@param userDirectory the user directory for looking up client ids.
     *@param clientAuth whether the broker is authenticating the client.
     *@param userLookup whether we are looking up the user.
     */
    public void connectBroker(IUser userDirectory, boolean clientAuth,
                              boolean userLookup) {

        // The broker side starts in stateHelloSent. Its first connect mgram must be the client's
        // nonce request carrying uid and appId.
        this.userDirectory = userDirectory;
        this.clientAuth = clientAuth;
        sender = connection.getSender();
        clientSide = false;
        this.userLookup = userLookup;
        socketCertificate = connection.getSocket().getCertificate();
        state = stateHelloSent;
    }

    /**
     * initiates the connect sequence from the client side.
     *@param clientAuth whether the client is authenticated.
     *@param userLookup whether the user is looked up.
     */
    public void connectClient(boolean clientAuth, boolean userLookup)
          throws IOException {

        // send the uid and appid.
        Connection zconn = (Connection)connection;
        Credentials creds = zconn.getCredentials();
        uid = creds.getName();
        // With a peer certificate and uid "AUTHENTICATED" the password is empty. The broker builds
        // the same empty-password user in readClientHello, so both derive the same DES key.
        if(peerCertificate != null && uid.equals("AUTHENTICATED")){
            passwordUser = new ProgressPasswordUser(uid, "");
        }else{
            passwordUser = new ProgressPasswordUser(uid, creds.getPassword());
        }
        appId = zconn.getApplicationId();
        this.clientAuth = clientAuth;
        sender = connection.getSender();
        clientSide = true;
        this.userLookup = userLookup;
        socketCertificate = connection.getSocket().getCertificate();

        desKey = new byte[8];
        // Key bytes are test pattern bytes 6 to 13. The test pattern must hold at least 14 bytes,
        // or arraycopy throws.
        System.arraycopy(passwordUser.getTestPattern(), 6, desKey, 0, 8);

        // The connect request goes out before any state change. Each branch below then sets the
        // single mgram type this side expects next.
        sender.send(buildConnectRequest());
        if (clientAuth)
        {
            if(peerCertificate != null){
                if(uid.equals("AUTHENTICATED")){//skip step2
                    // Expect the broker's secret directly. Its digest is checked against the
                    // sequence bytes in verifyBrokerSecret.
                    state = stateSecret;
                }else{
                    // client authenticated -- wait for the challenge
                    state = stateChallenge;
                }
            }else{
                // client authenticated -- wait for the challenge
                state = stateChallenge;
            }
        }
        else if (userLookup)
        {
            // just user lookup -- wait for the challenge response
            state = stateResponse;

            // send the passive challenge
            sender.send(buildPassiveNonceMgram());
        }
        else
        {
            // just client -- no need to do more.
            state = stateDone;
            // state is already stateDone here, so isDone is true even if this send fails.
            sender.send(buildAckMgram());
        }
    }

    /**
     * returns the new host that was redirected -- null otherwise.
     * @param mgram ConnectMgram to be decoded.
     */
    public String decodeBrokerRedirectedMgram(IMgram mgram)
       throws EMgramFormatError
    {
        // check if only the message type is there, of course there is no reconnect
        if(mgram.getMessageLength() <= 1)
            return null;
        // The url starts after the type byte and is read as a writeUTF string, mirroring
        // buildBrokerRedirectedReply.
        String url = null;
        try
        {
            ByteArrayInputStream bis = new ByteArrayInputStream(
                mgram.getPayload(), 1, mgram.getMessageLength() - 1);
            DataInputStream dis = new DataInputStream(bis);
                url = dis.readUTF();
        }
        catch (Exception e)
        {
            throw new EMgramFormatError(
                  prMessageFormat.format(
                  prAccessor.getString("STR008"),
                  new Object[]{e.toString()}));

        }
        return url;
    }

    /**
     * returns and initializes the connection info from the received connect success
     * mgram.
     *@param mgram the connect success mgram to decode.
     *@return the received connect info.
     */
    public ConnectData decodeSuccessMgram(IMgram mgram)
        throws EMgramFormatError
    {
        ConnectData data = null;

        try
        {
            // Every read or parse failure, including a short payload, is wrapped as a format
            // error.
            DataInputStream dis =
                new DataInputStream(
                    new ByteArrayInputStream(
                        mgram.getPayload(), 1, mgram.getMessageLength() - 1));
            keyBits = dis.readInt();
            data = ConnectData.getConnectData(dis, (short)-1);
        }
        catch (Exception e)
        {
            throw new EMgramFormatError(
                  prMessageFormat.format(
                          prAccessor.getString("STR008"),
                          new Object[]{e.toString()}));

        }

        return data;
    }

    // accessor methods.

    /**
     * returns the appId in this authentication.
     *@return the appId in this authentication.
     */
    public String getAppid()
    {
        return appId;
    }

    public String getClientData()
    {
        return clientData;
    }

    /**
     * builds the byte sequence 0, 1, 2, ... of the given length.
     *@param size the size of the byte array to return.
     *@return an array of bytes of the specified length.
     */
    private byte[] buildSequenceBytes(int size)
    {
        byte[] b = new byte[size];

        for (int i = 0; i < size; i++)
        {
            b[i] = (byte) i;
        }

        return b;
    }

    /**
     * returns the keyBits of this authentication.
     *@return the keyBits of this authentication.
     */
    public int getKeyBits()
    {
        return keyBits;
    }

    /**
     * returns the master secret in this authentication.
     *@return the master secret in this authentication.
     */
    public byte[] getMasterSecret()
    {
        return masterSecret;
    }

    /**
     * returns if a new broker we are pointing to instead.
     *@return the new broker url.
     */
    public String getNewBrokerURL()
    {
        return newBrokerUrl;
    }

    /**
     * returns the uid in this authentication.
     *@return the uid in this authentication.
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * returns the ProgressPasswordUser object in this authentication.
     *@return the ProgressPasswordUser object in this authentication.
     */
    public ProgressPasswordUser getUser()
    {
        return passwordUser;
    }

    /**
     * processes a received connect mgram.
     *@param mgram the mgram to process.
     */
    public void handleConnectMgram(IMgram mgram)
       throws EInauthenticClient, EInauthenticBroker, EClientUnexpectedMgram,
              EMgramFormatError
    {
        // Each state accepts one mgram type and otherwise throws, so an out-of-order mgram ends
        // the handshake. stateDone reaches the default and throws as well.
        switch (state)
        {
            case stateStart:
                {
                    // Only a redirect ends the handshake from stateStart. Any other mgram falls
                    // into the hello handling below.
                    if (isPayloadType(mgram,typeRedirect)){
                    newBrokerUrl = decodeBrokerRedirectedMgram(mgram);
                    state = stateDone;
                    break;
                    }
                }
            // not a redirect -- falls through
            case stateHelloSent :
                {
                    // Parses uid and appId and sets desKey before any branch needs it.
                    checkMgramType(mgram, typeNonceRequest);
                    readClientHello(mgram);
                    if (clientAuth)
                    {
                        state = stateChallenge;
                    }
                    else
                    {
                        // here is where unauthenticated connects come in.
                        if (userLookup)
                        {
                            // Set by readClientHello when the certificate's common name was found
                            // in the directory. The nonce round is skipped, and the secret carries
                            // the fixed sequence the client expects.
                            if(authenticated){//skip step2
                                sender.send(buildRandomSecretMgram());
                                state = stateDone;
                            }else{
                                // The state is set before sending, so the reply is matched against
                                // stateResponse.
                                state = stateResponse;

                                // send the passive challenge
                                sender.send(buildPassiveNonceMgram());
                            }
                        }
                        else
                        {
                            // if we are just connecting with no authentication,
                            // there is no point in proceeding any further with
                            // the handshake
                            sender.send(buildAckMgram());
                            state = stateDone;
                        }
                    }
                    break;
                }
            case stateChallenge :
                {
                    // An ack here means the broker skipped authentication. It is accepted only
                    // when this side has no socket certificate to prove.
                    if (isPayloadType(mgram,typeAckMgram))
                    {
                        if (socketCertificate == null){
                            state = stateDone;
                        }
                        else{
                            throw new EInauthenticBroker();
                        }
                    }
                    else
                    {
                        // After the response the broker's secret mgram is expected next.
                        checkMgramType(mgram, typeChallenge);
                        state = stateSecret;
                        sender.send(buildChallengeResponse(mgram));
                    }
                    break;
                }
            case stateResponse :
                {
                    // The challenge response is checked against serverNonce from the passive nonce
                    // sent earlier.
                    checkMgramType(mgram, typeChallengeResponse);
                    sender.send(buildSecretMgram(mgram));
                    state = stateDone;
                    break;
                }
            case stateSecret :
                {
                    // A successful check leaves masterSecret available through getMasterSecret.
                    checkMgramType(mgram, typeSecretMgram);
                    verifyBrokerSecret(mgram);
                    state = stateDone;
                    break;
                }
            default :
                {
                    throw
                        new EAssertFailure(
                            prMessageFormat.format(
                                prAccessor.getString("STR007"),
                                new Object[] {Integer.toString(state)}));
                }
        }
    }

    /**
     * given a freshly received mgram, returns true if it matches
     * the broker hello pattern.
     *@param mgram received mgram.
     *@return true if it matches the broker hello pattern; throws if the version does not match.
     */
    public static boolean isBrokerHello(IMgram mgram) throws EBrokerVersionMismatch
    {
        boolean isBrokerHello = false;
        
        if (isPayloadType(mgram,typeBrokerHello))
        {
              try {
                  // only session protocol version 23 is accepted
                  if (mgram.getPayload()[1] != 23) {
                      // Exactly version 23 is accepted. A hello without a version byte is reported
                      // as a mismatch too, rather than as a format error.
                      throw new EBrokerVersionMismatch(mgram.getPayload()[1], 23);
                  }
              }catch (ArrayIndexOutOfBoundsException e) {
                  // this means we received an old broker that didn't send revision
                  // throw an exception
                  throw new EBrokerVersionMismatch(23, 23);
              }
              isBrokerHello = true;
          }
      return isBrokerHello;
    }    

/**
 * given a freshly received mgram, returns true if it matches
 * the broker redirect pattern.
 *@param mgram received mgram.
 *@return true if it matches the broker redirect pattern.
 */
public static boolean isBrokerRedirectedMgram(IMgram mgram)
{
    return isPayloadType(mgram, typeRedirect);
}

/**
 * given a freshly received mgram from a client, returns true if it matches
 * the client hello pattern.  if the version doesn't match, a connection error is
 * generated.
 *@param mgram received mgram.
 *@return true if it matches the client hello pattern.
 */
public boolean isClientHello(IMgram mgram)
      throws EBrokerVersionMismatch, EMgramFormatError
{
    byte protocol = 0;
    boolean isClientHello = false;
    boolean supportedClient = false;
    if (isPayloadType(mgram,typeClientHello))
      {
	 // see if the version matches up
          try {
              protocol = mgram.getPayload()[1];
              // Any listed version is accepted, so the scan order does not matter.
              for (int i=(SessionConfig.SUPPORTED_CLIENT_SESSION_VERS.length - 1); i > -1; i--) {
                  if (protocol == SessionConfig.SUPPORTED_CLIENT_SESSION_VERS[i]) {
                      supportedClient = true;
                      break;
                  }
              }
              if (supportedClient == false) {
                 throw new EBrokerVersionMismatch(23, mgram.getPayload()[1]);
              }
          } catch (ArrayIndexOutOfBoundsException e) {
               throw new EBrokerVersionMismatch(23, 23);
          }

	 // check client data
         if (mgram.getPayload().length > 2)
         {
             // capability flags: 1 = load balancing
             loadBalancing = (ArrayUtil.readShort(mgram.getPayload(), 2) & 1) > 0;
             // The client ID starts at offset 4, right after the 2-byte capability short written
             // by buildClientHello.
             if (mgram.getPayload().length > 4)
             {
                 try { 
                     clientData = StringUtil.UTFToString(mgram.getPayload(), 4); 
                 }
                 catch(java.io.UTFDataFormatException ufde)
                 {
                     throw new EMgramFormatError(
                                      prMessageFormat.format(
                                      prAccessor.getString("STR184"),
                                      new Object[]{ufde.toString()}));
                 }
             }
         }
         isClientHello = true;
      }
      return isClientHello;
}    

/**
 * given a freshly received mgram from the broker, returns true if it matches
 * the connect success pattern.
 *@param mgram received mgram.
 *@return true if it matches the connect success pattern.
 */
public static boolean isConnectSuccessMgram(IMgram mgram)
{
    return isPayloadType(mgram, typeConnectSuccess);
}


/**
 * returns true if we are finished with the handshake.
 *@return true if we are finished with the handshake
 */
public boolean isDone()
{
    return state == stateDone;
}


public boolean isLoadBalancingRequested()
{
    return loadBalancing;
}


/**
 * reads the uid and appid sent by the client.
 *@param mgram the mgram being read.
 */
private void readClientHello(IMgram mgram)
    throws EInauthenticClient, EMgramFormatError
{
    try
    {
        int offset = 1;
        // lengthUTF must count the same bytes writeUTF emitted for uid, length prefix included, or
        // the appId read lands at the wrong offset.
        uid = StringUtil.UTFToString(mgram.getPayload(), offset);
        offset += StringUtil.lengthUTF(uid);

        appId = StringUtil.UTFToString(mgram.getPayload(), offset);
        if(appId.equals(SessionConfig.REQUEST_TMP_APPID))
        {
            // a temporary appid was requested - generate unique one
            synchronized(classRef != null ? classRef : (classRef = loadClassByName("progress.message.zclient.ClientConnectHandshaker"))) 
            {
                // The static counter is incremented under a class-wide lock, so concurrent
                // handshakes get distinct ids. With the counter at 7 the id becomes prefix + "7$".
                appId = SessionConfig.TMP_APPID_PREFIX + tmpAppIdCounter++ + "$";
            }
        } 
        else if(appId.equals("$CONNECTION$"))
        {
            // appid is "$CONNECTION$" - change it fully qualified one
            synchronized(classRef != null ? classRef : (classRef = loadClassByName("progress.message.zclient.ClientConnectHandshaker"))) 
            {
                // With the counter at 7, "$CONNECTION$" becomes prefix + "7$$CONNECTION$".
                appId = SessionConfig.TMP_APPID_PREFIX + tmpAppIdCounter++ + "$" + appId;
            }
        }

    } catch (Exception e)
    {
        throw new EMgramFormatError(
                prMessageFormat.format(
                        prAccessor.getString("STR010"),
                        new Object[]{e.toString()}));
    }

    if (userLookup)
    {
        // An unknown uid leaves passwordUser null, which is rejected below.
        if (!uid.equals("AUTHENTICATED"))
        {
            passwordUser = userDirectory.getUser(uid);
        }else if(peerCertificate != null){
            // The uid is replaced by the certificate's common name, so getUid returns that name. A
            // name missing from the directory is rejected.
            uid = peerCertificate.getSubjectCommonName();
            if(userDirectory.getUser(uid) == null){
                throw new EInauthenticClient();
            }
            passwordUser = new ProgressPasswordUser(uid,"");
            authenticated = true;
        }
    }
    else
    {
        // Without lookup, any uid is accepted with an empty password. The client must also key
        // with its password's test pattern, so the keys match only if its password yields the same
        // pattern.
        passwordUser = new ProgressPasswordUser(uid, "");
    }

    desKey = new byte[8];

    // Also covers "AUTHENTICATED" without a peer certificate, where no user was set. This is
    // thrown outside the parse try, so it is not wrapped as a format error.
    if (passwordUser == null)
    {
        throw new EInauthenticClient();
    }
    System.arraycopy(passwordUser.getTestPattern(), 6, desKey, 0, 8);
}

    /**
     * serializes the socket certificate into certificateBytes.
     */
    private void serializeCertificate() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null socketCertificate still serializes. Both sides then hash the same null
        // serialization.
        ObjectOutputStream os = new ObjectOutputStream(bos);
        os.writeObject(socketCertificate);
        certificateBytes = bos.toByteArray();
    }

    /**
     * verifies the broker security data.  generates an inauthentic broker
     * exception if the broker security data doesn't match the same data
     * on the end of the broker.
     *@param mgram secret mgram.
     */
    private void verifyBrokerSecret(IMgram mgram)
       throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
    {
        if (passwordUser == null)
        {
            throw new EInauthenticClient();
        }
        try
        {
            // decrypt the encrypted response block
            secretData = new byte[mgram.getPayload().length - 1];

            // Whole 8-byte DES blocks are required. A block shorter than 48 bytes fails the copy
            // below as a format error.
            if (secretData.length % 8 != 0)
            {
                throw new EMgramFormatError(
                    prAccessor.getString("STR016"));
            }
            decryptInto(mgram.getPayload(), 1, secretData, 0, secretData.length);
            masterSecret = new byte[48];
            System.arraycopy(secretData, 0, masterSecret, 0, 48);

            // compare the received hash bytes with the calculated bytes
            byte hash[] = null;
            SHA sha = null;
            // The "AUTHENTICATED" path had no nonce exchange, so the broker's fixed sequence from
            // buildRandomSecretMgram is expected in place of a digest.
            if(uid.equals("AUTHENTICATED")){
                sha = new SHA();
                hash = buildSequenceBytes(sha.hash_length());
            }else{
                sha = new SHA();
                sha.add(clientNonce);
                sha.add(masterSecret);
                hash = sha.digest();
            }
            // Only the 20 hash bytes after the secret are compared. Pad bytes are ignored.
            if (!matchBytes(hash, 0, secretData, 48, hash.length))
            {
                throw new EInauthenticBroker();
            }
        } catch (IndexOutOfBoundsException e)
        {
            throw new EMgramFormatError(
                prAccessor.getString("STR016"));
        }
    }

    /**
     * check if the mgram type is accurate.
     *@param mgram mgram to check
     *@param expectedType type to check if matches the mgram type.
     */
    private static void checkMgramType(IMgram mgram, int expectedType)
       throws EClientUnexpectedMgram, EMgramFormatError
    {
        try {
            // An empty payload is a format error, and a wrong type is an unexpected mgram. Callers
            // can tell malformed traffic from out-of-order traffic.
            if (mgram.getPayload()[0] != expectedType)
            {
                throw new EClientUnexpectedMgram(mgram);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
              throw new EMgramFormatError(
                prAccessor.getString("STR009"));
        }
    }
}
