/*
 * Checks SubjectUtil's match vectors, their round trip through the byte form, directed-address
 * decoding and the codes of operation segments.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import org.junit.Test;

import progress.message.util.ArrayUtil;
import progress.message.util.StringUtil;

public class SubjectUtilTest {

    @Test
    public void addressFormats() throws Exception {
        String s = "$ISYS.c1.reply.x";
        int[] v = SubjectUtil.computeMatchVector(s);
        // One code per dot-separated segment: four here.
        assertEquals(4, v.length);
        assertTrue(SubjectUtil.Equal(v, SubjectUtil.convertVarFmtToMatchVector(ArrayUtil.IntToByte(v), 0)));
        // The asserts show that 0 yields the whole vector and 2 only its first two codes.
        assertArrayEquals(new int[] {v[0], v[1]}, SubjectUtil.convertVarFmtToMatchVector(ArrayUtil.IntToByte(v), 2));
        assertEquals(s, SubjectUtil.crackDestAddr(StringUtil.stringToUTF(s), 1));
    }

    @Test
    public void operationCodes() {
        // The third segment's code is the operation code.
        assertEquals(SessionConfig.REPLY_SCODE, SubjectUtil.computeMatchVector("$ISYS.c1.reply")[2]);
        assertEquals(SessionConfig.QOPCACHE_SCODE, SubjectUtil.computeMatchVector("$ISYS.c1.QopCache")[2]);
        assertEquals(SessionConfig.SWIZZLE_SCODE, SubjectUtil.computeSCode("a.Swizzle", 2, 9));
        assertFalse(SubjectUtil.Equal(SubjectUtil.computeMatchVector("a.b"), SubjectUtil.computeMatchVector("a.c")));
    }
}
