/*
 * Tests BelnovikAuthProvider through a subclass that supplies the trusted token, along with its
 * static helpers. authenticate takes a username-password token whose principal is the client
 * address and whose credentials are the presented token. A match yields a BelnovikAuthentication
 * with TRUSTED_CLIENT as its only role and no credentials. A wrong, null or unconfigured token
 * throws BadCredentialsException. The helper test covers isSecure, checkMethod, and request, which
 * reads the current request from RequestContextHolder.
 */
package com.belnovik.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class BelnovikAuthProviderTest {

    /**
     * Plays the caller, whose subclass gives the trusted token.
     */
    static class TokenProvider extends BelnovikAuthProvider {

        /**
         * Null stands for an unconfigured token, which the rejection test uses.
         */
        private final String trustedToken;

        TokenProvider(String trustedToken) {
            this.trustedToken = trustedToken;
        }

        @Override
        protected String getTrustedToken() {
            return trustedToken;
        }
    }

    @Test
    void trustedTokenGivesTrustedClientWithTheAddressAsPrincipal() {
        Authentication auth = new TokenProvider("s3cret")
                .authenticate(new UsernamePasswordAuthenticationToken("192.0.2.10", "s3cret"));

        assertTrue(auth instanceof BelnovikAuthentication);
        assertTrue(auth.isAuthenticated());
        assertEquals("192.0.2.10", auth.getPrincipal());
        assertEquals(List.of(AppRole.TRUSTED_CLIENT), List.copyOf(auth.getAuthorities()));
        // The presented token is not kept on the result, so credentials come back null.
        assertNull(auth.getCredentials());
    }

    @Test
    void wrongMissingOrUnconfiguredTokenIsRejected() {
        assertThrows(BadCredentialsException.class, () -> new TokenProvider("s3cret")
                .authenticate(new UsernamePasswordAuthenticationToken("192.0.2.10", "guess")));
        assertThrows(BadCredentialsException.class, () -> new TokenProvider("s3cret")
                .authenticate(new UsernamePasswordAuthenticationToken("192.0.2.10", null)));
        // With no trusted token configured, even the expected value is rejected.
        assertThrows(BadCredentialsException.class, () -> new TokenProvider(null)
                .authenticate(new UsernamePasswordAuthenticationToken("192.0.2.10", "s3cret")));
    }

    @Test
    void helpersJudgeSchemeMethodAndFindTheCurrentRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertFalse(BelnovikAuthProvider.isSecure(request));
        // The header value is compared case-sensitively: "HTTPS" does not count as secure, while
        // "https" on a fresh request does.
        request.addHeader("X-Forwarded-Proto", "HTTPS");
        assertFalse(BelnovikAuthProvider.isSecure(request));
        // A fresh request is needed because the first one already carries the upper-case header
        // value.
        MockHttpServletRequest forwarded = new MockHttpServletRequest();
        forwarded.addHeader("X-Forwarded-Proto", "https");
        assertTrue(BelnovikAuthProvider.isSecure(forwarded));
        // A request that is itself secure counts regardless of the header.
        request.setSecure(true);
        assertTrue(BelnovikAuthProvider.isSecure(request));

        // The flag selects which method set applies: with true, HEAD passes and POST does not;
        // with false, DELETE passes and the unknown BREW does not.
        assertTrue(BelnovikAuthProvider.checkMethod("HEAD", true));
        assertFalse(BelnovikAuthProvider.checkMethod("POST", true));
        assertTrue(BelnovikAuthProvider.checkMethod("DELETE", false));
        assertFalse(BelnovikAuthProvider.checkMethod("BREW", false));

        // request() reads the thread-bound attributes, which are reset in finally so the binding
        // does not leak to later tests on this thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertSame(request, BelnovikAuthProvider.request());
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
