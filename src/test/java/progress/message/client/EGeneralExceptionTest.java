package progress.message.client;

import static org.junit.Assert.*;

import org.junit.Test;

public class EGeneralExceptionTest {

    @Test
    public void carriesErrorIdAndBundleText() {
	ENetworkFailure e = new ENetworkFailure(176, "x");
	assertEquals(176, e.getErrorId());
	assertEquals("x", e.getMessage());
	assertEquals("An open connection has not been established", new ENotConnected().getMessage());
    }
}
