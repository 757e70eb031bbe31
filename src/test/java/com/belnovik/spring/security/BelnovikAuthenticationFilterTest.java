/*
 * Tests BelnovikAuthenticationFilter with a ProviderManager that holds the test token provider. A
 * request whose X-Auth-Token matches runs the chain with TRUSTED_CLIENT as its only role and the
 * trimmed X-FORWARDED-FOR value as principal, and its session is invalidated. A wrong or missing
 * token answers 401 and skips the chain. An OPTIONS request that carries Origin passes with the
 * OPTIONS role alone. The security context is thread-bound and is cleared after each test.
 */
package com.belnovik.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

class BelnovikAuthenticationFilterTest {

    /**
     * JUnit makes a new test instance per test method, so a null getRequest means the chain was
     * not called in that test.
     */
    private final MockFilterChain chain = new MockFilterChain();

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Each call builds its own filter and manager, so no state carries between requests.
     */
    private MockHttpServletResponse filter(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        BelnovikAuthenticationFilter filter = new BelnovikAuthenticationFilter();
        filter.setAuthenticationManager(
                new ProviderManager(new BelnovikAuthProviderTest.TokenProvider("s3cret")));
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void trustedTokenRunsTheChainAuthenticatedAndInvalidatesTheSession() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/data");
        request.addHeader("X-Auth-Token", "s3cret");
        // The header name is upper case and the value is padded with spaces; the expected
        // principal has neither, so the filter trims the value.
        request.addHeader("X-FORWARDED-FOR", " 192.0.2.10 ");
        MockHttpSession session = new MockHttpSession();
        request.setSession(session);

        filter(request);

        assertEquals(request, chain.getRequest());
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("192.0.2.10", auth.getPrincipal());
        assertEquals(List.of(AppRole.TRUSTED_CLIENT), List.copyOf(auth.getAuthorities()));
        assertTrue(session.isInvalid());
    }

    @Test
    void wrongOrMissingTokenAnswers401AndSkipsTheChain() throws Exception {
        MockHttpServletRequest wrong = new MockHttpServletRequest("GET", "/data");
        wrong.addHeader("X-Auth-Token", "guess");

        assertEquals(401, filter(wrong).getStatus());
        // An OPTIONS request without Origin is refused like a missing token.
        assertEquals(401, filter(new MockHttpServletRequest("OPTIONS", "/data")).getStatus());
        assertNull(chain.getRequest());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    void preflightWithOriginPassesWithTheOptionsRoleAlone() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("OPTIONS", "/data");
        // Origin marks the OPTIONS request as a preflight, which passes without a token.
        request.addHeader("Origin", "https://app.test");

        filter(request);

        assertEquals(request, chain.getRequest());
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        assertEquals(List.of(AppRole.OPTIONS), List.copyOf(auth.getAuthorities()));
    }
}
