package com.belnovik.spring.security;

import java.util.EnumSet;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * An authenticated client: its roles are the authorities and its address is the principal. The
 * token it presented is not kept.
 */
public class BelnovikAuthentication extends AbstractAuthenticationToken {

    private final String address;

    public BelnovikAuthentication(EnumSet<AppRole> roles, String address)
    {
        super(roles);
        this.address = address;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return address;
    }
}
