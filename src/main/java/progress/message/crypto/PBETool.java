/*
 * Encrypts data under an 8-byte DES key derived from a pass phrase, and decrypts it again, either
 * as a command-line tool or through the static readStream and readPBEStream methods. The encrypted
 * form is base64 text of a 4-byte clear length, the DES ciphertext of the zero-padded data, and a
 * 20-byte SHA hash of that padded clear data. On decryption the hash is recomputed over the
 * decrypted bytes, so a wrong pass phrase is reported as a hash mismatch. main fills the option
 * fields through parseArgs, then run picks encryption or decryption and writes the result to the
 * other named file.
 */
package progress.message.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import base64.BASE64Decoder;
import base64.BASE64Encoder;

public class PBETool
{
    /**
     * When false, log prints nothing and fail prints no stack trace.
     */
    private static boolean debug = false;

    private static String encryptMode = "encrypt";
    private static String decryptMode = "decrypt";

    // variables to handle command-line options
    private int           mode     = -1;
    private String        clearTextFile = null;
    private String        encryptedFile = null;
    private String        passPhrase = null;
    private boolean       quietMode = false;
    private boolean       printEncryptedPassPhrase = false;

    /**
     * Set only by parseArgs, so printUsage shows options with an empty prefix if it runs before
     * parseArgs.
     */
    private static String optionPrefix = "";

    /**
     * Shared by all instances and used only by run to print the encoded pass phrase for the x
     * option.
     */
    private static DesStringCipher passPhraseEncoder = new DesStringCipher ();

    /**
     ** Debug helper method
     */
    private static void log(String msg)
    {
        if (debug)
            System.err.println(msg);
    }

    /**
     ** Internal method to decrypt an input stream
     */
    private static byte[] readDecryptedStream(InputStream is, String passPhrase) throws IOException
    {
        // The whole input is base64-decoded at once; the DataInputStream then reads the decoded
        // bytes in the order encryptStream wrote them.
        byte[] Base64DataRead = (new BASE64Decoder()).decodeBuffer(is);
        ByteArrayInputStream bais = new ByteArrayInputStream(Base64DataRead);
        DataInputStream    dis  = new DataInputStream(bais);

        // First field is the clear data length before padding; a negative value means the input
        // was not written by encryptStream.
        int block_size = dis.readInt();

        if (block_size < 0) {
            throw (new IOException("Unable to decrypt data.  Verify that the data is encrypted."));
        }

        int pad = DES.computePad(block_size);

        log("Decrypting: Block size is: " + block_size + " pad is: " + pad);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

        // Ciphertext length is the padded length, from the same computePad call encryptStream
        // used, so both sides agree on where the hash starts.
        int len       = (block_size + pad);
        int totalRead = len;

        byte[] buf    = new byte[1024];

        // Reads exactly len bytes. For a len of 2056 the loop reads 1024, then 1024, then shrinks
        // buf to 8 so the last read cannot reach the hash bytes that follow.
        do 
        {
            if (totalRead < 1024)
                buf = new byte[totalRead];

            int count = dis.read(buf);

            // Ending early leaves totalRead above zero, which the check after the loop reports as
            // corruption.
            if (count <= 0) // break if bad or no data was retrieved
                break;

            baos.write(buf,0,count);

            totalRead -= count;

        } while (totalRead > 0);

        if (totalRead != 0) 
        {
            throw (new IOException("Encrypted data has been corrupted, and cannot be decrypted."));
        }

        byte [] encryptBuf = baos.toByteArray();

        baos.close();

        // The 20 bytes after the ciphertext are the SHA hash appended by encryptStream.
        byte[] embeddedHash = new byte [20];

        int shaCount = dis.read(embeddedHash);

        dis.close();

        if (shaCount != 20) 
        {
            throw (new IOException("Encrypted data has been corrupted, SHA hash data could not be read."));
        }

        // 2 = decrypt mode
        byte[] decItems = desCrypt(2,
                                   deriveKey(passPhrase.getBytes()),
                                   encryptBuf);           

        // Hashes the decrypted data with its padding, which is the same input encryptStream
        // hashed, so the two values match only when the key was right.
        MessageDigest md = new SHA();

        // hash the decrypted data
        md.add(decItems);
        byte[] shaHashBytes = md.digest();

        if (shaHashBytes.length != 20 ||
            embeddedHash.length != 20) {
            throw (new IOException("Error: SHA Message Digest Hash information not available."));
        }

        // Any differing byte throws at once; the log calls print only when debug is set.
        for (int i=0; i<20; i++)
        {
            if (shaHashBytes[i] != embeddedHash[i]) {
                log("HASH:     " + shaHashBytes);
                log("EMBEDDED: " + embeddedHash);
                throw (new IOException("Error: SHA Message Digest Hash does not match original source.  Verify Password used."));
            }
            log("Comparing hash[" + i + "] = " + shaHashBytes[i] + " embedded[" + i + "] = " + embeddedHash[i]);
        }
         
        bais = null;

        dis = null;

        // adjust the decrypt data to remove the padding
        byte [] retBytes = new byte [block_size];
         
        // Drops the pad so the caller gets exactly block_size bytes, the length recorded at the
        // start of the data.
        System.arraycopy(decItems, 0, retBytes, 0, block_size);

        decItems = null;
         
        return retBytes;
    }

    /**
     ** DES encrypt or decrypt a byte array
     */
    private static byte[] desCrypt(int opMode, byte [] key, byte [] clearBytes)
    {
        // opMode 1 encrypts and 2 decrypts; the output has the input's length, so clearBytes must
        // already be padded to the cipher block size.
        DES desObj = new DES();

        desObj.init(opMode,key);

        byte[] output = new byte[clearBytes.length]; // same size as input
      
        desObj.doFinal(clearBytes, 0, clearBytes.length, output, 0);
      
        return(output);
    }

    /**
     ** Return the SHA hash for longBytes
     * @param longBytes byte array
     * @exception Exception
     */
    private static byte[] sha1Hash(byte [] longBytes) throws Exception
    {
        MessageDigest md = null;
         
        // Returns the SHA digest of all of longBytes; deriveKey reads bytes 6 to 13 of it.
        return MessageDigest.hash (longBytes, new SHA());
    }  

    /**
     ** DES encrypt clearData, and return the encrypted stream
     */
    private static byte[] encryptStream(InputStream is, String passPhrase) throws IOException
    {
        byte[] embeddedHash = null; // hash will appear at the end of the cipher text

        // The data length comes from available(), so the stream must report all remaining bytes;
        // for a ByteArrayInputStream that is the array length.
        int   block_size = is.available();
        int   pad        = DES.computePad(block_size);
    
        log("Encrypting: Block size is: " + block_size + " pad is: " + pad);
      
        // Bytes past block_size stay zero and serve as the pad that is both encrypted and hashed.
        byte[] buf = new byte[block_size + pad];
      
        is.read(buf);
        is.close();
    
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream      dos  = new DataOutputStream(baos);
     
        // The unpadded length goes first so readDecryptedStream can size its read and strip the
        // pad.
        dos.writeInt(block_size);

        log("Encryption: writing block size: " + block_size);
      
        // 1 = encrypt mode
        byte [] encIt = desCrypt(1,deriveKey(passPhrase.getBytes()),buf);
      
        // write encrypted clearData 
        dos.write(encIt);
    
        // then create a SHA hash for the clearData
        {
            MessageDigest md = new SHA();

            // hash the padded clear data
            md.add(buf);
       
            buf = null;
                     
            // get sha hash message digest
            embeddedHash = md.digest();
            
            // write out the sha hash  
            dos.write(embeddedHash);
        }
    
        // Length, ciphertext and hash are base64-encoded together, and the text is returned as
        // bytes in the default charset.
        return ((new BASE64Encoder()).encodeBuffer(baos.toByteArray())).getBytes();
    }

    /**
     ** main method, parses the arguments and runs the tool
     */
    public static void main(String[] args)
    {
        PBETool pbeTool = new PBETool();
      
        // parse the command-line arguments
        pbeTool.parseArgs(args);

        // run the tool
        pbeTool.run();
    }

    /**
     ** Return a secret key for the provided pass phrase.
     ** DES uses only 56bits, so just build an 8 byte array.
     */

    static byte[] deriveKey (byte[] pass) 
        throws IOException
    {
        // getBytes uses the platform default charset, so the same pass phrase gives the same key
        // only under the same charset.
        byte[] secretKey = new byte [8];
        try 
        {

            byte [] shaKey = sha1Hash(pass);
            
            // just use bytes 6-13 for the key 
            System.arraycopy(shaKey, 6, secretKey, 0, 8);
        }
        catch (Exception e) 
        {
            // Every failure while hashing is rethrown as IOException so callers handle a single
            // exception type.
            throw (new IOException("error: creating encryption key: " + 
                                   e.toString()));
        
        }
      
        return secretKey;
    }

    /**
     ** Print error message and exit.
     */
    private static void fail(String msg)
    {
        System.err.println(msg);

        if (debug)
            new Exception (msg).printStackTrace(System.err);

        // Exits with status 1, so a call to fail never returns to its caller.
        System.exit(1);
    }

    /**
     ** Handy method to print usage.
     */
    private static void printUsage()
    {
        // build up buffer
        StringBuffer usage = new StringBuffer();

        usage.append("usage: java progress.message.crypto.PBETool (options) ...\n\n");
        usage.append("options:\n");
        usage.append("  " + optionPrefix + "m <mode>              Indicate the mode to run the PBETool.  \n");
        usage.append("                         Mode options are:\n");
        usage.append("                         " + encryptMode + " (default) or " + decryptMode + "\n");
        usage.append("  " + optionPrefix + "c <clear-text-file>   Specify the name of clear-text file.\n");
        usage.append("  " + optionPrefix + "e <encrypted-file>    Specify the name of encrypted file.\n");
        usage.append("  " + optionPrefix + "p <pwd-phrase>        Specify the encryption key phrase.\n");
        usage.append("  " + optionPrefix + "x                     Encrypt pwd-phrase, and send encrypted \n");
        usage.append("                         version to standard output.\n");
        usage.append("  " + optionPrefix + "h                     This help screen.\n");
      
        // print buffer out to standard error
        System.err.println(usage);
    }

    /**
     * Return the decrypted contents of the given file
     */
    public static byte [] readPBEStream (String fileName, String passPhrase) throws IOException
    {
        // Decrypts the named file, which must hold text in the format encryptStream produces.
        byte[] streamBytes = null;

        log("Opening input file: " + fileName);

        FileInputStream  fis = new FileInputStream(fileName);

        streamBytes = readDecryptedStream (fis, passPhrase);

        fis.close();

        return streamBytes;
    }

    /**
     * read a PBE protected byte array
     */
    public static byte[] readPBEStream(byte[] clearData, String passPhrase) throws IOException
    {
        byte[] streamBytes = null;

        log("Opening byte array input stream");

        // Despite the parameter name, clearData must hold encrypted base64 text for decryption to
        // succeed.
        ByteArrayInputStream  bais = new ByteArrayInputStream(clearData);

        streamBytes = readDecryptedStream (bais, passPhrase);

        bais.close();
        bais = null;

        return streamBytes;
    }

    /**
     * Return the encrypted contents of the given file
     */
    public static byte [] readStream (String fileName, String passPhrase) throws IOException
    {
        // Despite the name, this encrypts the named file and returns the base64 result.
        byte[] streamBytes = null;

        log("Encrypting input file: " + fileName);

        FileInputStream  fis = new FileInputStream(fileName);

        streamBytes = encryptStream (fis, passPhrase);

        // Close the input stream
        fis.close();

        return streamBytes;
    }


    /**
     * encrypt a protected byte array
     */
    public static byte[] readStream(byte[] clearData, String passPhrase) throws IOException
    {
        byte[] streamBytes = null;

        log("Encrypting clearData byte array ");

        // Encrypts clearData; a ByteArrayInputStream reports the exact array length, which
        // encryptStream needs.
        ByteArrayInputStream  bais = new ByteArrayInputStream(clearData);

        streamBytes = encryptStream (bais, passPhrase);

        bais.close();
        bais = null;

        return streamBytes;
    }
    /**
     ** encrypt or decrypt according to the parsed options
     */
    void run()
    {
        byte[] bytesToWrite = null;

        try 
        {
            // check to see if we are doing encryption or decryption
            if (mode == 2)
            {
                // Mode 2 decrypts encryptedFile; the result is written to clearTextFile further
                // down.
                bytesToWrite = readPBEStream (encryptedFile, passPhrase);
            }
            else
            {
                // Encryption runs only when file names were given; the x option alone just prints
                // the encoded pass phrase.
                if (clearTextFile != null)
                    bytesToWrite = readStream (clearTextFile, passPhrase);

                // we may want to encrypt the passPhrase, and output to stdout
                if (printEncryptedPassPhrase)
                {
                    // processString output goes to standard output, apart from the encrypted file.
                    System.out.println (passPhraseEncoder.processString(passPhrase));
                }
            }
        }
        catch (IOException e)
        {
            fail("Error: Unable to open file: " + ((mode == 2) ? encryptedFile : clearTextFile) + ": " + e.getMessage());
        }

        // Nothing was produced, as with the x option and no files, so no output file is opened.
        if (bytesToWrite == null)
            return;
            
        try 
        {
            log("Opening output file: " + (mode == 1 ? encryptedFile : clearTextFile));

            // After parseArgs mode is 1 or 2, so mode 1 writes the encrypted file and mode 2
            // writes the clear-text file.
            FileOutputStream  fos = new FileOutputStream(mode==1?encryptedFile:clearTextFile);
		    
            fos.write (bytesToWrite);

            fos.close();
        }
        catch (IOException e)
        {
            if (debug)
                e.printStackTrace();

            fail("Error: Unable to open file: " +
                 (mode == 1 ? encryptedFile : clearTextFile) + ": " + e.getMessage());
        }
    }

    /** 
     * Parse command line args to determine what cmd settings are being given
     */
    private void parseArgs(String[] args)
    {

        // choose the option prefix for the platform
        if (File.separator.equals("/")) // nix?
            optionPrefix = "-";
        else
            optionPrefix = "/";

        // Each option that takes a value checks that a next argument exists and does not start
        // with the prefix, so a value beginning with the prefix is rejected as missing.
        for (int i = 0; i < args.length; i++) 
        {
            String arg = args[i];
   
            // Mode words are matched without regard to case; anything else ends the program
            // through fail.
            if (arg.equals(optionPrefix + "m")) 
            {
                if (i == args.length-1 || args[i+1].startsWith(optionPrefix))
                {
                    fail("error: missing mode option");
                }
                arg = args[++i];

                // 1 = encrypt, 2 = decrypt
                if (arg.equalsIgnoreCase(encryptMode))
                    mode = 1;
                else if (arg.equalsIgnoreCase(decryptMode))
                    mode = 2;
                else 
                {
                    fail("error: invalid mode option specified: " + arg);
                }

                log("Mode is set to: " + mode);
            } 
            else if (arg.equals(optionPrefix + "c"))
            {
                if (i == args.length-1 || args[i+1].startsWith(optionPrefix))
                {
                    fail("error: missing clear-text file name");
                }
                arg = args[++i];
                clearTextFile = arg;

                log("Input is set to: " + clearTextFile);
            }
            else if (arg.equals(optionPrefix + "e"))
            {
                if (i == args.length-1 || args[i+1].startsWith(optionPrefix))
                {
                    fail("error: missing encrypted file name");
                }
                arg = args[++i];
                encryptedFile = arg;

                log("Output is set to: " + encryptedFile);
            }
            else if (arg.equals(optionPrefix + "p"))
            {
                if (i == args.length-1 || args[i+1].startsWith(optionPrefix))
                {
                    fail("error: missing encryption key phrase");
                }
                arg = args[++i];
                passPhrase = arg;
            } 
            else if (arg.equals(optionPrefix + "x"))
            {
                printEncryptedPassPhrase = true;
            }
            else if (arg.equals(optionPrefix + "h"))
            {
                // The help option exits with status 1 without checking the remaining arguments.
                printUsage();
                System.exit(1);
            }
            else 
            {
                // Any unknown argument, including a second value after an option, stops parsing
                // and exits.
                System.err.println("error: unexpected argument: " + arg);
                printUsage();
                System.exit(1);
            }
        }

        // now check for valid argument settings
        if (mode == -1)
        {
            // Mode stays -1 unless an m option was given, so a mode is required.
            printUsage();
            fail("error: Must specify ENCRYPT or DECRYPT for mode.");
        }

        if (passPhrase == null)
        {
            printUsage();
            fail("error: Must specify encryption key phrase.");
        }

        // either both file names or neither must be given
        if ((clearTextFile == null && encryptedFile != null) ||
            (clearTextFile != null && encryptedFile == null))
        {
            // A single file name is rejected; giving neither is allowed, for the x option alone.
            printUsage();
            fail("error: Must specify both a clear-text file name and an encrypted file name.");
        }
    }
}
