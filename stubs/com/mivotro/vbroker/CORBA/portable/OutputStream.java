// Stand-in for the host ORB's CDR output stream, which no registry serves: JacORB's CDR stream
// under the host's name.
package com.mivotro.vbroker.CORBA.portable;

import org.jacorb.orb.CDROutputStream;

public class OutputStream extends CDROutputStream {

    public OutputStream(org.omg.CORBA.ORB orb) {
        super(orb);
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return getBufferCopy();
    }

    /** Moves the write position to the offset; what lies past it is written over. */
    public void offset(int offset) {
        skip(offset - size());
    }

    public void destroy() {
        close();
    }
}
