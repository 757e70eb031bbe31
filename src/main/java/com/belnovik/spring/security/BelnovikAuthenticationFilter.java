/*
 * Servlet filter that authenticates each request before the rest of the chain runs. A CORS
 * preflight receives only the OPTIONS role. Every other request goes to the authentication manager
 * as a token made of the client address and the X-Auth-Token header. A failed authentication is
 * sent to the failure handler and the request stops there. Afterwards, in every case, any existing
 * HTTP session is invalidated. setAuthenticationManager has to be called before the first
 * non-preflight request.
 */
package com.belnovik.spring.security;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.web.filter.GenericFilterBean;

public class BelnovikAuthenticationFilter extends GenericFilterBean {


    private static final Logger LOGGER =
            LoggerFactory.getLogger(BelnovikAuthenticationFilter.class);

    private static final String HEADER_X_FORWARDED_FOR = "X-FORWARDED-FOR";
    private static final String HEADER_X_AUTH_TOKEN = "X-Auth-Token";

    private static final EnumSet<AppRole> OPTIONS_AUTHORITIES = EnumSet.of(AppRole.OPTIONS);

    /**
     * With no failure URL set, SimpleUrlAuthenticationFailureHandler answers with a 401 error.
     */
    private AuthenticationFailureHandler failureHandler = new SimpleUrlAuthenticationFailureHandler();

    private AuthenticationManager authManager;

    public AuthenticationManager getAuthenticationManager() {
        return authManager;
    }

    public void setAuthenticationManager(AuthenticationManager manager) {
        this.authManager = manager;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        try {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;

            try {
                authenticateRequest(httpRequest);
            } catch (AuthenticationException e) {
                failureHandler.onAuthenticationFailure(httpRequest, httpResponse, e);
                // The chain is skipped, but the finally block still runs.
                return;
            }
            chain.doFilter(request, response);

        } finally {
            try {
                // getSession(false) only finds an existing session and never creates one.
                HttpSession session = ((HttpServletRequest) request).getSession(false);
                if (session != null) {

                    session.invalidate();
                    LOGGER.debug("Request Session invalidated.");
                }
            } catch (Exception e) {
                LOGGER.error("Failed to invalidate request Session.", e);
            }
        }
    }


    private void authenticateRequest(HttpServletRequest request) throws AuthenticationException {
        LOGGER.debug("Authenticating request..");


        String remoteAddress = request.getRemoteAddr();
        String forwardedFor = request.getHeader(HEADER_X_FORWARDED_FOR);

        if (forwardedFor != null && !forwardedFor.trim().equals("")) {
            remoteAddress = forwardedFor.trim();
        }

        // CORS preflight requests carry no auth token and are let through with a restricted role
        if (HttpMethod.OPTIONS.name().equals(request.getMethod())
                && request.getHeader("Origin") != null) {
            LOGGER.debug("Authenticated OPTIONS request from [{}].", remoteAddress);
            BelnovikAuthentication auth = new BelnovikAuthentication(OPTIONS_AUTHORITIES, remoteAddress);
            // The preflight authentication goes straight into the security context, and the
            // authentication manager is never consulted.
            SecurityContextHolder.getContext().setAuthentication(auth);
            return;
        }


        Authentication token = new UsernamePasswordAuthenticationToken(remoteAddress, request.getHeader(HEADER_X_AUTH_TOKEN));
        // Throws AuthenticationException on failure, which doFilter turns into the failure
        // handler's response.
        Authentication auth = authManager.authenticate(token);
        SecurityContextHolder.getContext().setAuthentication(auth);
        LOGGER.debug("Request authenticated.");
    }
}
