package com.borland.security.provider.authz;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The identity a role runs as: "use-caller-identity" or "user@realm". Written as
 * "run-as: alias".
 */
public class RunAsAlias {
    /** Keyword that starts a run-as line in a role. */
    public static final String KEYWORD = "run-as:";

    String _alias;

    public RunAsAlias(String alias) {
        _alias = alias;
    }

    public void write(PrintWriter outs) throws IOException {
        outs.println("    " + KEYWORD + " " + _alias);
    }

    public String toString() {
        return _alias;
    }
}
