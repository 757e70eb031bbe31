/*
 * Tests SslContextFactory, which reads a PEM certificate and key from file paths. When both paths
 * are given the result is a server-side Netty SslContext. An empty string for either path gives
 * null. The paths are relative, so the tests must run from the project root.
 */
package com.belnovik.spring.security;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.ssl.SslContext;

import org.junit.jupiter.api.Test;

class SslContextFactoryTest {

    private static final String CERT = "src/test/resources/tls-cert.pem";
    private static final String KEY = "src/test/resources/tls-key.pem";

    @Test
    void pemCertificateAndKeyGiveAServerContext() throws Exception {
        SslContext context = new SslContextFactory(CERT, KEY).getObject();

        assertTrue(context.isServer());
    }

    @Test
    void anEmptyPathGivesNoContext() throws Exception {
        assertNull(new SslContextFactory("", KEY).getObject());
        assertNull(new SslContextFactory(CERT, "").getObject());
    }
}
