/*
 * Base Spring Security provider for tokens whose principal is the client address and whose
 * credential is a shared token. A request passes only when the subclass supplies a non-null
 * trusted token and the credential equals it byte for byte. A passing request is granted
 * TRUSTED_CLIENT. Static helpers give subclasses the current servlet request, whether it arrived
 * over HTTPS, and whether an HTTP method is allowed.
 */
package com.belnovik.spring.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class BelnovikAuthProvider implements AuthenticationProvider {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(BelnovikAuthProvider.class);


    protected static final EnumSet<AppRole> TRUSTED_CLIENT_AUTHORITIES = EnumSet.of(AppRole.TRUSTED_CLIENT);

    protected abstract String getTrustedToken();


    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast holds because supports admits only UsernamePasswordAuthenticationToken and its
        // subclasses.
        UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
        String ipAddress = (String) token.getPrincipal();
        String authToken = (String) token.getCredentials();
        String trustedToken = getTrustedToken();
        if (trustedToken == null)
        {
            LOGGER.debug("Rejecting connection. Authentication token is not set.");
            throw new BadCredentialsException("Access denied.");
        }
        else {
            if (authToken != null
                    && MessageDigest.isEqual(
                            trustedToken.getBytes(StandardCharsets.UTF_8),
                            authToken.getBytes(StandardCharsets.UTF_8))) {
                LOGGER.debug("Authenticated using trusted client authentication token.");
                return new BelnovikAuthentication(TRUSTED_CLIENT_AUTHORITIES, ipAddress);
            }
        }

        // Reached when the credential is null or different. The message matches the one used when
        // no trusted token is set.
        throw new BadCredentialsException("Access denied.");
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    protected static HttpServletRequest request() {
        // Throws IllegalStateException when no request is bound to the current thread.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    protected static boolean isSecure(HttpServletRequest request) {
        if (request.isSecure())
            return true;

        // Also treats a request as secure when a proxy in front marks it as HTTPS through
        // X-Forwarded-Proto.
        if ("https".equals(request.getHeader("X-Forwarded-Proto")))
            return true;

        return false;
    }


    protected static boolean checkMethod(String method, boolean readonly)
    {
        // Unknown method names resolve to null and are refused. For example, checkMethod("POST",
        // true) is false, while checkMethod("POST", false) is true.
        HttpMethod httpMethod = HttpMethod.resolve(method);
        if (httpMethod == null)
            return false;

        if (readonly)
            return HttpMethod.GET.equals(httpMethod) || HttpMethod.HEAD.equals(httpMethod);
        else
            return true;
    }
}
