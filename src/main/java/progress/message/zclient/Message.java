/*
 * Keeps a growable big-endian byte buffer together with a subject string, and lets callers use it
 * as both an ObjectInput and an ObjectOutput. Every write appends at bodyLength through
 * ensureCapacity, which first calls unshare so that an array marked shared is copied before it is
 * changed. Sequential reads use and advance readPosition, and mostly delegate to the matching
 * ...At method, which takes an explicit position and leaves the cursor alone; bounds are measured
 * against bodyLength, not the array size. Objects pass through lazily created Java serialization
 * streams, and strings use modified UTF-8 behind a 4-byte length prefix.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.ENotImplemented;
import progress.message.client.EPrivacyCompromised;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;

/**
 * Between operations the content is body[0, bodyLength) and the sequential cursor readPosition
 * lies within it; body may stay null until the first write allocates it.
 */
public class Message implements ObjectInput, ObjectOutput, Cloneable, IMessage {
    private String subject;

    /**
     * Backing array; only the first bodyLength bytes are content, and anything past them is spare
     * capacity for later writes.
     */
    protected byte[] body;

    /**
     * Growth step for ensureCapacity; zero, which every constructor and setBody set, means the
     * array doubles instead.
     */
    protected int capIncrement;

    /**
     * Count of valid bytes, which is also the index where the next write lands.
     */
    protected int bodyLength;

    /**
     * Cursor for sequential reads; the ...At methods neither read nor move it.
     */
    protected int readPosition;

    /**
     * Size of the array created when a write finds body null, and the minimum size of bodies
     * copied from a range.
     */
    private static int DEFAULT_CAPACITY = 256;

    /**
     * Collects everything written through the single objectOutput over the message's life;
     * writeObject copies only the bytes added by each call.
     */
    private transient ByteArrayOutputStream writeBuffer;

    /**
     * Stream over body created by the first readObject call; reset followed by skip puts it at
     * readPosition on each call.
     */
    private transient ByteArrayInputStream byteInput;

    private transient ObjectOutputStream objectOutput;

    private transient ObjectInputStream objectInput;

    // set when the body array may be shared with a clone; writes copy it first
    private boolean shared = false;

    public Message() {
        this.capIncrement = 0;
        this.bodyLength = 0;
        this.readPosition = 0;
    }

    public Message(String subject) {
        this.capIncrement = 0;
        this.bodyLength = 0;
        this.readPosition = 0;
        this.subject = subject;
    }

    public Message(String subject, byte[] body) {
        this(body);
        this.subject = subject;
    }

    /**
     * Adopts the caller's array without copying, and all of it counts as content, so it can be
     * read at once; a write grows the array and appends after the old bytes.
     */
    public Message(byte[] body) {
        this.body = body;
        this.capIncrement = 0;
        this.bodyLength = (body == null) ? 0 : body.length;
        this.readPosition = 0;
    }

    /**
     * A null array leaves body null through setBody; an empty or out-of-range slice gives an empty
     * 256-byte body; otherwise the slice is copied, e.g. length 10 gives a 256-byte array with
     * bodyLength 10.
     */
    public Message(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            setBody(null);
        } else if (bytes == null || length == 0 || offset + length > bytes.length) {
            this.body = new byte[DEFAULT_CAPACITY];
            this.capIncrement = 0;
            this.bodyLength = 0;
            this.readPosition = 0;
        } else {
            this.body = new byte[Math.max(DEFAULT_CAPACITY, length)];
            System.arraycopy(bytes, offset, this.body, 0, length);
            this.capIncrement = 0;
            this.bodyLength = length;
            this.readPosition = 0;
        }
    }

    public int available() {
        return countUnread();
    }

    public int cap() {
        return (this.body == null) ? 0 : this.body.length;
    }

    public int capInc() {
        return this.capIncrement;
    }

    /**
     * The copy gets its own array, so writes on either message never reach the other.
     */
    public Object clone() {
        Message message;
        try {
            message = (Message)super.clone();
            if (this.body != null) {
                message.body = (byte[])this.body.clone();
            }
            // The original is flagged too, so its next write also copies its array before changing
            // it.
            this.shared = true;
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new EAssertFailure(cloneNotSupportedException.toString(), cloneNotSupportedException);
        }
        return message;
    }

    public void close() {}

    public int count() {
        return this.bodyLength;
    }

    public int countUnread() {
        return this.bodyLength - this.readPosition;
    }

    /**
     * Checks against the cursor, while checkBounds checks an explicit position; both throw
     * EOFException when fewer than count bytes of content remain.
     */
    protected void ensureReadable(int count) throws EOFException {
        if (countUnread() < count)
            throw new EOFException();
    }

    protected void checkBounds(int position, int count) throws EOFException {
        if (position + count > this.bodyLength)
            throw new EOFException();
    }

    /**
     * Example: capacity 256, bodyLength 250, extra 8 needs 258 bytes; with capIncrement 0 the
     * array grows to 512, with capIncrement 100 to 356, and if extra were 1000 the size would be
     * raised to exactly 1250.
     */
    protected void ensureCapacity(int extra) {
        unshare();
        if (this.body == null)
            this.body = new byte[DEFAULT_CAPACITY];
        int i = this.body.length;
        int j = this.bodyLength + extra;
        if (i < j) {
            byte[] oldBody = this.body;
            int k = (this.capIncrement > 0) ? (i + this.capIncrement) : (i * 2);
            if (k < j)
                k = j;
            this.body = new byte[k];
            // Only the content is carried over, because bytes past bodyLength are spare capacity.
            System.arraycopy(oldBody, 0, this.body, 0, this.bodyLength);
        }
    }

    public void flush() throws IOException {}

    /**
     * Returns a new array trimmed to bodyLength, so the caller's changes never reach the message;
     * null only when no body exists.
     */
    public byte[] getBody() throws EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        if (this.body == null)
            return null;
        byte[] copy = new byte[this.bodyLength];
        System.arraycopy(this.body, 0, copy, 0, this.bodyLength);
        return copy;
    }

    public String[] getPublishers() {
        throw new ENotImplemented(prAccessor.getString("STR061"));
    }

    /**
     * Returns the backing array itself, which may be longer than the content; use getRawBodyLength
     * to know how many bytes are valid.
     */
    public byte[] getRawBody() {
        return this.body;
    }

    public int getRawBodyLength() {
        return this.bodyLength;
    }

    public String getSubject() {
        return this.subject;
    }

    /**
     * Accepts any index below the array capacity, not just below bodyLength; a rejected index
     * throws EOFException whose message is the capacity.
     */
    public void gotoByte(int position) throws IOException, EGeneralException {
        if (position >= 0 && position < cap()) {
            this.readPosition = position;
        } else {
            throw new EOFException(String.valueOf(cap()));
        }
    }

    /**
     * False for both a null and an empty subject.
     */
    public boolean isSubjectSet() {
        return (this.subject != null && this.subject.compareTo("") != 0);
    }

    /**
     * Adds the array capacity, not bodyLength, to the subject's character count.
     */
    public int length() {
        return ((this.body != null) ? this.body.length : 0) + ((this.subject != null) ? this.subject.length() : 0);
    }

    public int lengthUTF() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return lengthUTFAt(this.readPosition);
    }

    /**
     * Returns the 4-byte prefix written by writeUTF, which counts encoded bytes, not characters.
     */
    public int lengthUTFAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return readIntAt(position);
    }

    /**
     * After this call the next write copies the array first, so holders of the current array keep
     * their bytes unchanged.
     */
    public void protect() {
        this.shared = true;
    }

    /**
     * The copy refers to the same array as this message and is flagged shared, so the copy's first
     * write takes its own array before changing anything.
     */
    public Object protectedClone() {
        Object object = null;
        try {
            Message message = (Message)super.clone();
            message.shared = true;
            object = message;
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new EAssertFailure(cloneNotSupportedException.toString(), cloneNotSupportedException);
        }
        return object;
    }

    /**
     * Signals the end with -1 instead of throwing, and otherwise returns the byte as 0 to 255.
     */
    public int read() throws IOException {
        if (countUnread() < 1)
            return -1;
        return readByte() & 0xFF;
    }

    /**
     * Either fills the whole array and returns its length, or throws EOFException without moving
     * the cursor.
     */
    public final int read(byte[] bytes) throws EOFException {
        ensureReadable(bytes.length);
        int i;
        for (i = 0; i < bytes.length; i++)
            bytes[i] = this.body[this.readPosition++];
        return i;
    }

    /**
     * Returns -1 only when no content is left and bytes were asked for; otherwise copies the
     * smallest of unread count, array length and length, e.g. 5 unread with length 8 returns 5.
     */
    public int read(byte[] bytes, int offset, int length) {
        if (length > 0 && countUnread() < 1)
            return -1;
        int i = readAt(this.readPosition, bytes, offset, length);
        this.readPosition += i;
        return i;
    }

    /**
     * Each char takes two big-endian bytes, the order write(char[]) produces.
     */
    public final void read(char[] chars) throws EOFException {
        ensureReadable(chars.length * 2);
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char)(this.body[this.readPosition++] << 8 | this.body[this.readPosition++] & 0xFF);
    }

    public final void read(int[] ints) throws EOFException {
        ensureReadable(ints.length * 4);
        for (int i = 0; i < ints.length; i++)
            ints[i] = this.body[this.readPosition++] << 24 | (this.body[this.readPosition++] & 0xFF) << 16 | (this.body[this.readPosition++] & 0xFF) << 8 | this.body[this.readPosition++] & 0xFF;
    }

    public final void read(long[] longs) throws EOFException {
        ensureReadable(longs.length * 8);
        for (int i = 0; i < longs.length; i++)
            longs[i] = (long)this.body[this.readPosition++] << 56L | (this.body[this.readPosition++] & 0xFFL) << 48L | (this.body[this.readPosition++] & 0xFFL) << 40L | (this.body[this.readPosition++] & 0xFFL) << 32L | (this.body[this.readPosition++] & 0xFFL) << 24L | (this.body[this.readPosition++] & 0xFFL) << 16L | (this.body[this.readPosition++] & 0xFFL) << 8L | this.body[this.readPosition++] & 0xFFL;
    }

    public final void read(short[] shorts) throws EOFException {
        ensureReadable(shorts.length * 2);
        for (int i = 0; i < shorts.length; i++)
            shorts[i] = (short)(this.body[this.readPosition++] << 8 | this.body[this.readPosition++] & 0xFF);
    }

    /**
     * Returns -1 past the content or when no body exists, so readLineAt can treat that as the end.
     */
    private int peekByte(int position) {
        if (this.body == null || position >= this.bodyLength)
            return -1;
        return this.body[position];
    }

    /**
     * Clamps the copy to the content left after position and to both the array length and length;
     * the count copied is returned and no cursor moves.
     */
    public int readAt(int position, byte[] bytes, int offset, int length) {
        int i = this.bodyLength - position;
        if (i > bytes.length)
            i = bytes.length;
        if (i > length)
            i = length;
        System.arraycopy(this.body, position, bytes, offset, i);
        return i;
    }

    public boolean readBoolean() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        boolean bool = readBooleanAt(this.readPosition);
        this.readPosition++;
        return bool;
    }

    /**
     * True only when the byte is exactly 1; writeBoolean stores 1 or 0.
     */
    public boolean readBooleanAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, 1);
        return (this.body[position] == 1);
    }

    public byte readByte() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        ensureReadable(1);
        return this.body[this.readPosition++];
    }

    public byte readByteAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, 1);
        return this.body[position];
    }

    public char readChar() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        char c = readCharAt(this.readPosition);
        this.readPosition += 2;
        return c;
    }

    public char readCharAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, 2);
        return (char)(this.body[position++] << 8 | this.body[position++] & 0xFF);
    }

    public double readDouble() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return Double.longBitsToDouble(readLong());
    }

    public double readDoubleAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return Double.longBitsToDouble(readLongAt(position));
    }

    public float readFloat() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return Float.intBitsToFloat(readInt());
    }

    public float readFloatAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return Float.intBitsToFloat(readIntAt(position));
    }

    /**
     * The cursor moves only after readFullyAt succeeds, so an EOFException leaves it where it was.
     */
    public void readFully(byte[] bytes) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        readFullyAt(this.readPosition, bytes);
        this.readPosition += bytes.length;
    }

    public void readFully(byte[] bytes, int offset, int length) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        readFullyAt(this.readPosition, bytes, offset, length);
        this.readPosition += length;
    }

    public void readFullyAt(int position, byte[] bytes) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, bytes.length);
        System.arraycopy(this.body, position, bytes, 0, bytes.length);
    }

    /**
     * Argument checks run before the bounds check, so a bad offset or length throws
     * IndexOutOfBoundsException even when content is short.
     */
    public void readFullyAt(int position, byte[] bytes, int offset, int length) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        if (bytes == null)
            throw new NullPointerException();
        if (offset < 0 || length < 0 || offset + length > bytes.length)
            throw new IndexOutOfBoundsException();
        checkBounds(position, length);
        System.arraycopy(this.body, position, bytes, offset, length);
    }

    public int readInt() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        int i = readIntAt(this.readPosition);
        this.readPosition += 4;
        return i;
    }

    public int readIntAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, 4);
        // The first byte needs no mask because shifting left by 24 drops its sign-extension bits;
        // the other three are masked to 0 to 255 before being combined.
        return this.body[position++] << 24 | (this.body[position++] & 0xFF) << 16 | (this.body[position++] & 0xFF) << 8 | this.body[position++] & 0xFF;
    }

    /**
     * The cursor moves by the line length plus one for the newline, e.g. a final line "ab" with no
     * newline at 0 gives 3, which is clamped to bodyLength 2.
     */
    public String readLine() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        String str = readLineAt(this.readPosition);
        if (str == null)
            return null;
        this.readPosition += str.length() + 1;
        if (this.readPosition > this.bodyLength)
            this.readPosition = this.bodyLength;
        return str;
    }

    /**
     * Turns each byte into one char and stops at byte 10 or at the end; an empty line returns "",
     * and null comes only when the end is reached before any byte is read.
     */
    public String readLineAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        StringBuffer stringBuffer = new StringBuffer();
        int i;
        while (true) {
            i = peekByte(position++);
            if (i != -1 && i != 10) {
                stringBuffer.append((char)i);
                continue;
            }
            break;
        }
        return (i != -1 || stringBuffer.length() != 0) ? stringBuffer.toString() : null;
    }

    public long readLong() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        long l = readLongAt(this.readPosition);
        this.readPosition += 8;
        return l;
    }

    public long readLongAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, 8);
        // Each byte is widened to long and masked, so no sign bit leaks into the higher bytes.
        return (this.body[position++] & 0xFFL) << 56L | (this.body[position++] & 0xFFL) << 48L | (this.body[position++] & 0xFFL) << 40L | (this.body[position++] & 0xFFL) << 32L | (this.body[position++] & 0xFFL) << 24L | (this.body[position++] & 0xFFL) << 16L | (this.body[position++] & 0xFFL) << 8L | this.body[position++] & 0xFFL;
    }

    /**
     * The first call builds an ObjectInputStream at readPosition, which reads a stream header
     * there; later calls reuse it, so later objects must belong to the same serialization stream,
     * as writeObject produces. The cursor moves by the drop in available(), e.g. 100 before and 60
     * after moves it 40.
     */
    public Object readObject() throws ClassNotFoundException, IOException {
        Object object;
        int i;
        if (this.byteInput == null) {
            this.byteInput = new ByteArrayInputStream(this.body);
            this.byteInput.reset();
            this.byteInput.skip(this.readPosition);
            i = this.byteInput.available();
            this.objectInput = new ObjectInputStream(this.byteInput);
        } else {
            this.byteInput.reset();
            this.byteInput.skip(this.readPosition);
            i = this.byteInput.available();
        }
        object = this.objectInput.readObject();
        this.readPosition += i - this.byteInput.available();
        return object;
    }

    /**
     * Builds a fresh ObjectInputStream on every call, so each object read must start with its own
     * stream header.
     */
    public Object readObjectRepeatedly() throws ClassNotFoundException, IOException {
        Object object;
        if (this.byteInput == null)
            this.byteInput = new ByteArrayInputStream(this.body);
        this.byteInput.reset();
        this.byteInput.skip(this.readPosition);
        int i = this.byteInput.available();
        this.objectInput = new ObjectInputStream(this.byteInput);
        object = this.objectInput.readObject();
        this.readPosition += i - this.byteInput.available();
        return object;
    }

    public short readShort() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        short s = readShortAt(this.readPosition);
        this.readPosition += 2;
        return s;
    }

    public short readShortAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        checkBounds(position, 2);
        return (short)(this.body[position++] << 8 | this.body[position++] & 0xFF);
    }

    /**
     * The move is computed after decoding, so a format error or EOFException leaves the cursor
     * unchanged; the prefix value plus its own 4 bytes is the distance.
     */
    public String readUTF() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        String str = readUTFAt(this.readPosition);
        this.readPosition += lengthUTFAt(this.readPosition) + 4;
        return str;
    }

    // reads a 4-byte length followed by modified UTF-8 data
    public String readUTFAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        int i = readIntAt(position);
        position += 4;
        char[] chars = new char[i];
        int charCount = 0;
        int consumed = 0;
        while (consumed < i) {
            int j = readByteAt(position++) & 0xFF;
            switch (j >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    consumed++;
                    chars[charCount++] = (char)j;
                    break;
                case 12:
                case 13: {
                    consumed += 2;
                    // Keeps a multi-byte sequence from running past the byte count given in the
                    // prefix.
                    if (consumed > i)
                        throw new UTFDataFormatException();
                    int k = readByteAt(position++) & 0xFF;
                    // Each trailing byte must have the form 10xxxxxx.
                    if ((k & 0xC0) != 128)
                        throw new UTFDataFormatException();
                    chars[charCount++] = (char)((j & 0x1F) << 6 | k & 0x3F);
                    break;
                }
                case 14: {
                    consumed += 3;
                    if (consumed > i)
                        throw new UTFDataFormatException();
                    int k = readByteAt(position++) & 0xFF;
                    int m = readByteAt(position++) & 0xFF;
                    if ((k & 0xC0) != 128 || (m & 0xC0) != 128)
                        throw new UTFDataFormatException();
                    chars[charCount++] = (char)((j & 0xF) << 12 | (k & 0x3F) << 6 | (m & 0x3F) << 0);
                    break;
                }
                default:
                    throw new UTFDataFormatException();
            }
        }
        return new String(chars, 0, charCount);
    }

    public int readUnsignedByte() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return readByte() & 0xFF;
    }

    public int readUnsignedByteAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return readByteAt(position) & 0xFF;
    }

    public int readUnsignedShort() throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return readShort() & 0xFFFF;
    }

    public int readUnsignedShortAt(int position) throws IOException, EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
        return readShortAt(position) & 0xFFFF;
    }

    /**
     * Adopts the array without copying and resets the cursor, the growth step and the shared flag,
     * so a new array is never copied on its first write.
     */
    public Message setBody(byte[] body) {
        this.body = body;
        this.shared = false;
        this.capIncrement = 0;
        this.bodyLength = (body == null) ? 0 : body.length;
        this.readPosition = 0;
        return this;
    }

    /**
     * Unlike setBody(byte[]), a null or empty source also gives an empty 256-byte array rather
     * than a null body; a valid slice is copied into an array of at least 256 bytes.
     */
    public Message setBody(byte[] bytes, int offset, int length) {
        this.shared = false;
        if (bytes == null || bytes.length == 0 || length == 0 || offset + length > bytes.length) {
            this.body = new byte[DEFAULT_CAPACITY];
            this.capIncrement = 0;
            this.bodyLength = 0;
            this.readPosition = 0;
        } else {
            this.body = new byte[Math.max(DEFAULT_CAPACITY, length)];
            System.arraycopy(bytes, offset, this.body, 0, length);
            this.capIncrement = 0;
            this.bodyLength = length;
            this.readPosition = 0;
        }
        return this;
    }

    public Message setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public void setTheSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The copy shares the array, the shared flag as it stands and the stream fields with this
     * message.
     */
    public Object shallowClone() {
        try {
            return (Message)super.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new EAssertFailure(cloneNotSupportedException.toString(), cloneNotSupportedException);
        }
    }

    /**
     * Moves within [0, bodyLength] when the target fits, so negative counts can move back, e.g.
     * skip(-3) at 10 gives 7; otherwise it stops at the end and returns the distance moved, e.g.
     * position 10, length 12, skip(5) returns 2.
     */
    public long skip(long count) {
        if (this.readPosition + count <= this.bodyLength && this.readPosition + count >= 0L) {
            this.readPosition = (int)(this.readPosition + count);
        } else if (count != 0L) {
            count = (this.bodyLength - this.readPosition);
            this.readPosition = this.bodyLength;
        }
        return count;
    }

    public int skipBytes(int count) throws IOException, EGeneralException {
        return (int)skip(count);
    }

    public String toString() {
        return super.toString() + " Subject: " + this.subject;
    }

    /**
     * Copies the array once and clears the flag, so later writes on this message work in place
     * again.
     */
    private void unshare() {
        if (this.shared) {
            if (this.body != null)
                this.body = (byte[])this.body.clone();
            this.shared = false;
        }
    }

    /**
     * Every write method calls ensureCapacity before storing, because storing at bodyLength would
     * otherwise run past the array.
     */
    public void write(byte value) {
        ensureCapacity(1);
        this.body[this.bodyLength++] = value;
    }

    public void write(char value) {
        ensureCapacity(2);
        this.body[this.bodyLength++] = (byte)(value >>> 8 & 0xFF);
        this.body[this.bodyLength++] = (byte)(value >>> 0 & 0xFF);
    }

    public void write(double value) {
        write(Double.doubleToLongBits(value));
    }

    public void write(float value) {
        write(Float.floatToIntBits(value));
    }

    /**
     * Big-endian: 0x01020304 is stored as 01 02 03 04, the order readIntAt decodes.
     */
    public void write(int value) {
        ensureCapacity(4);
        this.body[this.bodyLength++] = (byte)(value >>> 24 & 0xFF);
        this.body[this.bodyLength++] = (byte)(value >>> 16 & 0xFF);
        this.body[this.bodyLength++] = (byte)(value >>> 8 & 0xFF);
        this.body[this.bodyLength++] = (byte)(value >>> 0 & 0xFF);
    }

    public void write(long value) {
        ensureCapacity(8);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 56L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 48L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 40L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 32L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 24L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 16L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 8L & 0xFFL);
        this.body[this.bodyLength++] = (byte)(int)(value >>> 0L & 0xFFL);
    }

    /**
     * Stores two bytes per char with no length prefix, so a reader must know the char count in
     * advance.
     */
    public void write(String string) {
        int i = string.length();
        ensureCapacity(i * 2);
        for (int index = 0; index < i; index++) {
            char c = string.charAt(index);
            this.body[this.bodyLength++] = (byte)(c >>> 8 & 0xFF);
            this.body[this.bodyLength++] = (byte)(c >>> 0 & 0xFF);
        }
    }

    public void write(short value) {
        ensureCapacity(2);
        this.body[this.bodyLength++] = (byte)(value >>> 8 & 0xFF);
        this.body[this.bodyLength++] = (byte)(value >>> 0 & 0xFF);
    }

    public void write(byte[] bytes) {
        ensureCapacity(bytes.length);
        for (int i = 0; i < bytes.length; i++)
            this.body[this.bodyLength++] = bytes[i];
    }

    /**
     * Arguments are checked before ensureCapacity, so a rejected call neither grows nor unshares
     * the array.
     */
    public void write(byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException();
        if (offset < 0 || length < 0 || offset + length > bytes.length)
            throw new IndexOutOfBoundsException();
        ensureCapacity(length);
        for (int i = 0; i < length; i++)
            this.body[this.bodyLength++] = bytes[offset + i];
    }

    public void write(char[] chars) {
        ensureCapacity(chars.length * 2);
        for (int i = 0; i < chars.length; i++) {
            this.body[this.bodyLength++] = (byte)(chars[i] >>> 8 & 0xFF);
            this.body[this.bodyLength++] = (byte)(chars[i] >>> 0 & 0xFF);
        }
    }

    /**
     * Each element goes through write(double), which grows the array as needed one value at a
     * time.
     */
    public void write(double[] doubles) {
        for (int i = 0; i < doubles.length; i++)
            write(doubles[i]);
    }

    public void write(float[] floats) throws IOException {
        for (int i = 0; i < floats.length; i++)
            write(floats[i]);
    }

    public void write(int[] ints) {
        ensureCapacity(ints.length * 4);
        for (int i = 0; i < ints.length; i++) {
            this.body[this.bodyLength++] = (byte)(ints[i] >>> 24 & 0xFF);
            this.body[this.bodyLength++] = (byte)(ints[i] >>> 16 & 0xFF);
            this.body[this.bodyLength++] = (byte)(ints[i] >>> 8 & 0xFF);
            this.body[this.bodyLength++] = (byte)(ints[i] >>> 0 & 0xFF);
        }
    }

    public void write(long[] longs) {
        ensureCapacity(longs.length * 8);
        for (int i = 0; i < longs.length; i++) {
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 56L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 48L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 40L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 32L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 24L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 16L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 8L & 0xFFL);
            this.body[this.bodyLength++] = (byte)(int)(longs[i] >>> 0L & 0xFFL);
        }
    }

    public void write(short[] shorts) {
        ensureCapacity(shorts.length * 2);
        for (int i = 0; i < shorts.length; i++) {
            this.body[this.bodyLength++] = (byte)(shorts[i] >>> 8 & 0xFF);
            this.body[this.bodyLength++] = (byte)(shorts[i] >>> 0 & 0xFF);
        }
    }

    public void writeBoolean(boolean value) {
        if (value) {
            write((byte)1);
        } else {
            write((byte)0);
        }
    }

    public void writeByte(int value) {
        write((byte)value);
    }

    /**
     * Keeps only the low 8 bits of each char.
     */
    public void writeBytes(String string) {
        int i = string.length();
        for (int index = 0; index < i; index++)
            write((byte)string.charAt(index));
    }

    public void writeChar(int value) {
        write((char)value);
    }

    public void writeChars(String string) {
        write(string);
    }

    public void writeDouble(double value) {
        write(value);
    }

    public void writeFloat(float value) {
        write(value);
    }

    public void writeInt(int value) {
        write(value);
    }

    public void writeLong(long value) {
        write(value);
    }

    /**
     * One ObjectOutputStream serves the message's whole life, so the first call's bytes include
     * its stream header and later calls copy only bytes added since the previous size, matching
     * readObject's reuse of one input stream. The finally block appends whatever was buffered even
     * when serialization throws.
     */
    public void writeObject(Object object) throws IOException {
        int start = 0;
        if (this.writeBuffer == null) {
            this.writeBuffer = new ByteArrayOutputStream();
            this.objectOutput = new ObjectOutputStream(this.writeBuffer);
        } else {
            start = this.writeBuffer.size();
        }
        try {
            this.objectOutput.writeObject(object);
            this.objectOutput.flush();
        } finally {
            byte[] bytes = this.writeBuffer.toByteArray();
            write(bytes, start, bytes.length - start);
        }
    }

    public void writeShort(int value) {
        write((short)value);
    }

    // writes a 4-byte length followed by modified UTF-8 data
    public void writeUTF(String string) throws IOException {
        int i = string.length();
        int j = 0;
        for (int index = 0; index < i; index++) {
            int k = string.charAt(index);
            if (k >= 1 && k <= 127) {
                j++;
            } else if (k > 2047) {
                j += 3;
            } else {
                j += 2;
            }
        }
        if (j > Integer.MAX_VALUE)
            throw new UTFDataFormatException(prMessageFormat.format(prAccessor.getString("STR062"), new Object[] { string }));
        // One capacity check covers the prefix and all the data, so the encoding loop can store
        // without further checks.
        ensureCapacity(j + 4);
        this.body[this.bodyLength++] = (byte)(0xFF & j >> 24);
        this.body[this.bodyLength++] = (byte)(0xFF & j >> 16);
        this.body[this.bodyLength++] = (byte)(0xFF & j >> 8);
        this.body[this.bodyLength++] = (byte)(0xFF & j >> 0);
        for (int index = 0; index < i; index++) {
            int k = string.charAt(index);
            if (k >= 1 && k <= 127) {
                this.body[this.bodyLength++] = (byte)k;
            } else if (k > 2047) {
                // Three-byte form, e.g. U+20AC becomes E2 82 AC.
                this.body[this.bodyLength++] = (byte)(0xE0 | k >> 12 & 0xF);
                this.body[this.bodyLength++] = (byte)(0x80 | k >> 6 & 0x3F);
                this.body[this.bodyLength++] = (byte)(0x80 | k >> 0 & 0x3F);
            } else {
                // Two-byte form for chars up to 2047, including char 0 as C0 80, which readUTFAt
                // decodes back to 0.
                this.body[this.bodyLength++] = (byte)(0xC0 | k >> 6 & 0x1F);
                this.body[this.bodyLength++] = (byte)(0x80 | k >> 0 & 0x3F);
            }
        }
    }
}
