package com.borland.security.provider.authz;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A part of a rolemap; keeps the comment and blank lines read before it.
 */
public class Element {
    /** Lines read before this element, each ending in a line break, or null. */
    protected String _text;

    /**
     * Writes the lines read before this element.
     */
    public void write(PrintWriter outs) throws IOException {
        if (_text != null)
            outs.print(_text);
    }
}
