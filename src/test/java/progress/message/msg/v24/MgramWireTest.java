/*
 * Round-trips version-24 mgrams through their network form: write serialises with
 * writeMgramToNetworkStream, and MgramFactory.createMgram, or a version-24 converter for secured
 * input, parses the bytes back. The tests compare header accessors and the full byte image of
 * every mgram kind, a version mgram and a hand-built frame byte by byte, encrypted and mac'd
 * mgrams under one session key, and the errors raised for a wrong version byte or an unknown type
 * byte. fields masks the expiration so that sent and received images can be compared directly.
 */
package progress.message.msg.v24;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import progress.message.client.EIntegrityCompromised;
import progress.message.crypto.MessageProtection;
import progress.message.crypto.SecureInputStream;
import progress.message.crypto.SecureOutputStream;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.SidebandData;

public class MgramWireTest
{
  private final MgramFactory factory = MgramFactory.getMgramFactory();
  private final MgramCreator creator = new MgramCreator();

  /**
   * Null context, secure stream and protection give the plain, unprotected wire form that
   * factory.createMgram can parse with no further setup.
   */
  static byte[] write(IMgram m) throws Exception
  {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    m.writeMgramToNetworkStream(os, null, null, null);
    return os.toByteArray();
  }

  /** A type-2 message with every optional part set. */
  static Mgram message(MgramCreator creator)
  {
    // Every optional part is set below so that a round trip exercises subject, sideband, body,
    // request reply-to, guaranteed tracking, transaction and expiration together.
    Mgram m = (Mgram) creator.createMgram(true);
    m.setType((byte) 2);
    m.setChannel(7);
    m.setPriority((byte) 9);
    m.setSubject("a.b.c");
    SidebandData sb = new SidebandData();
    sb.getProperties().put("key", "value");
    m.setSidebandData(sb);
    m.setBody(new byte[] {1, 2, 3, 4, 5});
    m.setRequest(77, ArrayUtil.IntToByte(new int[] {11, 12, 13}), "reply.to");
    m.setGuarenteed(0x123456789AL);
    m.setTxn(42);
    // The expiration is a wall-clock time one minute ahead, so the received value can drift;
    // fields masks it and the later check allows 1000 ms.
    m.setTTE(System.currentTimeMillis() + 60000);
    m.sync();
    return m;
  }

  /** The whole mgram as bytes, without the expiration, which is sent as time remaining. */
  static byte[] fields(IMgram m)
  {
    byte[] b = ((Mgram) m).toByteArray();
    // Zeroes the eight bytes at offsets 8 through 15, which the expiration occupies. The reader
    // recomputes an absolute time from the remaining time, so those bytes can differ after a round
    // trip.
    Arrays.fill(b, 8, 16, (byte) 0);
    return b;
  }

  @Test
  public void everyKindComesBackEqual() throws Exception
  {
    // Insertion order is kept, so the kinds are checked, and any failure is reported, in the order
    // they were built.
    Map<String, IMgram> kinds = new LinkedHashMap<String, IMgram>();
    kinds.put("connect", factory.buildConnectMgram(new byte[] {9, 8, 7}, 3));
    IMgram ping = factory.buildPingRequest(new byte[] {0, 0, 0, 0, 0, 0, 1, 2}, 4);
    kinds.put("ping request", ping);
    // The ping reply is built from the parsed ping, so the ping is first written and read back.
    // The later check on its raw body shows that the reply echoes the ping's body.
    kinds.put("ping reply", factory.buildPingReply(factory.createMgram(write(ping))));
    kinds.put("error", factory.buildErrorMgram(-3, 7, null, 5));
    kinds.put("ack", MgramCreator.buildAck(1234567890123L, 99L, (short) -2, true, 555L, true, 66, 6));
    kinds.put("queue ack", creator.buildQAck(17L, 18L, (short) 19, false, 0L, true, 20, 21));
    kinds.put("flow control", creator.buildFlowControlMgram((byte) 5, 8));
    kinds.put("transaction", factory.buildTxnRequest(true, 10, 11, 12L, 9));
    kinds.put("disconnect", creator.buildDisconnectRequest(10, true));
    kinds.put("message", message(creator));
    for (Map.Entry<String, IMgram> e : kinds.entrySet())
    {
      IMgram sent = e.getValue();
      IMgram got = factory.createMgram(write(sent));
      String kind = e.getKey();
      assertEquals(kind, sent.getType(), got.getType());
      // Every kind reads back as version 24 whichever builder made it.
      assertEquals(kind, 24, got.getVersion());
      assertEquals(kind, sent.getChannel(), got.getChannel());
      assertEquals(kind, sent.getPriority(), got.getPriority());
      assertEquals(kind, sent.isRequest(), got.isRequest());
      assertEquals(kind, sent.isReply(), got.isReply());
      // Compares the whole byte image apart from the expiration, so any field the header checks
      // above miss is still covered.
      assertArrayEquals(kind, fields(sent), fields(got));
    }
    IMgram ack = factory.createMgram(write(kinds.get("ack")));
    assertEquals(1234567890123L, ack.getAckHandle().getTrackingNumber());
    assertEquals(99L, ack.getAckHandle().getClientID());
    assertEquals(-2, ack.getAckHandle().getErr());
    assertEquals(555L, ack.getGuarenteedTrackingNum());
    IMgram error = factory.createMgram(write(kinds.get("error")));
    assertEquals(-3, error.getErrorHandle().getErrCode());
    assertEquals(7, error.getErrorHandle().getErrInfo());
    assertEquals(5, factory.createMgram(write(kinds.get("flow control"))).getFlowControlHandle().getMinPriority());
    assertArrayEquals(ping.getRawBody(), factory.createMgram(write(kinds.get("ping reply"))).getRawBody());
    Mgram sent = (Mgram) kinds.get("message"), got = (Mgram) factory.createMgram(write(sent));
    assertEquals("a.b.c", got.getSubject());
    assertEquals("value", got.getSidebandData().getProperties().get("key"));
    // The sideband bytes are copied to offset 3 of a wider array, which checks that fromByteArray
    // starts at the given offset and skips the three leading zero bytes.
    byte[] sideband = got.getSidebandData().toByteArray(), wide = new byte[sideband.length + 3];
    System.arraycopy(sideband, 0, wide, 3, sideband.length);
    SidebandData part = new SidebandData();
    part.fromByteArray(wide, 3, false);
    assertArrayEquals(sideband, part.toByteArray());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, got.getRawBody());
    assertArrayEquals(sent.getReplyToAddress(), got.getReplyToAddress());
    // The reply address set through setRequest as converted ints reads back with format 3.
    assertEquals(3, got.getReplyToAddressFormat());
    assertEquals("reply.to", got.getReplyToAddressString());
    assertEquals(77, got.getReplyToAddressTracking());
    assertEquals(0x123456789AL, got.getGuarenteedTrackingNum());
    assertTrue(got.hasTxn());
    assertEquals(sent.getTTE(), got.getTTE(), 1000);
  }

  /** The session version travels in the version mgram's extension byte. */
  @Test
  public void versionMgramCarriesSessionVersion() throws Exception
  {
    byte[] sent = write(factory.buildVersionMgram(2));
    // Layout: 0x18 is version 24, then type 4 and the mode byte, channel 2 as the big-endian pair
    // 0,2, then flags and 0x80. Twelve zero bytes follow, then route limit 16 at index 19 and the
    // extension byte 23 at index 20, for 21 bytes in all.
    byte[] expected = {0x18, 4, 3, 0, 2, 3, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 23};
    assertArrayEquals(expected, sent);
    IMgram got = factory.createMgram(sent);
    assertEquals(4, got.getType());
    assertEquals(2, got.getChannel());
    assertEquals(23, got.getSessionVersion());
    // Writing the parsed mgram again reproduces the same 21 bytes.
    assertArrayEquals(sent, write(got));
    // Changing only index 20 to 22 changes the reported session version, so the reader takes it
    // from that byte.
    expected[20] = 22;
    assertEquals(22, factory.createMgram(expected).getSessionVersion());
  }

  /** Header, frame and body laid out by hand, against the writer and the reader. */
  @Test
  public void bytesByHand() throws Exception
  {
    byte[] id = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    byte[] dest = {10, 11, 12, 13};
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // type 8; mode: destination format 2, has-ID; channel 0x102; flags: JMS-persistent, successor, transacted
    expected.write(new byte[] {0x18, 8, 0x48, 1, 2, 0x73, (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16});
    // Frame length 31 counts what follows: 16 ID bytes, 4 destination bytes, 4 transaction bytes
    // and 7 body bytes.
    expected.write(new byte[] {0, 0, 0, 31});
    expected.write(id);
    expected.write(dest);
    // Transaction id 42 as a four-byte big-endian int, then the seven body bytes.
    expected.write(new byte[] {0, 0, 0, 42, 1, 2, 3, 4, 5, 6, 7});
    Mgram m = (Mgram) creator.createMgram(true);
    m.setType((byte) 8);
    m.setChannel(0x102);
    m.setDestinationAddressFormat(2);
    m.setDestinationAddress(dest);
    m.setID(id);
    m.setJMSPersistent(true);
    m.setSuccessor(true);
    m.setTxn(42);
    m.setBody(new byte[] {1, 2, 3, 4, 5, 6, 7});
    // The writer's output must equal the hand layout byte for byte.
    assertArrayEquals(expected.toByteArray(), write(m));
    Mgram got = (Mgram) factory.createMgram(expected.toByteArray());
    assertEquals(0x102, got.getChannel());
    assertEquals(2, got.getDestinationAddressFormat());
    assertArrayEquals(dest, got.getDestinationAddress());
    assertArrayEquals(id, got.getID());
    assertTrue(got.isJMSPersistent());
    assertTrue(got.isSuccessor());
    // setMgramSecure was never called, so the mgram reads back as not secure.
    assertFalse(got.isSecure());
    assertTrue(got.hasTxn());
    // The route limit was never set, so the 16 comes from byte 19 of the written header.
    assertEquals(16, got.getRouteLimit());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, got.getRawBody());
  }

  /** Encrypted and mac'd with the session keys; a changed byte fails the mac. */
  @Test
  public void secureMgramsComeBackEqual() throws Exception
  {
    byte[] master = {15, 30, 45, 60, 75, 90, 105, 120, -121, -106, -91, -76, -61, -46, -31, -16};
    // Both protections are initialised with the same session key, one for writing and one for
    // reading, so the reader can undo what the writer does.
    MessageProtection out = new MessageProtection(), in = new MessageProtection();
    byte[] sessionKey = out.generateSessionKey(master, 56);
    // The context carries the digest key and the session key, both derived from the same master
    // bytes.
    ClientSecurityContext ctx = new ClientSecurityContext(null, "u", "a", 1, true, true,
                                                          out.generateDigestKey(master), sessionKey, -1);
    out.init(1, sessionKey);
    in.init(2, sessionKey);
    for (IMgram m : new IMgram[] {message(creator), factory.buildConnectMgram(new byte[] {9, 8, 7}, 3)})
    {
      ((Mgram) m).setMgramSecure(out);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      m.writeMgramToNetworkStream(os, ctx, new SecureOutputStream(os, out, null), out);
      byte[] sent = os.toByteArray();
      // The subject "a.b.c" must not appear anywhere in the raw bytes, which shows that the
      // secured payload is not sent as plaintext.
      assertEquals(-1, new String(sent, "ISO-8859-1").indexOf("a.b.c"));
      Mgram got = (Mgram) read(sent, ctx, in);
      assertTrue(got.isSecure());
      assertArrayEquals(fields(m), fields(got));
      // Flips the low bit of the last byte before the pad, and reading the altered bytes must then
      // fail the mac check.
      sent[sent.length - got.getMessagePad() - 1] ^= 1;
      try
      {
        read(sent, ctx, in);
        fail();
      }
      catch (EIntegrityCompromised e)
      {
      }
    }
  }

  /**
   * Secured input needs the converter to be initialised with the context, the protection and a
   * SecureInputStream over the same byte stream before createMgram reads from it.
   */
  static IMgram read(byte[] sent, ClientSecurityContext ctx, MessageProtection mp) throws Exception
  {
    ByteArrayInputStream is = new ByteArrayInputStream(sent);
    Hashtable<String, Object> params = new Hashtable<String, Object>();
    params.put(MgramConstants.CLIENT_SECURITY_CONTEXT, ctx);
    params.put(MgramConstants.MESSAGE_PROTECTION, mp);
    params.put(MgramConstants.SECURE_INPUT_STREAM, new SecureInputStream(is, mp, null));
    IMgramConverter converter = MgramFactory.getMgramConverter(24);
    converter.initializeConverter(params);
    return converter.createMgram(is);
  }

  @Test
  public void wrongVersionAndUnknownTypeAreRejected() throws Exception
  {
    byte[] b = write(factory.buildConnectMgram(new byte[] {1}, 0));
    byte[] wrongVersion = b.clone();
    // Only the version byte changes, on a clone, so b stays a valid version-24 frame for the type
    // check below.
    wrongVersion[0] = 23;
    try
    {
      factory.createMgram(wrongVersion);
      fail();
    }
    catch (EMgramVersionMismatch e)
    {
      // The exception reports the version found in the frame, 23.
      assertEquals(23, e.getVersion());
    }
    // Type byte 9 on an otherwise valid frame raises a format error that is not a version
    // mismatch.
    b[1] = 9;
    try
    {
      factory.createMgram(b);
      fail();
    }
    catch (EMgramFormatError e)
    {
      assertFalse(e instanceof EMgramVersionMismatch);
    }
  }
}
