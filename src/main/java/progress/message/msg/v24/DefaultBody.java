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
	private byte[] packetBytes = null;
	private boolean packetDirty = true;
	private byte[] payload = null;
	private int payloadLength = 0;
	private boolean hasPayload = false;
	private boolean hasIdentity = false;
	private long idHigh = 0L;
	private long idLow = 0L;
	private boolean hasSideband = false;
	private byte[] destinationAddress = null;
	private byte[] sourceAddress = null;
	private byte[] replyData = null;
	private int lowNibble;
	private int highNibble;
	private byte security;
	private String replyText;
	private String subject;
	private byte[] subjectBytes;
	private boolean hasSubject = false;
	private byte flags;
	private int txnId;
	private long sequenceNumber;
	private CountingStreamReader reader = null;
	private SidebandData sideband;
	private int cachedLength = -1;
	private boolean sharedBuffers = false;
	private boolean sidebandProtected = false;
	private boolean payloadProtected = false;
	
	private static final int FORMAT_NONE = 0;
	private static final int FORMAT_FIXED4 = 2;
	private static final int FORMAT_VARIABLE = 3;
	private static final byte SUBJECT_FLAG = 1;
	private static final byte PAYLOAD_FLAG = 2;
	private static final byte SIDEBAND_FLAG = 4;

	public DefaultBody(Mgram paramMgram)
	{
		super(paramMgram);
	}

	boolean hasDestinationTracking()
	{
		return !( this.destinationAddress == null || this.destinationAddress.length < 4);
	}
	
	private static int CHUNK_SIZE = 65536;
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
				os.write(buffer, length - remainder + offset, remainder);
			}
		}
	}

	void clearAddresses()
	{
		if ((this.highNibble != 0) || (this.destinationAddress != null) || (this.replyData != null))
		{
			invalidatePacket();
			unshareBuffers();
		}
		this.highNibble = 0;
		this.replyData = null;
		this.destinationAddress = null;
	}

	void clearID()
	{
		if ((this.idHigh != 0L) || (this.idLow != 0L) || (this.hasIdentity))
		{
			invalidatePacket();
			unshareBuffers();
		}
		this.idHigh = 0L;
		this.idLow = 0L;
		this.hasIdentity = false;
	}

	public Object clone(Mgram paramMgram)
	throws CloneNotSupportedException
	{
		DefaultBody localDefaultBody = (DefaultBody) super.clone(paramMgram);
		if (!this.packetDirty)
		{
			localDefaultBody.packetBytes = new byte[this.packetBytes.length];
			System.arraycopy(this.packetBytes, 0, localDefaultBody.packetBytes, 0, this.packetBytes.length);
		}
		if (this.sideband != null) {
			localDefaultBody.sideband = ((SidebandData) this.sideband.clone());
		}
		if (this.payload != null)
		{
			localDefaultBody.payload = new byte[this.payloadLength];
			System.arraycopy(this.payload, 0, localDefaultBody.payload, 0, this.payloadLength);
		}
		localDefaultBody.sharedBuffers = false;
		localDefaultBody.sidebandProtected = false;
		localDefaultBody.payloadProtected = false;
		return localDefaultBody;
	}

	private byte[] copyBytes(byte[] paramArrayOfByte)
	{
		byte[] arrayOfByte = new byte[paramArrayOfByte.length];
		System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, arrayOfByte.length);
		return arrayOfByte;
	}

	MacInfoLinkedList getMacInfoList()
	{
		buildPacket();
		MacInfoLinkedList localMacInfoLinkedList = new MacInfoLinkedList();
		localMacInfoLinkedList.addLast(new MacInfo(this.packetBytes, 0, this.packetBytes.length));
		byte[] arrayOfByte = getSidebandBytes();
		if (arrayOfByte != null) {
			localMacInfoLinkedList.addLast(new MacInfo(arrayOfByte, 0, arrayOfByte.length));
		}
		if (this.payload != null) {
			localMacInfoLinkedList.addLast(new MacInfo(this.payload, 0, this.payloadLength));
		}
		return localMacInfoLinkedList;
	}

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
		return this.sequenceNumber;
	}

	byte[] getID()
	{
		byte[] arrayOfByte = new byte[16];
		ArrayUtil.writeLong(arrayOfByte, 0, this.idHigh);
		ArrayUtil.writeLong(arrayOfByte, 8, this.idLow);
		return arrayOfByte;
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
	byte[] getSidebandBytes() {
		return this.hasSideband ? sideband.getRawSidebandBuffer() : null;
	}

	int getReplyPriority()
	{
		return this.lowNibble;
	}

	byte[] getReplyToAddress()
	{
		return this.replyData;
	}

	int getReplyToAddressFormat()
	{
		return this.highNibble;
	}

	String getReplyToAddressString()
	{
		return this.replyText;
	}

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
		return this.hasIdentity;
	}

	boolean hasSubject()
	{
		return this.hasSubject;
	}

	void readFrom(InputStream paramInputStream)
	throws IOException, EMgramFormatError
	{
		this.reader = new CountingStreamReader();
		readHeader(paramInputStream);
		switch (this.mgram.getType())
		{
		case 0: // FALLTHRU
		case 6: case 7: case 8: case 20: // FALLTHRU
		case 1: case 3: case 14: case 15: case 16: case 17: case 18: case 5: case 19: case -1: int i = this.mgram.getMessageLength() - this.reader.getCounter();
		if (i > 0)
		{
			this.payload = new byte[i];
			this.payloadLength = i;
			this.reader.readBytes(paramInputStream, this.payload, 0, i);
			this.hasPayload = true;
		}
		else
		{
			this.hasPayload = false;
		}
		break;
		case 11: // FALLTHRU
		case 12: case 13: case 2: int j = this.reader.readByte(paramInputStream);
		this.cachedLength = this.reader.getCounter();
		if ((j & 0x1) != 0)
		{
			this.hasSubject = true;
			this.subjectBytes = this.reader.readUTFString(paramInputStream);
			try
			{
				this.subject = StringUtil.UTFToString(this.subjectBytes, 0);
			} catch (UTFDataFormatException localUTFDataFormatException) {
				localUTFDataFormatException.printStackTrace();
			}
			this.cachedLength = this.reader.getCounter();
		}
		int k = 0;
		if ((j & 0x4) != 0)
		{
			this.hasSideband = true;
			this.sideband = new SidebandData();
			k = this.sideband.readFromStream(paramInputStream);
			this.reader.incrementCounter(k);
		}
		if ((j & 0x2) != 0)
		{
			this.hasPayload = true;
			int m = this.mgram.getMessageLength() - this.reader.getCounter();
			if (m < 0) {
				throw new EMgramFormatError("Invalid payload length: " + m);
			}
			this.payload = new byte[m];
			this.payloadLength = m;
			StreamUtil.readBytes(paramInputStream, this.payload, 0, m);
		}
		break;
		default:
			throw new EMgramFormatError(
					prMessageFormat.format(prAccessor
							.getString("STR071"), new Object[]{Byte.toString(this.mgram.getType())}));
		}
		if (this.mgram.isSecure()) {
			StreamUtil.skip(paramInputStream, this.mgram.getMessagePad());
		}
		this.mgram.setStatus(3);
	}

	int length()
	{
		int i = 0;
		if (this.hasSideband) {
			i += this.sideband.getSerializedLength();
		}
		if ((this.packetBytes != null) || (this.packetDirty))
		{
			if (this.cachedLength == -1)
			{
				buildPacket();
				i += this.packetBytes.length;
			} else {
				i += this.cachedLength;
			}
		}
		if (this.hasPayload) {
			i += this.payloadLength;
		}
		return i;
	}

	public void protectSideband() {
		this.sidebandProtected = true;
	}

	public Object protectedClone(Mgram paramMgram)
	throws CloneNotSupportedException
	{
		DefaultBody localDefaultBody = (DefaultBody) super.clone(paramMgram);
		localDefaultBody.sharedBuffers = true;
		localDefaultBody.sidebandProtected = true;
		localDefaultBody.payloadProtected = true;
		return localDefaultBody;
	}

	private byte[] readAddress(InputStream paramInputStream, int paramInt)
	throws IOException, EMgramFormatError
	{
		byte[] arrayOfByte = null;
		switch (paramInt)
		{
		case 0: 
			return null;
		case 2: 
			arrayOfByte = new byte[4];
			this.reader.readBytes(paramInputStream, arrayOfByte, 0, 4);
			return arrayOfByte;
		case 3: 
			// the two length bytes are kept at the front of the returned buffer
			byte i = this.reader.readByte(paramInputStream);
			byte j = this.reader.readByte(paramInputStream);
			int k = (i & 0xFF) << 10 | (j & 0xFF) << 2;
			if (k > 0)
			{
				arrayOfByte = new byte[k + 2];
				this.reader.readBytes(paramInputStream, arrayOfByte, 2, k);
				arrayOfByte[0] = i;
				arrayOfByte[1] = j;
			}
			return arrayOfByte;
		case 1: 
			return this.reader.readUTFString(paramInputStream);
		}
		throw new EMgramFormatError(prMessageFormat.format(prAccessor
				.getString("STR079"), new Object[]{Integer.toString(paramInt)}));
	}

	private void readHeader(InputStream paramInputStream)
	throws IOException, EMgramFormatError
	{
		this.packetDirty = true;
		if (this.mgram.hasID())
		{
			this.idHigh = this.reader.readLong(paramInputStream);
			this.idLow = this.reader.readLong(paramInputStream);
			this.hasIdentity = true;
		}
		this.destinationAddress = readAddress(paramInputStream, this.mgram.getDestinationAddressFormat());
		this.sourceAddress = readAddress(paramInputStream, this.mgram.getSourceAddressFormat());
		readRequestReply(paramInputStream);
		if (this.mgram.isGuarenteed()) {
			this.sequenceNumber = this.reader.read6ByteLong(paramInputStream);
		}
		if (this.mgram.hasTxn()) {
			this.txnId = this.reader.readInt(paramInputStream);
		}
		this.cachedLength = this.reader.getCounter();
	}

	private void readRequestReply(InputStream paramInputStream)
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
			byte b = this.reader.readByte(paramInputStream);
			this.lowNibble = b & 0xF;
			this.highNibble = ((b & 0xF0) >>> 4);
			this.replyData = readAddress(paramInputStream, (b & 0xF0) >>> 4);
			byte i = this.mgram.getType();
			if ((i != 0) && (i != 7) && (i != 4)) {
				this.replyText = StringUtil.UTFToString(this.reader
						.readUTFString(paramInputStream), 0);
			}
			if (this.mgram.isSecure())
				this.security = this.mgram.getSecurity();
			break;
			default:
				throw new EMgramFormatError(prMessageFormat.format(prAccessor
						.getString("STR067"), new Object[]{Integer.toString(this.mgram.getRequestReplyFieldType())}));
		}
	}

	void setBody(byte[] paramArrayOfByte, int paramInt)
	{
		if (paramArrayOfByte != null)
		{
			this.payload = paramArrayOfByte;
			this.payloadLength = paramInt;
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

	void setDestinationAddress(byte[] paramArrayOfByte)
	{
		unshareBuffers();
		this.destinationAddress = paramArrayOfByte;
		invalidatePacket();
	}

	void setGuarenteedTrackingNum(long paramLong)
	{
		unshareBuffers();
		this.sequenceNumber = paramLong;
		invalidatePacket();
	}

	void setID(byte[] paramArrayOfByte)
	{
		unshareBuffers();
		this.idHigh = ArrayUtil.readLong(paramArrayOfByte, 0);
		this.idLow = ArrayUtil.readLong(paramArrayOfByte, 8);

		invalidatePacket();
	}

	private void invalidatePacket()
	{
		this.packetDirty = true;
		this.cachedLength = -1;
	}

	void setReplyPriority(int paramInt)
	{
		if (paramInt != this.lowNibble)
		{
			this.lowNibble = paramInt;
			invalidatePacket();
			unshareBuffers();
		}
	}

	void setReplyToAddressFormat(int paramInt)
	{
		if ((this.highNibble != paramInt)) {
			this.highNibble = paramInt;
			invalidatePacket();
			unshareBuffers();
		}
	}

	void setReplyToString(String paramString)
	{
		if (paramString != null)
		{
			if (!paramString.equals(this.replyText))
			{
				invalidatePacket();
				unshareBuffers();
			}				 
		}
		else if (this.replyText != null)
		{
			invalidatePacket();
			unshareBuffers();
		}
		this.replyText = paramString;
	}

	void setReplyTo(byte[] paramArrayOfByte, String paramString)
	{
		unshareBuffers();
		this.replyData = paramArrayOfByte;
		this.replyText = paramString;
		this.highNibble = 3;
		invalidatePacket();
	}

	void setSidebandData(SidebandData paramSidebandData)
	{
		if (paramSidebandData != null)
		{
			this.sideband = paramSidebandData;
			this.hasSideband = true;
			this.sidebandProtected = false;
		}
		else
		{
			this.hasSideband = false;
		}
	}

	void setSubject(String paramString)
	{
		if (paramString != null)
		{
			if (paramString.equals(this.subject))
			{
				if (!this.hasSubject)
				{
					invalidatePacket();
					unshareBuffers();
				}
				this.hasSubject = true;
				return;
			}
			this.subject = paramString;
			try
			{
				this.subjectBytes = StringUtil.stringToUTF(paramString);
			} catch (UTFDataFormatException localUTFDataFormatException) {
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

	void setTxn(int paramInt) {
		unshareBuffers();
		this.txnId = paramInt;
		invalidatePacket();
	}

	public Object shallowClone(Mgram paramMgram)
	throws CloneNotSupportedException
	{
		DefaultBody localDefaultBody = (DefaultBody)super.clone(paramMgram);
		if (this.sideband != null) {
			localDefaultBody.sideband = ((SidebandData)this.sideband.shallowClone());
		}
		return localDefaultBody;
	}

	void sync()
	{
		syncSideband();
		buildPacket();
	}

	private void buildPacket() {
		if (this.packetDirty) {
			unshareBuffers();
			ByteArrayOutputStream localByteArrayOutputStream;
			if (this.packetBytes != null) {
				localByteArrayOutputStream = new ByteArrayOutputStream(
						this.packetBytes.length);
			} else {
				localByteArrayOutputStream = new ByteArrayOutputStream();
			}
			try {
				writeHeader(localByteArrayOutputStream);
				localByteArrayOutputStream.flush();
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
			this.packetBytes = localByteArrayOutputStream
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

	byte[] toByteArray()
	{
		int i = 0;
		buildPacket();
		if (this.packetBytes != null) {
			i += this.packetBytes.length;
		}
		if (this.hasSideband) {
			i += getSidebandBytes().length;
		}
		byte[] arrayOfByte1 = getRawBody();
		if (arrayOfByte1 != null) {
			i += this.payloadLength;
		}
		byte[] arrayOfByte2 = new byte[i];
		int j = 0;
		if (this.packetBytes != null)
		{
			System.arraycopy(this.packetBytes, 0, arrayOfByte2, j, this.packetBytes.length);
			j += this.packetBytes.length;
		}
		if (this.hasSideband)
		{
			byte[] arrayOfByte3 = this.sideband.getRawSidebandBuffer();
			System.arraycopy(arrayOfByte3, 0, arrayOfByte2, j, arrayOfByte3.length);
			j += arrayOfByte3.length;
		}
		if (this.hasPayload)
		{
			System.arraycopy(this.payload, 0, arrayOfByte2, j, this.payloadLength);
			int end = j + this.payloadLength;
		}
		return arrayOfByte2;
	}
	private void copyPayloadIfProtected() {
		if (this.payloadProtected) {
			this.payload = copyBytes(this.payload);
			this.payloadProtected = false;
		}
	}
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
			if (this.replyData != null) {
				this.replyData = copyBytes(this.replyData);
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

	private void writeAddress(OutputStream paramOutputStream, byte[] paramArrayOfByte, int paramInt) throws IOException {
		switch (paramInt) {
		case 2: // FALLTHRU
		case 1: 
			paramOutputStream.write(paramArrayOfByte, 0, paramArrayOfByte.length);
			break;
		case 3: 
			int i = (paramArrayOfByte[0] & 0xFF) << 8 | paramArrayOfByte[1] & 0xFF;

			paramOutputStream.write(paramArrayOfByte, 0, paramArrayOfByte.length);
		}
	}

	private void writeHeader(OutputStream paramOutputStream) throws IOException {
		if (this.packetDirty) {
			if (this.mgram.hasID()) {
				StreamUtil.writeLong(this.idHigh, paramOutputStream);
				StreamUtil.writeLong(this.idLow, paramOutputStream);
			}
			writeAddress(paramOutputStream, this.destinationAddress, this.mgram.getDestinationAddressFormat());
			writeAddress(paramOutputStream, this.sourceAddress, this.mgram.getSourceAddressFormat());
			writeRequestReply(paramOutputStream);
			if (this.mgram.isGuarenteed()) {
				StreamUtil.write6ByteLong(this.sequenceNumber, paramOutputStream);
			}
			if (this.mgram.hasTxn()) {
				StreamUtil.writeInt(this.txnId, paramOutputStream);
			}
			switch (this.mgram.getType()) {
			case 11: // FALLTHRU
			case 12: case 13: case 2: 
				this.flags = 0;
				if (hasSubject()) {
					this.flags = (byte)(this.flags | 0x1);
				}
				if (this.hasSideband) {
					this.flags = (byte)(this.flags | 0x4);
				}
				if (this.hasPayload) {
					this.flags = (byte)(this.flags | 0x2);
				}
				paramOutputStream.write(this.flags);
				if (hasSubject())
					paramOutputStream.write(this.subjectBytes);
				break;
			}
		}
		else
		{
			paramOutputStream.write(this.packetBytes);
		}
	}

	private void writeRequestReply(OutputStream paramOutputStream)
	throws IOException
	{
		switch (this.mgram.getRequestReplyFieldType())
		{
		case 3: 
			break;
		case 2: 
			byte b = (byte)((byte)(this.lowNibble & 0xF) | (byte)(this.highNibble & 0xF) << 4);
			paramOutputStream.write(b);
			writeAddress(paramOutputStream, this.replyData, this.highNibble);
			byte i = this.mgram.getType();
			if ((i != 0) && (i != 7) && (i != 4))
				paramOutputStream.write(StringUtil.stringToUTF(this.replyText));
			break;
		}
	}
	
	void writeTo(OutputStream paramOutputStream)
	throws IOException
	{
		writeHeader(paramOutputStream);
		switch (this.mgram.getType()) {
		case 0: // FALLTHRU
		case 6: case 7: case 8: case 20: // FALLTHRU
		case 1: case 3: case 14: case 15: case 16: case 17: case 18: case 5: case 19: case -1: 
			if (this.hasPayload)
				paramOutputStream.write(this.payload, 0, this.payloadLength);
			break;
		case 11: // FALLTHRU
		case 12: case 13: case 2: 
			if (this.hasSideband)
				this.sideband.writeToStream(paramOutputStream);
			if (this.hasPayload) {
				writeChunked(paramOutputStream, this.payload, 0, this.payloadLength, CHUNK_SIZE);
			}
		}
		if (this.mgram.isSecure())
			paramOutputStream.write(new byte[this.mgram.getMessagePad()]);
	}
}
