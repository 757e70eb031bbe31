/*
 * Tests HttpAsyncClientFactory against two JDK HttpServer instances on loopback, one acting as
 * origin and one as proxy. Each server replies with its own name and the request-line URI. A
 * response therefore shows which server answered and whether the URI was absolute, as it is when a
 * request goes through a proxy. Each factory is used in the order init, getObject, destroy. The
 * tests cover a GET through AsyncRestTemplate, a direct execute on the client, and routing where
 * HttpProxyConfig exempts listed hosts.
 */
package com.belnovik.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovik.io.endpoint.http.HttpProxyConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.HttpComponentsAsyncClientHttpRequestFactory;
import org.springframework.web.client.AsyncRestTemplate;

class HttpAsyncClientFactoryTest {

    private HttpServer origin;
    private HttpServer proxy;

    /**
     * A server on 127.0.0.1 that answers with its name and the URI of the request line.
     */
    private static HttpServer server(String name) throws Exception {
        // Port 0 asks for a free port, which the tests read back through getAddress; a backlog of
        // 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (name + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response goes out with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @BeforeEach
    void start() throws Exception {
        // Fresh servers for every test are stopped afterwards with no delay, so no test sees
        // another's connections.
        origin = server("origin");
        proxy = server("proxy");
    }

    @AfterEach
    void stop() {
        origin.stop(0);
        proxy.stop(0);
    }

    private static String get(HttpAsyncClientFactory factory, String url) throws Exception {
        // init must run before getObject; destroy sits in finally so the client is released even
        // when the request fails.
        factory.init();
        try {
            AsyncRestTemplate template =
                    new AsyncRestTemplate(new HttpComponentsAsyncClientHttpRequestFactory(factory.getObject()));
            return template.getForEntity(url, String.class).get().getBody();
        } finally {
            factory.destroy();
        }
    }

    @Test
    void pooledClientReachesTheServer() throws Exception {
        int port = origin.getAddress().getPort();

        assertEquals("origin /page", get(new HttpAsyncClientFactory(5000), "http://127.0.0.1:" + port + "/page"));
    }

    @Test
    void injectedClientExecutesRequestsAfterInit() throws Exception {
        HttpAsyncClientFactory factory = new HttpAsyncClientFactory(5000);
        factory.init();
        try {
            HttpGet request = new HttpGet("http://127.0.0.1:" + origin.getAddress().getPort() + "/direct");
            // The client is used without Spring, executing with a null callback and blocking on
            // the returned future.
            HttpResponse response = factory.getObject().execute(request, null).get();
            assertEquals("origin /direct", EntityUtils.toString(response.getEntity()));
        } finally {
            factory.destroy();
        }
    }

    @Test
    void acceptedHostsGoThroughTheProxyAndListedHostsGoDirect() throws Exception {
        int port = origin.getAddress().getPort();
        HttpProxyConfig config =
                new HttpProxyConfig("127.0.0.1", proxy.getAddress().getPort(), "LocalHost", "*.0.0.1");

        assertEquals("proxy http://proxied.test/page",
                get(new HttpAsyncClientFactory(5000, config), "http://proxied.test/page"));
        assertEquals("origin /page",
                get(new HttpAsyncClientFactory(5000, config), "http://localhost:" + port + "/page"));
        assertEquals("origin /page",
                get(new HttpAsyncClientFactory(5000, config), "http://127.0.0.1:" + port + "/page"));
    }
}
