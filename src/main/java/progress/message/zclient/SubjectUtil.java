package progress.message.zclient;

import java.io.UTFDataFormatException;
import java.util.Arrays;

import progress.message.util.ArrayUtil;
import progress.message.util.StringUtil;

/**
 * Subject codes: each dotted part of a subject hashes to an int, and the subject to the vector of
 * its part codes.
 */
public final class SubjectUtil
{
   /**
    * The code of s from index from up to to. The operation names of SessionConfig keep their fixed
    * codes, which InternalHandler and Mgram compare with.
    */
   public static int computeSCode(String s, int from, int to)
   {
      String part = s.substring(from, to);
      // These names are checked before hashing, so they keep their fixed codes whatever their
      // hash.
      if (part.equals(SessionConfig.REPLY_OP))
         return SessionConfig.REPLY_SCODE;
      if (part.equals(SessionConfig.QOPCACHE_OP))
         return SessionConfig.QOPCACHE_SCODE;
      if (part.equals(SessionConfig.SWIZZLE_OP))
         return SessionConfig.SWIZZLE_SCODE;
      // Any other part codes as its String hash, e.g. "ab" gives 97 * 31 + 98 = 3105.
      return part.hashCode();
   }

   public static int[] computeMatchVector(String subject)
   {
      String[] parts = subject.split("\\.", -1);
      int[] codes = new int[parts.length];
      for (int i = 0; i < parts.length; i++)
         codes[i] = computeSCode(parts[i], 0, parts[i].length());
      return codes;
   }

   /**
    * Reads a var-format address: a 2-byte count, then the codes. maxVals above 0 caps the count.
    */
   public static int[] convertVarFmtToMatchVector(byte[] addr, int maxVals)
   {
      // The count is read unsigned, 0 to 65535; code i sits at offset 2 + 4i, e.g. the third code
      // at byte 10.
      int n = ArrayUtil.readShort(addr, 0) & 0xFFFF;
      if ((maxVals > 0) && (maxVals < n))
         n = maxVals;
      int[] codes = new int[n];
      for (int i = 0; i < n; i++)
         codes[i] = ArrayUtil.readInt(addr, 2 + 4 * i);
      return codes;
   }

   /**
    * The subject text of a string-format (1) address; any other address shows as its codes.
    */
   public static String crackDestAddr(byte[] addr, int addrFmt)
   {
      // Every format but 1 is read as var format.
      if (addrFmt != 1)
         return Arrays.toString(convertVarFmtToMatchVector(addr, 0));
      try
      {
         return StringUtil.UTFToString(addr, 0);
      }
      catch (UTFDataFormatException e)
      {
         // Bad UTF yields null.
         return null;
      }
   }

   public static boolean Equal(int[] a, int[] b)
   {
      return Arrays.equals(a, b);
   }
}
