package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;

/**
 * Sideband data of a message, serialized into a length-prefixed buffer.
 */
public class SidebandData implements Cloneable {
    static final short TYPE_FLAG = 1;

    static final short BROKER_ID_FLAG = 2;

    static final short CORRELATION_ID_FLAG = 4;

    static final short APP_ID_FLAG = 8;

    static final short TIMESTAMP_FLAG = 16;

    static final short ROUTING_FLAG = 32;

    static final short PROPERTIES_FLAG = 64;

    private boolean dirty = true;

    private byte[] rawBuffer = null;

    // mandatory
    short opCode;

    // optional
    String type = "";

    // optional
    String correlationID = "";

    // always optional
    String appId = "";

    // always optional
    long timestamp;

    // always optional
    String routing;

    // mandatory if brokerInfoPresent set to true
    long brokerID;

    // mandatory if brokerInfoPresent set to true
    long connectionAndLocalID;

    // mandatory if brokerInfoPresent set to true
    String brokerName = "";

    boolean brokerInfoPresent = false;

    int serializedLength = 0;

    private Hashtable properties;

    public Object clone() {
        try {
            SidebandData sb = (SidebandData) super.clone();
            if (properties != null)
                sb.properties = (Hashtable) properties.clone();
            if (!dirty) {
                sb.rawBuffer = new byte[rawBuffer.length];
                System.arraycopy(rawBuffer, 0, sb.rawBuffer, 0, rawBuffer.length);
            }
            return sb;
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new EAssertFailure(e.toString(), e);
        }
    }

    /*****************************************************************************************
     * Read the sideband data from the buffer, copying the raw bytes.
     * 
     * @return the serialized length
     ****************************************************************************************/
    public int fromByteArray(byte[] sbRawBuffer, int offset) {
        return fromByteArray(sbRawBuffer, offset, true);
    }

    public int fromByteArray(byte[] sbRawBuffer, int offset, boolean deepCopy) {
        ByteArrayInputStream bais = new ByteArrayInputStream(sbRawBuffer,
                offset, sbRawBuffer.length - offset);

        DataInputStream dis = new DataInputStream(bais);
        TypedInputStream tis = new TypedInputStream(dis);
        int len = 0;

        try {
            len = dis.readInt();

            type = "";
            correlationID = "";
            appId = "";
            brokerInfoPresent = false;
            brokerName = "";
            brokerID = 0;
            connectionAndLocalID = 0;
            timestamp = 0;
            routing = null;
            properties = null;

            opCode = dis.readShort();

            short flags = dis.readShort();

            if ((flags & SidebandData.TYPE_FLAG) != 0) {
                type = dis.readUTF();
            }
            if ((flags & SidebandData.BROKER_ID_FLAG) != 0) {
                brokerInfoPresent = true;
                brokerName = dis.readUTF();
                brokerID = dis.readLong();
                connectionAndLocalID = dis.readLong();
            }
            if ((flags & SidebandData.CORRELATION_ID_FLAG) != 0) {
                correlationID = dis.readUTF();
            }
            if ((flags & SidebandData.APP_ID_FLAG) != 0) {
                appId = dis.readUTF();
            }
            if ((flags & SidebandData.TIMESTAMP_FLAG) != 0) {
                timestamp = dis.readLong();
            }
            if ((flags & SidebandData.ROUTING_FLAG) != 0) {
                routing = dis.readUTF();
            }
            if ((flags & SidebandData.PROPERTIES_FLAG) != 0) {
                int size = dis.readInt();
                // each entry takes at least two bytes, so the remaining input bounds the count
                properties = new Hashtable(Math.min(size, dis.available() / 2 + 1));
                synchronized (properties) {
                    for (int i = 0; i < size; i++) {
                        String key = dis.readUTF();
                        Object e = tis.readObject();
                        properties.put(key, e);
                    }
                }
            }

        } catch (Exception e) {
            throw new IllegalArgumentException("malformed sideband data: " + e, e);
        }

        this.serializedLength = len;
        // a buffer that holds more than the sideband is copied even without deepCopy
        if (deepCopy || offset != 0 || sbRawBuffer.length != len) {
            if (rawBuffer == null || rawBuffer.length != len) {
                rawBuffer = new byte[len];
            }
            // now duplicate the byte[] internal to avoid future changes to msg
            System.arraycopy(sbRawBuffer, offset, rawBuffer, 0, len);
        } else
            rawBuffer = sbRawBuffer;
        dirty = false;
        return len;
    }

    short getOpCode() {
        return opCode;
    }

    public long getBrokerID() {
        return brokerID;
    }

    public long getConnectionAndLocalID() {
        return connectionAndLocalID;
    }

    /**
     * Retrieve the correlation ID for the message.
     * 
     * @return The correlation ID for this message.
     * 
     */
    public String getCorrelationID() {
        return correlationID;
    }

    /**
     * Get the hashtable representing properties, creating it if needed.
     */
    public Hashtable getProperties() {
        if (properties == null)
            properties = new Hashtable();
        dirty = true;
        return properties;
    }

    public byte[] getRawSidebandBuffer() {
        sync();
        return rawBuffer;
    }

    /**
     * Retrieve the message's application-defined tag.
     * 
     * @return the application-defined message tag
     */
    String getAppId() {
        return this.appId;
    }

    /**
     * Retrieve the collective routing for the message.
     * 
     * @return The routing for this message, or null if none is set.
     * 
     */
    public String getRouting() {
        return routing;
    }

    public int getSerializedLength() {
        sync();
        return this.serializedLength;
    }

    /**
     * Retrieve the message's time stamp value.
     * 
     * @return The time stamp for this message.
     * 
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Retrieve the message's type.
     * 
     * @return The message's type.
     * 
     */
    public String getType() {
        return type;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * @return int the length read from the stream
     */
    public int readFromStream(InputStream in) throws IOException {
        int len = StreamUtil.readInt(in);
        rawBuffer = new byte[len];
        ArrayUtil.writeInt(rawBuffer, 0, len);
        StreamUtil.readBytes(in, rawBuffer, 4, len - 4);
        this.fromByteArray(rawBuffer, 0, false);
        return len;
    }

    void setOpCode(short o) {
        opCode = o;
        dirty = true;
    }

    void setCorrelationID(String s) {
        correlationID = s;
        dirty = true;
    }

    void setBrokerInfo(long bid, long conn, String brokerName) {
        this.brokerID = bid;
        this.connectionAndLocalID = conn;
        this.brokerName = brokerName;
        brokerInfoPresent = true;
        dirty = true;
    }

    /**
     * Associate a copy of the specified hashtable containing properties with
     * this message.
     * 
     * @param p
     *            the hashtable of name/value pairs
     */
    public void setProperties(Hashtable p) {
        properties = (Hashtable) p.clone();
        dirty = true;
    }

    /**
     * Associate an application-defined message tag with the message.
     * 
     * @param tag
     *            an application-defined message tag
     */
    void setAppId(String tag) {
        appId = tag;
        dirty = true;
    }

    /**
     * Set routing for the message.
     * 
     * @param s
     *            the routing string
     */
    void setRouting(String s) {
        routing = s;
        dirty = true;
    }

    /**
     * Set the time stamp for the message.
     * 
     * @param t
     *            an application-defined time stamp
     */
    void setTimestamp(long t) {
        timestamp = t;
        dirty = true;
    }

    /**
     * Set the message's type.
     * 
     * @param s
     *            the message type
     */
    void setType(String s) {
        type = s;
        dirty = true;
    }

    public Object shallowClone() {
        try {
            SidebandData sb = (SidebandData) super.clone();
            if (properties != null) {
                sb.properties = (Hashtable) properties.clone();
            }
            return sb;
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new EAssertFailure(e.toString(), e);
        }
    }

    public void sync() {
        if (isDirty()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            TypedOutputStream tos = new TypedOutputStream(dos);

            try {
                dos.writeInt(0); // placeholder for the length
                dos.writeShort(opCode);
                short flags = 0;

                if ((type != null) && (!type.equals(""))) {
                    flags |= SidebandData.TYPE_FLAG;
                }
                if (brokerInfoPresent) {
                    flags |= SidebandData.BROKER_ID_FLAG;
                }
                if ((correlationID != null) && (!correlationID.equals(""))) {
                    flags |= SidebandData.CORRELATION_ID_FLAG;
                }
                if ((appId != null) && (!appId.equals(""))) {
                    flags |= SidebandData.APP_ID_FLAG;
                }
                if (timestamp != 0) {
                    flags |= SidebandData.TIMESTAMP_FLAG;
                }
                if (routing != null) {
                    flags |= SidebandData.ROUTING_FLAG;
                }
                if ((properties != null) && (properties.size() > 0)) {
                    flags |= SidebandData.PROPERTIES_FLAG;
                }
                dos.writeShort(flags);

                if ((flags & SidebandData.TYPE_FLAG) != 0) {
                    dos.writeUTF(type);
                }
                if ((flags & SidebandData.BROKER_ID_FLAG) != 0) {
                    dos.writeUTF(brokerName);
                    dos.writeLong(brokerID);
                    dos.writeLong(connectionAndLocalID);
                }
                if ((flags & SidebandData.CORRELATION_ID_FLAG) != 0) {
                    dos.writeUTF(correlationID);
                }
                if ((flags & SidebandData.APP_ID_FLAG) != 0) {
                    dos.writeUTF(appId);
                }
                if ((flags & SidebandData.TIMESTAMP_FLAG) != 0) {
                    dos.writeLong(timestamp);
                }
                if ((flags & SidebandData.ROUTING_FLAG) != 0) {
                    dos.writeUTF(routing);
                }
                if ((flags & SidebandData.PROPERTIES_FLAG) != 0) {
                    synchronized (properties) {
                        dos.writeInt(properties.size());

                        Enumeration keys = properties.keys();
                        Enumeration elements = properties.elements();

                        while (keys.hasMoreElements()) {
                            dos.writeUTF((String) keys.nextElement());
                            tos.writeObject(elements.nextElement());
                        }
                    }
                }
                baos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] bytes = baos.toByteArray();
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream(4);
            DataOutputStream dos1 = new DataOutputStream(baos1);

            try {
                dos1.writeInt(bytes.length);
                dos1.flush();
            } catch (Exception e) {
            }

            // overwrite the placeholder with the actual length
            System.arraycopy(baos1.toByteArray(), 0, bytes, 0, 4);

            rawBuffer = bytes;
            serializedLength = rawBuffer.length;
            dirty = false;
        }
    }

    /**
     * Return a copy of the serialized sideband data.
     */
    public byte[] toByteArray() {
        sync();
        byte[] newBuf = new byte[rawBuffer.length];
        System.arraycopy(rawBuffer, 0, newBuf, 0, rawBuffer.length);
        return newBuf;
    }

    public void writeToStream(OutputStream out) throws IOException {
        sync();
        out.write(rawBuffer);
    }

} /* end class SidebandData */
