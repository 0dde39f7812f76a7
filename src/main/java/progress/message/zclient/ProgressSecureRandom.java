package progress.message.zclient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Random;

/*
 * This is our secure random number generator.  If java.security.SecureRandom
 * is available to us, we use it.  If we don't find this class, we'll try to
 * create an instance of com.rsa.jsafe.SecureRandom and seed it.
 * 
 */

public final class ProgressSecureRandom 
{
   private final static boolean debugOn = false;
   /**
    * Null when neither provider could be loaded. The instance methods then throw
    * NullPointerException, while theSecureRandom() falls back.
    */
   private final static Random secureRandom;

   static Class byteArrayClass;

   /**
    * Any Throwable from the first provider, not just a missing class, moves on to the second
    * provider.
    */
   static 
   { 
      Random rand; 

      try 
      { 
         Class thisClass; 
         Constructor constructor; 
         Object[] args;

         thisClass   = Class.forName( "java.security.SecureRandom" );
         // Let SecureRandom seed itself; a time-based seed alone would be predictable.
         constructor = thisClass.getDeclaredConstructor(new Class[0]);

         args        = new Object[0];
         rand = (Random)constructor.newInstance(args);
      } 
      catch(Throwable t)
      { 
         // try RSA Class file
         try
         {
            Class thisClass1, thisClass2;
            Method method;
            Class[] argTypes;
            Object[] args1, args2; 
            Random lsr = null;
            
            // The second provider is built with its static getInstance and then seeded with the
            // current time as 8 bytes.
            thisClass1 = Class.forName( "com.rsa.jsafe.SecureRandom" );
            thisClass2 = Class.forName( "java.lang.String" );

            argTypes    = new Class[] { thisClass2, thisClass2 };
            args1       = new Object[] { "SHA1Random", "Java" };
            method      = thisClass1.getMethod("getInstance",argTypes);
            // Since getInstance is a static method, an object of this class is
            // not required; hence, null is passed in the first parameter
            lsr         = (Random) method.invoke(null,args1);
            
            if( byteArrayClass == null )
            {
               // "[B" is the JVM name for byte[], needed to find the seed(byte[]) method by
               // reflection.
               byteArrayClass = loadClass( "[B" );
            }
            argTypes    = new Class[] { byteArrayClass };
            method      = thisClass1.getMethod("seed",argTypes);
            args2       = new Object[] {convertLongToByteArray(System.currentTimeMillis())};
            method.invoke(lsr,args2);
            rand = lsr;
         }
         catch(Throwable t1)
         {
            // None of the SecureRandom classes were found
            rand = null;
         }
      } 
      // Assigned exactly once here, whichever branch succeeded.
      secureRandom = rand;
   } // static initialization block


   //------------------------------------------------------------------------
   /** <em>package visibility</em><p>
    * <code>loadClass()</code> loads a class by name, turning a
    * ClassNotFoundException into a NoClassDefFoundError.
    * 
    */
   static Class 
      loadClass( String className )
   {
      Class theClass;

      try
      {
         theClass = Class.forName(className);
      }
      catch(ClassNotFoundException cnfe)
      {
         // Turned into an Error so callers need no throws clause; the static initializer's
         // Throwable handler still catches it.
         throw new NoClassDefFoundError( cnfe.getMessage());
      }
      return( theClass );
   } // loadClass( String )

   /*
    * Long to byte array conversion
    *
    * @param The long integer that is to be converted
    * @return A byte array representation after conversion is performed 
    */

   public static byte[] convertLongToByteArray( long value )
   {
      // Big-endian, most significant byte first. For example, 0x0102030405060708L gives
      // {1,2,3,4,5,6,7,8}.
      byte[] lArray = new byte[8];
      lArray[0] = (byte)(value >>> 56);
      lArray[1] = (byte)(value >>> 48);
      lArray[2] = (byte)(value >>> 40);
      lArray[3] = (byte)(value >>> 32);
      lArray[4] = (byte)(value >>> 24);
      lArray[5] = (byte)(value >>> 16);
      lArray[6] = (byte)(value >>> 8);
      lArray[7] = (byte)value;
      return lArray;
   }
   
   public void nextBytes(byte[] bytes)
   {
      secureRandom.nextBytes(bytes);
   }

   public double nextDouble()
   {
      return secureRandom.nextDouble();
   }

   public float nextFloat()
   {
      return secureRandom.nextFloat();
   }

   public double nextGaussian()
   {
      return secureRandom.nextGaussian();
   }
                                                                                
   public int nextInt()
   {
      return secureRandom.nextInt();
   }

   public long nextLong()
   {
      return secureRandom.nextLong();
   }

   public static java.util.Random theSecureRandom()
   {
      // Without a provider, every call returns a new time-seeded java.util.Random; otherwise it
      // always returns the same shared instance.
      return (secureRandom != null)
         ? secureRandom
         : new Random(System.currentTimeMillis());
   }

} // public final class ProgressSecureRandom 
//EOF
