/*
 * Runs GSSNameFormUtil's built-in self test and checks how it splits user@realm names that contain
 * an escaped at sign.
 */
package com.borland.security.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GSSNameFormUtilTest {

    @Test
    void selfTestPassesEveryCase() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // main reports on standard output, so the output is captured; the finally block restores
        // System.out even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            GSSNameFormUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        // With limit -1, trailing empty pieces are kept, so the piece count minus one equals the
        // number of matches. For example, "xTest passedyTest passed" splits into 3 pieces, which
        // counts 2 matches; here 6 are required.
        assertEquals(6, printed.split("Test passed", -1).length - 1);
        assertFalse(printed.contains("failed"));
    }

    @Test
    void escapedAtStaysInTheUserAndASecondAtIsRefused() {
        // The backslash-escaped at sign stays in the user part without its escape, and only the
        // unescaped one separates the realm; a second unescaped at sign is rejected.
        assertArrayEquals(new String[] {"a@b", "R"}, GSSNameFormUtil.decode("a\\@b@R".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> GSSNameFormUtil.decode("a@b@R".getBytes(StandardCharsets.UTF_8)));
    }
}
