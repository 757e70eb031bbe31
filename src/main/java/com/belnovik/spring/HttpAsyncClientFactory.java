/*
 * Spring factory bean for one shared asynchronous Apache HTTP client. init sets up a pooled
 * connection manager and request timeouts. When a proxy config is given, it also adds a route
 * planner that sends only selected hosts through the proxy. It then builds and starts the client.
 * getObject hands out that client and destroy closes it. Before init runs, getObject returns null.
 */
package com.belnovik.spring;

import com.belnovik.io.endpoint.http.HttpProxyConfig;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

public class HttpAsyncClientFactory implements FactoryBean<HttpAsyncClient> {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(HttpAsyncClientFactory.class);

    /**
     * Allows at most 200 pooled connections overall.
     */
    private static final int MAX_TOTAL = 200;

    /**
     * Allows at most 50 pooled connections to any single route.
     */
    private static final int MAX_PER_ROUTE = 50;

    /**
     * Value in milliseconds. It is the socket timeout for the no-argument constructor, and it is
     * always used for the connect and pool-lease timeouts.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    private final int socketTimeout;

    private final HttpProxyConfig proxyConfig;

    private CloseableHttpAsyncClient client;

    /**
     * Defaults to a 5000 ms socket timeout and no proxy.
     */
    public HttpAsyncClientFactory() {
        this(DEFAULT_TIMEOUT, null);
    }

    public HttpAsyncClientFactory(int socketTimeout) {
        this(socketTimeout, null);
    }

    public HttpAsyncClientFactory(int socketTimeout, HttpProxyConfig proxyConfig) {
        this.socketTimeout = socketTimeout;
        this.proxyConfig = proxyConfig;
    }

    @PostConstruct
    public void init() throws IOReactorException {
        LOGGER.info("Initializing HTTP Client..");

        // DefaultConnectingIOReactor can throw IOReactorException. init passes it on, so bean
        // creation fails.
        PoolingNHttpClientConnectionManager connectionManager =
                new PoolingNHttpClientConnectionManager(new DefaultConnectingIOReactor());

        connectionManager.setMaxTotal(MAX_TOTAL);
        connectionManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);

        // Only the socket timeout comes from the constructor. The connect timeout and the wait for
        // a pooled connection stay at 5000 ms.
        RequestConfig requestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setConnectionRequestTimeout(DEFAULT_TIMEOUT)
                .setConnectTimeout(DEFAULT_TIMEOUT)
                .setSocketTimeout(socketTimeout)
                .build();

        HttpAsyncClientBuilder builder =
                HttpAsyncClients.custom()
                    .setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(requestConfig)
                    .disableCookieManagement();

        if (proxyConfig != null) {
            LOGGER.debug("Will use proxy: {}", proxyConfig);
            builder.setRoutePlanner(new ProxyHttpRoutePlanner(proxyConfig));
        }

        client = builder.build();
        // Started here, so beans that take the client can execute requests at once.
        client.start();

        LOGGER.info("HTTP Client initialized.");
    }

    @PreDestroy
    public void destroy() throws IOException {
        LOGGER.info("Cleaning up HTTP client..");

        // Closes the client that init built and started.
        client.close();

        LOGGER.info("HTTP client cleaned up.");
    }

    @Override
    public HttpAsyncClient getObject() throws Exception {
        return client;
    }

    @Override
    public Class<?> getObjectType() {
        return HttpAsyncClient.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Routes through the proxy only those hosts the proxy config accepts;
     * all others connect directly.
     */
    private static final class ProxyHttpRoutePlanner extends DefaultProxyRoutePlanner {

        private final HttpProxyConfig proxyConfig;

        public ProxyHttpRoutePlanner(HttpProxyConfig proxy) {
            // The parent receives the proxy host and port, and that proxy is used only when
            // determineRoute falls through to super.
            super(new HttpHost(proxy.host(), proxy.port()));
            this.proxyConfig = proxy;
        }


        @Override
        public HttpRoute determineRoute(
                HttpHost host, HttpRequest request, HttpContext context)
                throws HttpException {

            if (!proxyConfig.shouldProxy(host.getHostName())) {
                // Builds a route from the target host alone, with no proxy hop.
                return new HttpRoute(host);
            }

            return super.determineRoute(host, request, context);
        }
    }

}
