/*
 * Supplies the message table for this package: each entry pairs a key with a TranslatableString
 * built from English text, a second string naming a group such as BlockCipher or KeyTabGen, a
 * number, an empty string and true. prAccessor loads this class by its fully qualified name and
 * fetches entries by key.
 */
package progress.message.crypto;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Because prAccessor names this class by its fully qualified name, renaming or moving it makes
 * every getString call fall back to returning the bare key.
 */
public class prBundle extends ProgressResources {

   double factor = 1.0;
   Locale locale;

   /**
    * Keys STR001 through STR041 are unique, but several texts repeat under different keys (STR003
    * and STR005, STR004 and STR006, STR025 and STR029, STR026 and STR031, STR027 and STR032,
    * STR028 and STR033), and the MD5 entries STR021 to STR024 share their texts with the SHA
    * entries STR038 to STR041, so editing one text leaves its twin unchanged. STR007 starts with a
    * newline and STR020 embeds a newline and a tab, which become part of the returned text. STR020
    * uses three placeholders, {0} to {2}; every other entry uses at most {0}.
    */
   static final Object[][] contents = {
		  {"STR001", new TranslatableString("{0}: encrypt buffers must be the same size",
				 "BlockCipher", 70.0,
				 "", true)
		  }, 
		  {"STR002", new TranslatableString("{0}: decrypt output must be the same size",
				 "BlockCipher", 68.0,
				 "", true)
		  }, 
		  {"STR003", new TranslatableString("{0}: Negative offset not allowed",
				 "BlockCipher", 54.0,
				 "", true)
		  }, 
		  {"STR004", new TranslatableString("{0}: Offset past end of array",
				 "BlockCipher", 49.0,
				 "", true)
		  }, 
		  {"STR005", new TranslatableString("{0}: Negative offset not allowed",
				 "BlockCipher", 54.0,
				 "", true)
		  }, 
		  {"STR006", new TranslatableString("{0}: Offset past end of array",
				 "BlockCipher", 49.0,
				 "", true)
		  }, 
		  {"STR007", new TranslatableString("\nNative Security Library could not be loaded. Pure Java implementation will be used.",
				 "CryptoError", 113.0,
				 "", true)
		  }, 
		  {"STR008", new TranslatableString("Reason = {0}",
				 "CryptoError", 28.0,
				 "", true)
		  }, 
		  {"STR009", new TranslatableString("Class not loaded",
				 "DES", 36.0,
				 "", true)
		  }, 
		  {"STR010", new TranslatableString("Invalid operation: {0}",
				 "DES", 43.0,
				 "", true)
		  }, 
		  {"STR011", new TranslatableString("Hash length incorrect {0}",
				 "HashMD5", 48.0,
				 "", true)
		  }, 
		  {"STR012", new TranslatableString("Hash length incorrect {0}",
				 "HashSHA", 48.0,
				 "", true)
		  }, 
		  {"STR013", new TranslatableString("Usage:",
				 "KeyTabGen", 24.0,
				 "", true)
		  }, 
		  {"STR014", new TranslatableString("Password length should be at least 8",
				 "KeyTabGen", 60.0,
				 "", true)
		  }, 
		  {"STR015", new TranslatableString("KeyTabGen: Generating a DSA key pair..",
				 "KeyTabGen", 64.0,
				 "", true)
		  }, 
		  {"STR016", new TranslatableString("KeyTabGen: Exception in key generation: {0}",
				 "KeyTabGen", 72.0,
				 "", true)
		  }, 
		  {"STR017", new TranslatableString("KeyTabGen: Exception while encrypting pwd: {0}",
				 "KeyTabGen", 76.0,
				 "", true)
		  }, 
		  {"STR018", new TranslatableString("KeyTabGen: Exception while saving pwd: {0}",
				 "KeyTabGen", 70.0,
				 "", true)
		  }, 
		  {"STR019", new TranslatableString("KeyTabGen: Exception while saving keys: {0}",
				 "KeyTabGen", 72.0,
				 "", true)
		  }, 
		  {"STR020", new TranslatableString("KeyTabGen: DSA key pair saved in {0} and {1}, \n\t   and Password in {2}",
				 "KeyTabGen", 94.0,
				 "", true)
		  }, 
		  {"STR021", new TranslatableString("failed to return native {0} implementation...",
				 "MD5", 75.0,
				 "", true)
		  }, 
		  {"STR022", new TranslatableString("returning Java {0} implementation...",
				 "MD5", 60.0,
				 "", true)
		  }, 
		  {"STR023", new TranslatableString("ascii to hex failed",
				 "MD5", 37.0,
				 "", true)
		  }, 
		  {"STR024", new TranslatableString("hex to ascii failed",
				 "MD5", 37.0,
				 "", true)
		  }, 
		  {"STR025", new TranslatableString("Cannot hash a null string",
				 "MessageDigest", 48.0,
				 "", true)
		  }, 
		  {"STR026", new TranslatableString("Negative length",
				 "MessageDigest", 34.0,
				 "", true)
		  }, 
		  {"STR027", new TranslatableString("Negative offset",
				 "MessageDigest", 34.0,
				 "", true)
		  }, 
		  {"STR028", new TranslatableString("Offset past end of data",
				 "MessageDigest", 45.0,
				 "", true)
		  }, 
		  {"STR029", new TranslatableString("Cannot hash a null string",
				 "MessageDigest", 48.0,
				 "", true)
		  }, 
		  {"STR030", new TranslatableString("Cannot hash a null array",
				 "MessageDigest", 46.0,
				 "", true)
		  }, 
		  {"STR031", new TranslatableString("Negative length",
				 "MessageDigest", 34.0,
				 "", true)
		  }, 
		  {"STR032", new TranslatableString("Negative offset",
				 "MessageDigest", 34.0,
				 "", true)
		  }, 
		  {"STR033", new TranslatableString("Offset past end of data",
				 "MessageDigest", 45.0,
				 "", true)
		  }, 
		  {"STR034", new TranslatableString("Unknown operation: {0}",
				 "MessageProtection", 43.0,
				 "", true)
		  }, 
		  {"STR035", new TranslatableString("Supplied buffer too short",
				 "MessageProtection", 48.0,
				 "", true)
		  }, 
		  {"STR036", new TranslatableString("bits must be 56, 40 or 0",
				 "MessageProtection", 46.0,
				 "", true)
		  }, 
		  {"STR037", new TranslatableString("Class not loaded",
				 "NativeCrypto", 36.0,
				 "", true)
		  }, 
		  {"STR038", new TranslatableString("failed to return native {0} implementation...",
				 "SHA", 75.0,
				 "", true)
		  }, 
		  {"STR039", new TranslatableString("returning Java {0} implementation...",
				 "SHA", 60.0,
				 "", true)
		  }, 
		  {"STR040", new TranslatableString("ascii to hex failed",
				 "SHA", 37.0,
				 "", true)
		  }, 
		  {"STR041", new TranslatableString("hex to ascii failed",
				 "SHA", 37.0,
				 "", true)
		  }, 
   };

   /**
    * Returns the static table itself, not a copy, so every instance and caller shares one array
    * and any change made through it is visible to all of them.
    */
   public Object[][] getContents() {
		  return contents;
   }


}
