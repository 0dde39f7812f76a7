/*
 * processString delegates to the inherited encryptString, and getKeyMaterial returns a fixed
 * 16-byte static array shared by every instance.
 */
package progress.message.crypto;

import java.io.IOException;

final class DesStringCipher extends DESString {

	
   // key material, exactly 16 bytes
   private static final byte [] keyData = {
		  0, 0, 0, 0,
		  0, 0, 0, 0,
		  0, 0, 0, 0,
		  0, 0, 0, 0
   };


   final String processString(String str) throws IOException {
		  return encryptString(str);
   }

   protected byte[] getKeyMaterial() { return keyData; }
}
