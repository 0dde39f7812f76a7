package progress.message.crypto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Reads fixed-size encrypted blocks from the underlying stream, decrypts them in place in buffer,
 * and serves the clear bytes from there.
 */
public class SecureInputStream extends InputStream
				implements ISecureInputStream
{


   // protection layer used to decrypt blocks and ciphers
   private IMessageProtection protection = null;
   // DES key (if in use)
   private byte[] key = null;
   // underlying input stream
   private InputStream inputStream = null;

   // used to buffer cipher blocks
   private byte[] buffer = null;
   /**
    * -1 means nothing has been buffered yet; both read methods treat it like an empty buffer and
    * refill.
    */
   private int bufferPos = -1;
   // size of input and output block, suggested by protection layer
   private int  blockSize = 0;
   // the number of bytes contained in the buffer at any time
   private int bufferLimit = 0;
   // the following is used to signify one should only read "a number" of bytes
   // so that one does not read from the stream past the expected data
   private int bytesRemaining = -1;


   // number of blocks to cache at a time, larger is more efficient
   private static final int BLOCK_COUNT = 1024;


   // create an empty secure input stream
   // initSecureInputStream must be called before using this stream
   public SecureInputStream() {
		  // don't use a default buffer ... if user calls
		  // initSecureInputStream she must choose
		  // she should call initSecureInputStream at construction time
		  protection = null;
		  inputStream = null;
		  key = null;
		  blockSize = 0;
		  buffer = null;
   }

   // create a secure input stream from a clear input stream and a Cipher
   public SecureInputStream( InputStream in, IMessageProtection prot, byte[] buf ) {
		  initSecureInputStream(in,prot,buf);
   }

   
   public synchronized int available() {
	  // Counts only decrypted bytes still held in buffer, not bytes waiting in the underlying
	  // stream.
	  return (bufferLimit-bufferPos);
   }

   
   // the data must be bytes_remaining long
   public void bytesExpected( int bytes_remaining ) {
		  this.bytesRemaining = bytes_remaining;
		  // Making position equal limit forces the next read to refill, dropping any decrypted
		  // bytes still buffered.
		  bufferPos = bufferLimit = 0;  // force read from stream to find next block
   }

   public void close() throws IOException {
		  // close underlying stream but not any of the buffers
		  inputStream.close();
   }

   
   // get the secure input stream
   public InputStream getInputStream() {
      return this;
   }

	 
   // initialize the secure input stream
   public void initSecureInputStream( InputStream in, IMessageProtection prot, byte[] buf ) {

		  // prot must not be null; its output size for one byte is taken as the cipher block size.
		  protection = prot;

		  // underlying stream
		  inputStream = in;
		  // default security key
		  key = null;

		  // block size as suggested by  the protection layer
		  blockSize = protection.getOutputSize(1);

		  // Without a supplied buffer, the size is a whole number of blocks, e.g. blockSize 8
		  // gives 8 * 1024 = 8192 bytes; a supplied buffer is used at its own length.
		  if( buf == null ) {
				 // create the buffer, aligned on block size 
				 buffer = new byte[ blockSize * BLOCK_COUNT ];
		  } else {
				 buffer = buf;
		  }
   }

   
   /**
    * Marks the underlying stream only; bytes already decrypted into buffer are not part of the
    * mark.
    */
   public void mark( int readlimit ) {
		  inputStream.mark(readlimit);
   }

   
   public boolean markSupported() {
		  return inputStream.markSupported();
   }

   
   /**
    * Never returns -1; end of the underlying stream surfaces as EOFException from fillBuffer.
    */
   public synchronized int read() throws IOException {
		  
		  // is the buffer empty
		  if ( bufferPos >= bufferLimit || bufferPos == -1 ) {
						// refill buffer	
						fillBuffer();
 	    }
		  // return the next character as an unsigned value
		  return buffer[bufferPos++] & 0xFF;
   }


   public synchronized int read( byte[] bbuf ) throws IOException {
		  return read(bbuf,0,bbuf.length);
   }

   
   public synchronized int read( byte[] bbuf, int boff, int blen ) throws IOException {

		  // check args
		  if( bbuf == null )
				throw new NullPointerException();

		  // boff + blen < 0 catches int overflow of the sum.
		  if( boff < 0 || boff > bbuf.length || blen < 0
			   || boff + blen > bbuf.length || boff + blen < 0 ) {
				 throw new IndexOutOfBoundsException();
		  }

		  // number of bytes read into bbuf
		  int read = 0;

		  // nothing buffered yet
		  if( bufferPos == -1 )
				bufferPos = bufferLimit;

		  // Keeps refilling until exactly blen bytes are copied, so the call blocks rather than
		  // returning a short count; blen 0 returns 0 at once.
		  while( read < blen ) {
				 // more bytes in application buffer than in stream buffer
				 if( bufferPos + (blen - read) < bufferLimit ) {
						System.arraycopy(buffer, bufferPos, bbuf, boff + read, (blen - read) );
						// increment blenFound and position in buffer
						bufferPos += (blen - read);
						// blenRead is now complete ( stream buffer was bigger than application buffer )
						read += (blen - read);

				 } else if( bufferPos + (blen - read) >= bufferLimit ) {

						// = don't ask for more then it is expected to avoid reading other stuff on the stream
						System.arraycopy(buffer, bufferPos, bbuf, boff+read, bufferLimit - bufferPos);
						// increase the bytes found in the buffer
						read += (bufferLimit - bufferPos);
						// the stream buffer is now used up
						bufferPos = bufferLimit;

						// check to see if still need more
						if( read < blen ) {
							  // call refill to get more from stream 
							  fillBuffer();
						}
				 }
		  }
		  // Always equals blen.
		  return read;
   } // end of read( byte[], int, int)


   // fill the buffer, decrypt as you go
   private void fillBuffer() throws IOException {

		  // number of bytes to read from the stream into the buffer
		  int bytesToRead = -1; 
		  // number of bytes physically available for reading
		  int avail = inputStream.available();
		  // the size of the buffer
		  int buflen = buffer.length;
		  // start at beginning of buffer
		  int read = 0;

		  // WARNING : this can prove dangerous since it could do a read from the
		  // stream past the expected data length if there is an error with lengths.

		  // compute the exact number of blocks to read
		  if( bytesRemaining > 0 ) {
				 // use either the buffer length or the specified expected amount

				 if ( buflen < bytesRemaining )
					bytesToRead = buflen;
				 else
					bytesToRead = bytesRemaining;

		  } // no expected amount set, use the regular algorithm

		  else {
				 // Without an expected length, read what is available, capped at the buffer and
				 // rounded down to whole blocks, e.g. blockSize 8 and 30 available gives 24; with
				 // less than one block available, wait for one full block.
				 if( avail > buflen ) {
						bytesToRead = buflen;
				 } else if( avail < blockSize ) {
						// want to read at least one block from the stream
						bytesToRead = blockSize;
				 } else { // sizes are right, use as many blocks as possible
						bytesToRead = avail - (avail % blockSize);
				 }
		  }
		  // read bytes from the underlying input stream
		  for( ; read < bytesToRead; ) {
				 // A single read may return fewer bytes, so loop until bytesToRead is reached; end
				 // of stream first throws EOFException.
				 int n = inputStream.read(buffer, read, bytesToRead - read);
				 if( n < 0 )
						throw new EOFException();
				 read += n;
		  }

		  // decrypt the buffer in place
		  if( key == null ) {
				 // A null key means the session key; afterwards bytesRemaining shrinks by the
				 // amount read, so the next fill asks only for what is left.
				 protection.decryptWithSessionKey(buffer, 0, bytesToRead);
		  } else {
				 protection.decrypt(key, buffer, 0, bytesToRead);
		  }
		  // number of bytes read into decrypted buffer
		  bufferLimit = bytesToRead;

		  // update the number of bytes left to read
		  if( bytesRemaining != -1 )
				bytesRemaining -= bytesToRead;

		  // start at the beginning of the buffer
		  bufferPos = 0;   
   }

   
   public void reset() throws IOException {
		  inputStream.reset();
   }

	 
   // set the key used for decryption
   public void setKey( byte[] securityKey ) {
		  // Stored by reference; null has the same effect as useDefaultKey.
		  this.key = securityKey;
   }

	 	
   public synchronized long skip( long n ) throws IOException {

		  // Negative counts skip nothing, as InputStream allows.
		  if( n < 0 )
				return 0;

		  // total number of bytes to skip
		  long skipped = n;
		  // Refills until the remainder fits in the current buffer; always reports the full n, or
		  // throws EOFException if the stream ends first.
		  while( bufferPos + n > bufferLimit ) {
				 // remove the number of bytes in this bufferLimit
				 n -= (bufferLimit - bufferPos);
				 // now reset the buffer
				 fillBuffer();
		  }
		  // now the leftover is in this buffer
		  bufferPos += n;
		  return skipped; // skipped all the stuff
   }

   // use default security key for decryption
   public void useDefaultKey() {
		  this.key = null;
   }
}
