/*
 * Exchanges tokens against the stub service with the base class's user and software properties and
 * no proxy. It checks the token length, the validity time, the caching and the refusal message for
 * a bad password.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class NavExchangeTokenTest extends StubTestBase {
    /**
     * Proxy use is off, so postMessage reads no other field and the null password is never used.
     */
    private final ProxyConfig noProxy = new ProxyConfig(false, false, "http", "localhost", "3128", "", null);

    private String token(NavExchangeToken holder, boolean single) throws Exception {
        // With single set to true a fresh token is requested; with false a cached token may be
        // returned.
        return holder.getExchangeToken(url(), "RI", new UserKeyData(props), new SoftwareData(props), single, noProxy);
    }

    @Test
    public void tokenIsExchangedDecryptedAndCached() throws Exception {
        final NavExchangeToken holder = new NavExchangeToken();
        final String token = token(holder, false);
        assertEquals(32, token.length());
        assertTrue(holder.getValidTo().after(new Date()));
        assertEquals(token, token(holder, false));
        // A single-use request bypasses the cached token and returns a different one.
        assertNotEquals(token, token(holder, true));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheReason() throws Exception {
        // With a wrong password the exchange has to fail with TokenParseException, and its message
        // must carry the service's error code.
        props.setProperty("password", "wrong");
        try {
            token(new NavExchangeToken(), false);
            fail("token exchanged with a wrong password");
        } catch (TokenParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("INVALID_SECURITY_USER"));
        }
    }
}
