/*
 * Holds the body of a message gram: the header fields after the gram's fixed part, an optional
 * sideband and an optional payload. readFrom parses the header in a fixed field order, using a
 * byte-counting reader so the payload size can be derived from the gram's total message length.
 * Setters mark the cached header bytes dirty, and buildPacket re-serializes them lazily with
 * writeHeader in the same field order. protectedClone lets copies share arrays with their source,
 * and unshareBuffers and unshareSideband copy those arrays before this body changes them. writeTo
 * and toByteArray emit the header, then the sideband, then the payload, plus zero padding when the
 * gram is secure.
 */
package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.MacInfo;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.SidebandData;
import progress.message.zclient.prAccessor;

final class DefaultBody extends MgramBody
{
	/**
	 * Serialized header cache, meaningful only while packetDirty is false.
	 */
	private byte[] packetBytes = null;
	/**
	 * Starts dirty so the first buildPacket serializes the fields instead of using an empty cache.
	 */
	private boolean packetDirty = true;
	private byte[] payload = null;
	/**
	 * May be smaller than payload.length when setBody gets a larger buffer, so every copy and
	 * write uses this count rather than the array length.
	 */
	private int payloadLength = 0;
	private boolean hasPayload = false;
	private boolean hasID = false;
	/**
	 * The 16-byte ID is kept as two longs: getID writes idHigh at offset 0 and idLow at offset 8,
	 * and setID reads them back from the same offsets.
	 */
	private long idHigh = 0L;
	private long idLow = 0L;
	private boolean hasSideband = false;
	/**
	 * Address arrays hold the bytes exactly as read; variable-format addresses keep their two
	 * count bytes at the front, so writeAddress can emit them unchanged.
	 */
	private byte[] destinationAddress = null;
	private byte[] sourceAddress = null;
	private byte[] replyToAddress = null;
	/**
	 * Low nibble of the reply info byte; replyToAddressFormat is its high nibble.
	 */
	private int replyPriority;
	private int replyToAddressFormat;
	private byte security;
	private String replyToString;
	private String subject;
	/**
	 * UTF-encoded form of subject, written verbatim after the flags byte.
	 */
	private byte[] subjectBytes;
	private boolean hasSubject = false;
	/**
	 * Recomputed from hasSubject, hasSideband and hasPayload on every header write.
	 */
	private byte flags;
	private int txnId;
	private long guaranteedTrackingNum;
	private CountingStreamReader reader = null;
	private SidebandData sideband;
	/**
	 * Header size known without building the packet; -1 means unknown, and then length() must
	 * build the packet to learn it.
	 */
	private int cachedLength = -1;
	/**
	 * True when arrays may be shared with another body through protectedClone; unshareBuffers must
	 * copy them before any change.
	 */
	private boolean sharedBuffers = false;
	private boolean sidebandProtected = false;
	private boolean payloadProtected = false;
	
	/**
	 * Address format codes come from the gram or from the reply info nibble; code 1, a UTF string,
	 * is handled as a literal case.
	 */
	private static final int FORMAT_NONE = 0;
	private static final int FORMAT_FIXED4 = 2;
	private static final int FORMAT_VARIABLE = 3;
	/**
	 * Bits of the body flags byte that types 2, 11, 12 and 13 carry after the header.
	 */
	private static final byte SUBJECT_FLAG = 1;
	private static final byte PAYLOAD_FLAG = 2;
	private static final byte SIDEBAND_FLAG = 4;

	public DefaultBody(Mgram mgram)
	{
		super(mgram);
	}

	/**
	 * True only for a destination of at least 4 bytes, such as the fixed 4-byte format.
	 */
	boolean hasDestinationTracking()
	{
		return !( this.destinationAddress == null || this.destinationAddress.length < 4);
	}
	
	private static int CHUNK_SIZE = 65536;
	/**
	 * Writes in slices of chunkSize: with length 150000 and chunk 65536, it writes two full
	 * chunks, then 18928 bytes starting at offset + 131072.
	 */
	private void writeChunked(OutputStream os, byte[] buffer, int offset, int length, int chunkSize) throws IOException {
		int remainder = length % chunkSize;
		int chunks = length / chunkSize;
		if (chunks == 0) {
			os.write(buffer, offset, length);
		} else {
			int pos = offset;
			for (int i = 0; i < chunks; i++) {
				os.write(buffer, pos, chunkSize);
				pos += chunkSize;
			}
			if (remainder != 0) {
				// length - remainder + offset equals pos after the loop, where the last partial
				// chunk begins.
				os.write(buffer, length - remainder + offset, remainder);
			}
		}
	}

	/**
	 * Invalidates and unshares only when something is set, so clearing an already empty body keeps
	 * a valid cached packet; the source address is left as is.
	 */
	void clearAddresses()
	{
		if ((this.replyToAddressFormat != FORMAT_NONE) || (this.destinationAddress != null) || (this.replyToAddress != null))
		{
			invalidatePacket();
			unshareBuffers();
		}
		this.replyToAddressFormat = FORMAT_NONE;
		this.replyToAddress = null;
		this.destinationAddress = null;
	}

	void clearID()
	{
		if ((this.idHigh != 0L) || (this.idLow != 0L) || (this.hasID))
		{
			invalidatePacket();
			unshareBuffers();
		}
		this.idHigh = 0L;
		this.idLow = 0L;
		this.hasID = false;
	}

	/**
	 * Copies the packet only when it is clean, because a dirty one is rebuilt anyway. The payload
	 * is trimmed to payloadLength. The copy's shared and protected flags are cleared because the
	 * copies made here belong to it alone.
	 */
	public Object clone(Mgram mgram)
	throws CloneNotSupportedException
	{
		DefaultBody copy = (DefaultBody) super.clone(mgram);
		if (!this.packetDirty)
		{
			copy.packetBytes = new byte[this.packetBytes.length];
			System.arraycopy(this.packetBytes, 0, copy.packetBytes, 0, this.packetBytes.length);
		}
		if (this.sideband != null) {
			copy.sideband = ((SidebandData) this.sideband.clone());
		}
		if (this.payload != null)
		{
			copy.payload = new byte[this.payloadLength];
			System.arraycopy(this.payload, 0, copy.payload, 0, this.payloadLength);
		}
		copy.sharedBuffers = false;
		copy.sidebandProtected = false;
		copy.payloadProtected = false;
		return copy;
	}

	private byte[] copyBytes(byte[] source)
	{
		byte[] copy = new byte[source.length];
		System.arraycopy(source, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Builds the header first, then lists header, sideband and payload in the order writeTo emits
	 * them for sideband-carrying types.
	 */
	MacInfoLinkedList getMacInfoList()
	{
		buildPacket();
		MacInfoLinkedList macInfoList = new MacInfoLinkedList();
		macInfoList.addLast(new MacInfo(this.packetBytes, 0, this.packetBytes.length));
		byte[] sidebandBytes = getSidebandBytes();
		if (sidebandBytes != null) {
			macInfoList.addLast(new MacInfo(sidebandBytes, 0, sidebandBytes.length));
		}
		if (this.payload != null) {
			macInfoList.addLast(new MacInfo(this.payload, 0, this.payloadLength));
		}
		return macInfoList;
	}

	/**
	 * A new sideband marks the packet dirty because the flags byte written by writeHeader depends
	 * on hasSideband.
	 */
	void createSidebandDataIfNeeded()
	{
		if (this.sideband == null)
		{
			this.hasSideband = true;
			this.sideband = new SidebandData();
			this.sidebandProtected = false;
			invalidatePacket();
		}
	}

	int getRawBodyLength()
	{
		return this.payloadLength;
	}

	byte[] getDestinationAddress()
	{
		return this.destinationAddress;
	}

	long getGuarenteedTrackingNum()
	{
		return this.guaranteedTrackingNum;
	}

	/**
	 * Returns a fresh array on each call, so changing it does not affect this body.
	 */
	byte[] getID()
	{
		byte[] id = new byte[16];
		ArrayUtil.writeLong(id, 0, this.idHigh);
		ArrayUtil.writeLong(id, 8, this.idLow);
		return id;
	}

	byte[] getRawBody()
	{
		return this.payload;
	}

	byte[] getHeaderBytes()
	{
		buildPacket();
		return this.packetBytes;
	}
	/**
	 * Null when no sideband is attached.
	 */
	byte[] getSidebandBytes() {
		return this.hasSideband ? sideband.getRawSidebandBuffer() : null;
	}

	int getReplyPriority()
	{
		return this.replyPriority;
	}

	byte[] getReplyToAddress()
	{
		return this.replyToAddress;
	}

	int getReplyToAddressFormat()
	{
		return this.replyToAddressFormat;
	}

	String getReplyToAddressString()
	{
		return this.replyToString;
	}

	/**
	 * Unshares first because the caller may modify the returned object.
	 */
	SidebandData getSidebandData()
	{
		unshareSideband();
		return this.sideband;
	}

	String getSubject()
	{
		return this.subject;
	}

	boolean hasBody()
	{
		return this.hasPayload;
	}

	boolean hasID()
	{
		return this.hasID;
	}

	boolean hasSubject()
	{
		return this.hasSubject;
	}

	/**
	 * Reads the header, then the body according to the gram type; plain types treat the rest as
	 * payload, while types 2, 11, 12 and 13 read a flags byte first; the gram is set to status 3
	 * when done.
	 */
	void readFrom(InputStream is)
	throws IOException, EMgramFormatError
	{
		this.reader = new CountingStreamReader();
		readHeader(is);
		switch (this.mgram.getType())
		{
		case 0: // FALLTHRU
		case 6: case 7: case 8: case 20: // FALLTHRU
		// Everything after the header up to the message length is payload: with a message length
		// of 100 and 40 header bytes counted, the payload is 60 bytes; zero or less means no
		// payload.
		case 1: case 3: case 14: case 15: case 16: case 17: case 18: case 5: case 19: case -1: int remaining = this.mgram.getMessageLength() - this.reader.getCounter();
		if (remaining > 0)
		{
			this.payload = new byte[remaining];
			this.payloadLength = remaining;
			this.reader.readBytes(is, this.payload, 0, remaining);
			this.hasPayload = true;
		}
		else
		{
			this.hasPayload = false;
		}
		break;
		case 11: // FALLTHRU
		case 12: case 13: case 2: int bodyFlags = this.reader.readByte(is);
		// cachedLength covers the header plus the flags byte (and the subject below), matching
		// what writeHeader later puts into packetBytes.
		this.cachedLength = this.reader.getCounter();
		if ((bodyFlags & SUBJECT_FLAG) != 0)
		{
			this.hasSubject = true;
			this.subjectBytes = this.reader.readUTFString(is);
			try
			{
				this.subject = StringUtil.UTFToString(this.subjectBytes, 0);
			} catch (UTFDataFormatException e) {
				e.printStackTrace();
			}
			this.cachedLength = this.reader.getCounter();
		}
		int sidebandLength = 0;
		if ((bodyFlags & SIDEBAND_FLAG) != 0)
		{
			this.hasSideband = true;
			this.sideband = new SidebandData();
			// The sideband reads straight from the stream, so the counter is advanced by hand with
			// the length it returns.
			sidebandLength = this.sideband.readFromStream(is);
			this.reader.incrementCounter(sidebandLength);
		}
		if ((bodyFlags & PAYLOAD_FLAG) != 0)
		{
			this.hasPayload = true;
			// The payload is what remains after header, subject and sideband; a negative value
			// means those already exceed the declared length.
			int payloadSize = this.mgram.getMessageLength() - this.reader.getCounter();
			if (payloadSize < 0) {
				throw new EMgramFormatError("Invalid payload length: " + payloadSize);
			}
			this.payload = new byte[payloadSize];
			this.payloadLength = payloadSize;
			StreamUtil.readBytes(is, this.payload, 0, payloadSize);
		}
		break;
		default:
			throw new EMgramFormatError(
					prMessageFormat.format(prAccessor
							.getString("STR071"), new Object[]{Byte.toString(this.mgram.getType())}));
		}
		// Secure grams end with pad bytes; they are skipped here, and writeTo writes the same
		// number of zero bytes.
		if (this.mgram.isSecure()) {
			StreamUtil.skip(is, this.mgram.getMessagePad());
		}
		this.mgram.setStatus(3);
	}

	/**
	 * Sums the sideband's serialized length, the header and the payload length, using cachedLength
	 * when known to avoid building the packet; if there are no packet bytes and the packet is
	 * clean, the header adds nothing.
	 */
	int length()
	{
		int total = 0;
		if (this.hasSideband) {
			total += this.sideband.getSerializedLength();
		}
		if ((this.packetBytes != null) || (this.packetDirty))
		{
			if (this.cachedLength == -1)
			{
				buildPacket();
				total += this.packetBytes.length;
			} else {
				total += this.cachedLength;
			}
		}
		if (this.hasPayload) {
			total += this.payloadLength;
		}
		return total;
	}

	/**
	 * Marks the sideband as shared, so the next getSidebandData or syncSideband clones it before
	 * use.
	 */
	public void protectSideband() {
		this.sidebandProtected = true;
	}

	/**
	 * Cheap copy that shares every array, the sideband and the payload with this body; only the
	 * copy is flagged, so it copies before its own changes while this body's flags stay as they
	 * were.
	 */
	public Object protectedClone(Mgram mgram)
	throws CloneNotSupportedException
	{
		DefaultBody copy = (DefaultBody) super.clone(mgram);
		copy.sharedBuffers = true;
		copy.sidebandProtected = true;
		copy.payloadProtected = true;
		return copy;
	}

	/**
	 * Format 0 reads nothing, format 2 reads 4 bytes, format 3 reads a 2-byte count then the
	 * address, and format 1 reads a UTF string; any other code raises a format error.
	 */
	private byte[] readAddress(InputStream is, int format)
	throws IOException, EMgramFormatError
	{
		byte[] address = null;
		switch (format)
		{
		case FORMAT_NONE: 
			return null;
		case FORMAT_FIXED4: 
			address = new byte[4];
			this.reader.readBytes(is, address, 0, 4);
			return address;
		case FORMAT_VARIABLE: 
			// the two length bytes are kept at the front of the returned buffer
			byte countHigh = this.reader.readByte(is);
			byte countLow = this.reader.readByte(is);
			// The count bytes give a length in multiples of 4: countHigh 0 and countLow 3 give 12
			// bytes, in a 14-byte buffer; both zero returns null without reading further.
			int addressLength = (countHigh & 0xFF) << 10 | (countLow & 0xFF) << 2;
			if (addressLength > 0)
			{
				address = new byte[addressLength + 2];
				this.reader.readBytes(is, address, 2, addressLength);
				address[0] = countHigh;
				address[1] = countLow;
			}
			return address;
		case 1: 
			return this.reader.readUTFString(is);
		}
		throw new EMgramFormatError(prMessageFormat.format(prAccessor
				.getString("STR079"), new Object[]{Integer.toString(format)}));
	}

	/**
	 * The field order here must match writeHeader exactly; afterwards cachedLength holds the
	 * number of header bytes consumed.
	 */
	private void readHeader(InputStream is)
	throws IOException, EMgramFormatError
	{
		this.packetDirty = true;
		if (this.mgram.hasID())
		{
			this.idHigh = this.reader.readLong(is);
			this.idLow = this.reader.readLong(is);
			this.hasID = true;
		}
		this.destinationAddress = readAddress(is, this.mgram.getDestinationAddressFormat());
		this.sourceAddress = readAddress(is, this.mgram.getSourceAddressFormat());
		readRequestReply(is);
		if (this.mgram.isGuarenteed()) {
			this.guaranteedTrackingNum = this.reader.read6ByteLong(is);
		}
		if (this.mgram.hasTxn()) {
			this.txnId = this.reader.readInt(is);
		}
		this.cachedLength = this.reader.getCounter();
	}

	/**
	 * Field type 0 reads nothing, type 3 reads nothing and only copies the gram's security value,
	 * and type 2 reads a reply info byte, an address and possibly a reply-to string.
	 */
	private void readRequestReply(InputStream is)
	throws IOException, EMgramFormatError
	{
		switch (this.mgram.getRequestReplyFieldType())
		{
		case 0: 
			break;
		case 3: 
			if (this.mgram.isSecure()) {
				this.security = this.mgram.getSecurity();
			}
			break;
		case 2: 
			byte replyInfo = this.reader.readByte(is);
			this.replyPriority = replyInfo & 0xF;
			// An info byte of 0x35 gives format 3 and priority 5.
			this.replyToAddressFormat = ((replyInfo & 0xF0) >>> 4);
			this.replyToAddress = readAddress(is, (replyInfo & 0xF0) >>> 4);
			byte type = this.mgram.getType();
			// Types 0, 7 and 4 carry no reply-to string; writeRequestReply skips it for the same
			// types.
			if ((type != 0) && (type != 7) && (type != 4)) {
				this.replyToString = StringUtil.UTFToString(this.reader
						.readUTFString(is), 0);
			}
			if (this.mgram.isSecure())
				this.security = this.mgram.getSecurity();
			break;
			default:
				throw new EMgramFormatError(prMessageFormat.format(prAccessor
						.getString("STR067"), new Object[]{Integer.toString(this.mgram.getRequestReplyFieldType())}));
		}
	}

	/**
	 * Adopts the caller's array without copying it and does not mark the packet dirty.
	 */
	void setBody(byte[] payload, int payloadLength)
	{
		if (payload != null)
		{
			this.payload = payload;
			this.payloadLength = payloadLength;
			this.hasPayload = true;
			this.payloadProtected = false;
		}
		else
		{
			this.hasPayload = false;
			this.payload = null;
			this.payloadLength = 0;
			this.payloadProtected = false;
		}
	}

	/**
	 * Unshares before replacing so that other arrays still shared with a clone are copied first,
	 * then marks the header for rebuilding.
	 */
	void setDestinationAddress(byte[] destinationAddress)
	{
		unshareBuffers();
		this.destinationAddress = destinationAddress;
		invalidatePacket();
	}

	void setGuarenteedTrackingNum(long guaranteedTrackingNum)
	{
		unshareBuffers();
		this.guaranteedTrackingNum = guaranteedTrackingNum;
		invalidatePacket();
	}

	/**
	 * id must hold at least 16 bytes.
	 */
	void setID(byte[] id)
	{
		unshareBuffers();
		this.idHigh = ArrayUtil.readLong(id, 0);
		this.idLow = ArrayUtil.readLong(id, 8);

		invalidatePacket();
	}

	private void invalidatePacket()
	{
		this.packetDirty = true;
		this.cachedLength = -1;
	}

	/**
	 * Invalidates only on a real change, so a repeated value keeps the cached packet.
	 */
	void setReplyPriority(int replyPriority)
	{
		if (replyPriority != this.replyPriority)
		{
			this.replyPriority = replyPriority;
			invalidatePacket();
			unshareBuffers();
		}
	}

	void setReplyToAddressFormat(int replyToAddressFormat)
	{
		if ((this.replyToAddressFormat != replyToAddressFormat)) {
			this.replyToAddressFormat = replyToAddressFormat;
			invalidatePacket();
			unshareBuffers();
		}
	}

	/**
	 * Treats null-to-null and equal strings as no change; any other transition invalidates the
	 * packet.
	 */
	void setReplyToString(String replyToString)
	{
		if (replyToString != null)
		{
			if (!replyToString.equals(this.replyToString))
			{
				invalidatePacket();
				unshareBuffers();
			}				 
		}
		else if (this.replyToString != null)
		{
			invalidatePacket();
			unshareBuffers();
		}
		this.replyToString = replyToString;
	}

	/**
	 * Forces the variable format, so replyToAddress must include its two count bytes as
	 * readAddress produces them, because writeAddress writes the array unchanged.
	 */
	void setReplyTo(byte[] replyToAddress, String replyToString)
	{
		unshareBuffers();
		this.replyToAddress = replyToAddress;
		this.replyToString = replyToString;
		this.replyToAddressFormat = FORMAT_VARIABLE;
		invalidatePacket();
	}

	/**
	 * Null only clears hasSideband and keeps the old object.
	 */
	void setSidebandData(SidebandData sideband)
	{
		if (sideband != null)
		{
			this.sideband = sideband;
			this.hasSideband = true;
			this.sidebandProtected = false;
		}
		else
		{
			this.hasSideband = false;
		}
	}

	/**
	 * An equal subject only turns the flag back on; a new one is encoded to UTF right away, and an
	 * encoding failure raises EAssertFailure; null clears the flag but keeps the old strings.
	 */
	void setSubject(String subject)
	{
		if (subject != null)
		{
			if (subject.equals(this.subject))
			{
				if (!this.hasSubject)
				{
					invalidatePacket();
					unshareBuffers();
				}
				this.hasSubject = true;
				return;
			}
			this.subject = subject;
			try
			{
				this.subjectBytes = StringUtil.stringToUTF(subject);
			} catch (UTFDataFormatException e) {
				throw new EAssertFailure(
						"UTF Format Exception in given subject");
			}
			this.hasSubject = true;
			invalidatePacket();
			unshareBuffers();
		} else {
			if (this.hasSubject)
			{
				invalidatePacket();
				unshareBuffers();
			}
			this.hasSubject = false;
		}
	}

	void setTxn(int txnId) {
		unshareBuffers();
		this.txnId = txnId;
		invalidatePacket();
	}

	/**
	 * Shares every array with this body and only shallow-clones the sideband; no protection flags
	 * are set on the copy.
	 */
	public Object shallowClone(Mgram mgram)
	throws CloneNotSupportedException
	{
		DefaultBody copy = (DefaultBody)super.clone(mgram);
		if (this.sideband != null) {
			copy.sideband = ((SidebandData)this.sideband.shallowClone());
		}
		return copy;
	}

	/**
	 * Syncs the sideband first, then brings the header bytes up to date.
	 */
	void sync()
	{
		syncSideband();
		buildPacket();
	}

	/**
	 * Unshares before rebuilding, and sizes the stream from the previous packet length when there
	 * is one; an IOException is only printed, and packetBytes then holds whatever was written.
	 */
	private void buildPacket() {
		if (this.packetDirty) {
			unshareBuffers();
			ByteArrayOutputStream packetStream;
			if (this.packetBytes != null) {
				packetStream = new ByteArrayOutputStream(
						this.packetBytes.length);
			} else {
				packetStream = new ByteArrayOutputStream();
			}
			try {
				writeHeader(packetStream);
				packetStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.packetBytes = packetStream
			.toByteArray();
			this.packetDirty = false;
		}
	}

	void syncSideband()
	{
		if (this.hasSideband)
		{
			unshareSideband();
			this.sideband.sync();
		}
	}

	/**
	 * Sizes the result first, then copies header, sideband and payload in that order.
	 */
	byte[] toByteArray()
	{
		int total = 0;
		buildPacket();
		if (this.packetBytes != null) {
			total += this.packetBytes.length;
		}
		if (this.hasSideband) {
			// The size comes from getSidebandBytes and the copy from getRawSidebandBuffer; both
			// return the same buffer.
			total += getSidebandBytes().length;
		}
		byte[] rawBody = getRawBody();
		if (rawBody != null) {
			total += this.payloadLength;
		}
		byte[] bytes = new byte[total];
		int pos = 0;
		if (this.packetBytes != null)
		{
			System.arraycopy(this.packetBytes, 0, bytes, pos, this.packetBytes.length);
			pos += this.packetBytes.length;
		}
		if (this.hasSideband)
		{
			byte[] sidebandBytes = this.sideband.getRawSidebandBuffer();
			System.arraycopy(sidebandBytes, 0, bytes, pos, sidebandBytes.length);
			pos += sidebandBytes.length;
		}
		if (this.hasPayload)
		{
			System.arraycopy(this.payload, 0, bytes, pos, this.payloadLength);
		}
		return bytes;
	}
	/**
	 * Gives this body its own copy of the payload array while it is marked protected.
	 */
	private void copyPayloadIfProtected() {
		if (this.payloadProtected) {
			this.payload = copyBytes(this.payload);
			this.payloadProtected = false;
		}
	}
	/**
	 * Copies each shared array once. The packet is copied only when clean, since a dirty packet is
	 * replaced by buildPacket anyway.
	 */
	private void unshareBuffers() {
		if (this.sharedBuffers) {
			if ((this.packetBytes != null) && (!this.packetDirty))
				this.packetBytes = copyBytes(this.packetBytes);
			if (this.destinationAddress != null) {
				this.destinationAddress = copyBytes(this.destinationAddress);
			}
			if (this.sourceAddress != null) {
				this.sourceAddress = copyBytes(this.sourceAddress);
			}
			if (this.replyToAddress != null) {
				this.replyToAddress = copyBytes(this.replyToAddress);
			}
			if (this.subjectBytes != null) {
				this.subjectBytes = copyBytes(this.subjectBytes);
			}
			this.sharedBuffers = false;
		}
	}

	private void unshareSideband() {
		if (this.sidebandProtected) {
			this.sideband = ((SidebandData) this.sideband.clone());
			this.sidebandProtected = false;
		}
	}

	/**
	 * Formats 1, 2 and 3 write the stored bytes as they are; format 0 writes nothing.
	 */
	private void writeAddress(OutputStream os, byte[] address, int format) throws IOException {
		switch (format) {
		case FORMAT_FIXED4: // FALLTHRU
		case 1: 
			os.write(address, 0, address.length);
			break;
		case FORMAT_VARIABLE: 
			os.write(address, 0, address.length);
		}
	}

	/**
	 * When dirty, serializes the fields in readHeader's order and adds a flags byte and subject
	 * for types 2, 11, 12 and 13; when clean, writes the cached bytes.
	 */
	private void writeHeader(OutputStream os) throws IOException {
		if (this.packetDirty) {
			if (this.mgram.hasID()) {
				StreamUtil.writeLong(this.idHigh, os);
				StreamUtil.writeLong(this.idLow, os);
			}
			writeAddress(os, this.destinationAddress, this.mgram.getDestinationAddressFormat());
			writeAddress(os, this.sourceAddress, this.mgram.getSourceAddressFormat());
			writeRequestReply(os);
			if (this.mgram.isGuarenteed()) {
				StreamUtil.write6ByteLong(this.guaranteedTrackingNum, os);
			}
			if (this.mgram.hasTxn()) {
				StreamUtil.writeInt(this.txnId, os);
			}
			switch (this.mgram.getType()) {
			case 11: // FALLTHRU
			case 12: case 13: case 2: 
				this.flags = 0;
				if (hasSubject()) {
					this.flags = (byte)(this.flags | SUBJECT_FLAG);
				}
				if (this.hasSideband) {
					this.flags = (byte)(this.flags | SIDEBAND_FLAG);
				}
				if (this.hasPayload) {
					this.flags = (byte)(this.flags | PAYLOAD_FLAG);
				}
				os.write(this.flags);
				if (hasSubject())
					os.write(this.subjectBytes);
				break;
			}
		}
		else
		{
			os.write(this.packetBytes);
		}
	}

	/**
	 * Field types 0 and 3 write nothing; type 2 writes the info byte, the address and, except for
	 * types 0, 7 and 4, the reply-to string.
	 */
	private void writeRequestReply(OutputStream os)
	throws IOException
	{
		switch (this.mgram.getRequestReplyFieldType())
		{
		case 3: 
			break;
		case 2: 
			// Priority 5 with format 3 packs to 0x35, the same layout that readRequestReply splits
			// apart.
			byte replyInfo = (byte)((this.replyPriority & 0xF) | (this.replyToAddressFormat & 0xF) << 4);
			os.write(replyInfo);
			writeAddress(os, this.replyToAddress, this.replyToAddressFormat);
			byte type = this.mgram.getType();
			if ((type != 0) && (type != 7) && (type != 4))
				os.write(StringUtil.stringToUTF(this.replyToString));
			break;
		}
	}
	
	/**
	 * Writes the header, then the payload for plain types, or the sideband and then the chunked
	 * payload for types 2, 11, 12 and 13; secure grams end with getMessagePad() zero bytes.
	 */
	void writeTo(OutputStream os)
	throws IOException
	{
		writeHeader(os);
		switch (this.mgram.getType()) {
		case 0: // FALLTHRU
		case 6: case 7: case 8: case 20: // FALLTHRU
		case 1: case 3: case 14: case 15: case 16: case 17: case 18: case 5: case 19: case -1: 
			if (this.hasPayload)
				os.write(this.payload, 0, this.payloadLength);
			break;
		case 11: // FALLTHRU
		case 12: case 13: case 2: 
			if (this.hasSideband)
				this.sideband.writeToStream(os);
			if (this.hasPayload) {
				writeChunked(os, this.payload, 0, this.payloadLength, CHUNK_SIZE);
			}
		}
		if (this.mgram.isSecure())
			os.write(new byte[this.mgram.getMessagePad()]);
	}
}
