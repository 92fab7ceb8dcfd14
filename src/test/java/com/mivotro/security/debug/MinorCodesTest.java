/*
 * Checks that a known minor code maps to its message, and that an unlisted code, here 1, gets the
 * fallback text exactly as the code spells it.
 */
package com.mivotro.security.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MinorCodesTest {

    @Test
    void describesKnownAndUnknownCodes() {
        assertEquals("The private key password was incorrect.",
                MinorCodes.getMinorCodeDescription(MinorCodes.INCORRECT_PRIVATE_KEY_PASSWORD));
        assertEquals("Unkown Error", MinorCodes.getMinorCodeDescription(1));
    }
}
