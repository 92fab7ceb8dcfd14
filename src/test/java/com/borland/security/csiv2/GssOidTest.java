/*
 * Checks the hex encodings that GssOid.main prints for the GSSUP and KRB5 mechanism OIDs by
 * capturing System.out while it runs.
 */
package com.borland.security.csiv2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class GssOidTest {

    @Test
    void mainPrintsTheDerEncodings() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            GssOid.main(new String[0]);
        } finally {
            // Restoring System.out in finally keeps later tests printing to the console even if
            // main throws.
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text.contains("GSSUP = 06 06 67 81 02 01 01 01"), text);
        assertTrue(text.contains("KRB5 = 06 09 2a 86 48 86 f7 12 01 02 02"), text);
    }
}
