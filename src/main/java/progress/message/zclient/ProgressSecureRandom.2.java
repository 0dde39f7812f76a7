package progress.message.zclient;

import java.util.Random;

/**
 * Try to allocate a new SecureRandom. If this fails, fall back to the most
 * secure alternative that's available. 
 * The fallback policy is as follows (in order of preference):
 * 1. SecureRandom of java.security.
 * 2. SecureRandom of com.rsa.
 * 
 */
public final
class ProgressSecureRandom
{

  private static final boolean fallbackAllowed = false;

  private static final Random secureRandom;

    /**
     * Cached byte[] class, looked up once by its name "[B".
     */
    static Class byteArrayClass;

    /**
     * Only for initialization.
     */
    static
    Class classForName(String arg) {
        try {
            return Class.forName(arg);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Convert a long into a byte array.
     */
    public
    static byte [] convertLongToByteArray( long l ) {
	// Big-endian order, so 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
	byte [] result = new byte [ 8 ];
	result[ 0 ] = ( byte )( l >>> 56 );
	result[ 1 ] = ( byte )( l >>> 48 );
	result[ 2 ] = ( byte )( l >>> 40 );
	result[ 3 ] = ( byte )( l >>> 32 );
	result[ 4 ] = ( byte )( l >>> 24 );
	result[ 5 ] = ( byte )( l >>> 16 );
	result[ 6 ] = ( byte )( l >>>  8 );
	result[ 7 ] = ( byte )( l );
	return result;
    }

    /**
     * Allocate the shared random generator; null if no implementation is available.
     */
    static
    {

	Random allocated = null;
	try {
          // Any failure here, including a missing class or constructor, falls through to the
          // second provider. The first provider seeds itself; the second is seeded with the current time as eight bytes.
          allocated =  (Random)Class.forName("java.security.SecureRandom").getDeclaredConstructor(
							new Class[0] ).
                                        newInstance(new Object[0] );
	} catch( Throwable t1 ) {
          try {
	      Class c = Class.forName("com.rsa.jsafe.SecureRandom");
	      allocated =  (Random)c.getMethod("getInstance", new Class [] {
		Class.forName("java.lang.String"),
		Class.forName("java.lang.String")  }).
		invoke( null, new Object[] {"SHA1Random", "Java"} );
	      c.getMethod("seed", new Class[] {Class.forName("[B")} ).
		invoke( allocated, new Object[] {convertLongToByteArray(System.currentTimeMillis())} );
          } catch( Throwable t3 ) {allocated = null;}
	}
	// Null when both attempts failed.
	secureRandom = allocated;	

    }


    public
    void nextBytes(byte bytes[]) { secureRandom.nextBytes(bytes); }

    public
    double nextDouble() { return secureRandom.nextDouble(); }

    public
    float nextFloat() { return secureRandom.nextFloat(); }

    public
    double nextGaussian() { return secureRandom.nextGaussian(); }

    public
    int nextInt() { return secureRandom.nextInt(); }

    public
    long nextLong() { return secureRandom.nextLong(); }

    /**
     * Without a shared generator, every call builds a new Random seeded with the current time.
     */
    public static
    Random theSecureRandom() { return (secureRandom != null) ? secureRandom : new Random(System.currentTimeMillis()); }

}
