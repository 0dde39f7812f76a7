package progress.message.resources;

import static org.junit.Assert.*;

import org.junit.Test;

public class PrAccessorTest {

    @Test
    public void knownKeyGivesBundleTextUnknownGivesKey() {
	assertEquals("An open connection has not been established",
		     progress.message.client.prAccessor.getString("STR008"));
	assertEquals("{0}: encrypt buffers must be the same size",
		     progress.message.crypto.prAccessor.getString("STR001"));
	assertTrue(progress.message.net.ssl.prAccessor.getString("STR001").startsWith("Unable to register trusted CA"));
	assertEquals("NO_SUCH_KEY", progress.message.client.prAccessor.getString("NO_SUCH_KEY"));
	assertEquals("NO_SUCH_KEY", progress.message.crypto.prAccessor.getString("NO_SUCH_KEY"));
	assertEquals("NO_SUCH_KEY", progress.message.net.ssl.prAccessor.getString("NO_SUCH_KEY"));
    }
}
