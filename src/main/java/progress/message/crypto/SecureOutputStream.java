package progress.message.crypto;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

/**
 *	 Classes which use cryptographic protection require a secure output stream.
 *	 The secure output stream uses the IMessageProtection interface to encrypt the data
 *	 before passing it on to another output stream
 */
public class SecureOutputStream extends OutputStream
				implements ISecureOutputStream {

   private IMessageProtection protection;
   /**
    * Null means encrypt with the session key instead of an explicit key.
    */
   private byte[] key;

   private OutputStream outputStream;
   private byte[] buffer;
   // size of the output buffer, and the size of blocks for encryption
   private int bufferLength;
   // position in the buffer
   private int bufferPos = 0;

   // size of the output buffer in bytes
   private static final int BUFFER_SIZE = 30 * 1024;

   public SecureOutputStream() {
		  // don't use a default buffer ... if user calls
		  // initSecureOutputStream she must choose
		  protection = null;
		  outputStream = null;
		  key = null;
		  buffer = null;
   }

   // Constructor: Create a secure output stream from a clear text output
   // stream and an IMessageProtection object.
   public SecureOutputStream(OutputStream out, IMessageProtection prot, byte[] buf ) {
		  initSecureOutputStream(out, prot, buf);
   }
	
   // flush the buffer if it is full
   private void flushIfFull() throws IOException {
		  // Checked before storing a byte, so a full buffer is encrypted and written only when
		  // another byte arrives or flush is called.
		  if ( bufferPos >= bufferLength ) {
				 // The encrypt buffer is full.
				 // Now do encryption in place and write to the output stream
				 flushBuffer();
		  }
   }

   /**
    * Flush first so pending bytes are encrypted and written before the underlying stream closes.
    */
   public void close() throws IOException {
		  // make sure buffer is actually written to stream
		  flush();
		  // close underlying stream, but not the buffers
		  outputStream.close();
   }
	
   // flush any remaining buffered data.
   // If the buffer is pending data, then encrypt it before writing
   public void flush() throws IOException {
		  // make sure buffer is written, encrypted in the process
		  flushBuffer();
		  // flush the output stream
		  outputStream.flush();
   }

   // return this object as an output stream
   public OutputStream getOutputStream() {
      return this;
   }

   // initialize the secure output stream
   public void initSecureOutputStream( OutputStream outs, IMessageProtection prot, byte[] buf ) {
		  // underlying stream
		  this.outputStream = outs;
		  // encryption engine calls
		  this.protection = prot;
		  // null signals to used currently established session key
		  key = null;

		  if( buf == null ) {
				 buffer = new byte[BUFFER_SIZE];
				 bufferLength = BUFFER_SIZE;
		  } else {
				 buffer = buf;
				 // The buffer length is also the largest chunk handed to the protection layer in
				 // one encrypt call.
				 bufferLength = buf.length;
		  }
   }

   // set the key used for encryption
   public void setKey( byte[] securityKey ) {
		  this.key = securityKey;
   }

   // use default key for encryption
   public void useDefaultKey() {
		  this.key = null;
   }

   // write 1, encrypt as you go
   public void write( int b ) throws IOException {
		  flushIfFull();
		  buffer[bufferPos++] = (byte) b;
   }

   // write len bytes, starting at the given offset
   public void write( byte[] outbuf, int offset, int len ) throws IOException {
		  // arg check
		  if( outbuf == null )
				throw new NullPointerException();

		  // offset + len < 0 catches int overflow of the sum.
		  if( offset < 0 || offset > outbuf.length || len < 0
			   || offset + len > outbuf.length || offset + len < 0 ) {
				 throw new IndexOutOfBoundsException();
		  }

		  if (len == 0)
			 return;

		  // write in buffer-sized chunks
		  // number of bytes written into output buffer
		  int blenWritten = 0;
		  while( blenWritten < len ) {

				 // Strictly less than, so a write that exactly fills the buffer takes the second
				 // branch and is flushed immediately.
				 if( bufferPos + (len - blenWritten) < bufferLength ) {
						System.arraycopy(outbuf, offset + blenWritten, buffer, bufferPos, (len - blenWritten) );
						bufferPos += (len - blenWritten);
						blenWritten += (len - blenWritten);
				 } else if( bufferPos + (len - blenWritten) >= bufferLength ) {
						System.arraycopy(outbuf, offset + blenWritten, buffer, bufferPos, bufferLength - bufferPos);
						blenWritten += (bufferLength - bufferPos);
						bufferPos += (bufferLength - bufferPos);
						// the buffer is full... flush it
						flushBuffer();
				 }
		  }
   }

   // internal commit function, encryption happens here only
   // encrypts buffer in place, write in encrypted form
   private void flushBuffer() throws IOException {
		  // An empty buffer writes nothing; encryption is in place, so after this the buffer,
		  // including a caller-supplied one, holds ciphertext.
		  if (bufferPos > 0) {
				 // now do encryption
				 if( key != null ) {
						protection.encrypt(key, buffer, 0, bufferPos );
				 } else {
						protection.encryptWithSessionKey(buffer, 0, bufferPos );
				 }
				 // now write the buffer, and start back at the beginning
				 outputStream.write(buffer, 0, bufferPos);
			bufferPos = 0;
		  }
   }
}
