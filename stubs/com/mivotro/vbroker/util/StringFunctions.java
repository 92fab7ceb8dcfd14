// Stand-in for the host ORB's string helpers, which no registry serves.
package com.mivotro.vbroker.util;

import java.util.StringTokenizer;

public class StringFunctions {

    /** The tokens of s between any of the characters of delims; empty tokens are skipped. */
    public static String[] toStringArray(String s, String delims) {
        StringTokenizer st = new StringTokenizer(s, delims);
        String[] res = new String[st.countTokens()];
        for (int i = 0; i < res.length; i++)
            res[i] = st.nextToken();
        return res;
    }
}
