package com.belnovik.io.endpoint.http;

import java.util.Locale;

/**
 * An HTTP proxy and the hosts that bypass it. A non-proxy entry matches a host name equal to it,
 * ignoring case; an entry starting with '*' matches every host name ending with the rest of it.
 */
public class HttpProxyConfig {

    private final String host;
    private final int port;
    private final String[] nonProxyHosts;

    public HttpProxyConfig(String host, int port, String... nonProxyHosts)
    {
        this.host = host;
        this.port = port;
        this.nonProxyHosts = nonProxyHosts;
    }

    public String host()
    {
        return host;
    }

    public int port()
    {
        return port;
    }

    public boolean shouldProxy(String hostName)
    {
        String name = hostName.toLowerCase(Locale.ROOT);
        for (String entry : nonProxyHosts) {
            String pattern = entry.toLowerCase(Locale.ROOT);
            if (pattern.startsWith("*") ? name.endsWith(pattern.substring(1)) : name.equals(pattern))
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}
