/*
 * Checks AppRole's bit-mask form: a role set maps to a long and back unchanged, and bits with no
 * role are dropped on the way back.
 */
package com.belnovik.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AppRoleTest {

    @Test
    void rolesRoundTripThroughTheirBinaryForm() {
        Set<AppRole> roles = EnumSet.of(AppRole.ADMIN, AppRole.CLIENT_APP, AppRole.OPTIONS);

        long binary = AppRole.toBinaryForm(roles);

        assertEquals(0b10101, binary);
        assertEquals(roles, AppRole.fromBinaryForm(binary));
        assertEquals("CLIENT_APP", AppRole.CLIENT_APP.getAuthority());
    }

    @Test
    void unknownBitsAreIgnored() {
        // Of the set bits 1, 5 and 40, only one maps to a role, USER; the rest are ignored rather
        // than rejected.
        assertEquals(EnumSet.of(AppRole.USER), AppRole.fromBinaryForm(0b100010 | 1L << 40));
    }
}
