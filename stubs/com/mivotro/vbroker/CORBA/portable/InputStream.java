// Stand-in for the host ORB's CDR input stream, which no registry serves: JacORB's CDR stream
// under the host's name.
package com.mivotro.vbroker.CORBA.portable;

import org.jacorb.orb.CDRInputStream;

public class InputStream extends CDRInputStream {

    public InputStream(org.omg.CORBA.ORB orb, byte[] buf) {
        super(orb, buf);
    }

    /** Sets the byte order: true for little endian. */
    public void byteOrder(boolean littleEndian) {
        setLittleEndian(littleEndian);
    }

    public void destroy() {
        close();
    }
}
