/*
 * Spring factory bean that builds a Netty server SSL context from a certificate file and a private
 * key file. It yields null when either path is empty.
 */
package com.belnovik.spring.security;

import io.netty.handler.ssl.SslContext;

import java.io.File;

import org.springframework.beans.factory.FactoryBean;

public class SslContextFactory implements FactoryBean<SslContext> {

    private final String certPath;
    private final String keyPath;

    public SslContextFactory(String certPath, String keyPath)
    {
        this.certPath = certPath;
        this.keyPath = keyPath;
    }

    @Override
    public SslContext getObject() throws Exception {
        // An empty path for either file means no SSL context: null is returned rather than an
        // exception thrown.
        if (keyPath.isEmpty() || certPath.isEmpty())
            return null;

        File cert = new File(certPath);
        File key = new File(keyPath);

        return SslContext.newServerContext(cert, key);
    }

    @Override
    public Class<?> getObjectType() {
        return SslContext.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
