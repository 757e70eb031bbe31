/*
 * Spring Security authorities that can be packed into and out of a long bit mask, using one bit
 * per role.
 */
package com.belnovik.spring.security;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

public enum AppRole implements GrantedAuthority {
    ADMIN(0),
    USER(1),
    CLIENT_APP(2),
    TRUSTED_CLIENT(3),
    OPTIONS(4);

    private int bit;

    AppRole(int bit)
    {
        this.bit = bit;
    }

    @Override
    public String getAuthority() {
        // The authority string is the constant's name, for example ADMIN.
        return toString();
    }


    /**
     * Sets one bit per role. For example, {USER, TRUSTED_CLIENT} gives 2 | 8 = 10, and an empty
     * set gives 0.
     */
    public static long toBinaryForm(Set<AppRole> roles) {
        long result = 0;
        for (AppRole role : roles) {
            result |= 1 << role.bit;
        }
        return result;
    }

    public static Set<AppRole> fromBinaryForm(long binaryRoles) {
        Set<AppRole> result = EnumSet.noneOf(AppRole.class);
        for (AppRole role : AppRole.values()) {
            // Bits with no matching role are ignored, so fromBinaryForm(10) returns USER and
            // TRUSTED_CLIENT.
            if ((binaryRoles & (1 << role.bit)) != 0) {
                result.add(role);
            }
        }
        return result;
    }

}
