/*
 * IDL struct pairing an IdentityType with raw identity bytes. toString and equals each keep a
 * lazily created table, keyed by the current thread, that records the object in progress. A
 * reentrant call on the same thread for the same object therefore returns early instead of
 * recursing. The entry is removed on normal return, and both tables are transient.
 */
package com.mivotro.security.CORBAsec;

import java.util.Hashtable;

import org.omg.CORBA.portable.IDLEntity;

public final class Identity implements IDLEntity {

    public IdentityType type;

    public byte[] identityData;

    // Constructors

    public Identity() {
    }  // ctor

    public Identity(IdentityType type, byte[] identityData) {
        this.type = type;
        this.identityData = identityData;
    }  // ctor

    // toString

    private transient Hashtable _printMap = null;

    /**
     * Prints both fields inside braces, with the bytes as signed decimals such as {1,-2} and null
     * data as {null}. A nested call on the same thread for this object prints only an ellipsis.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("struct com.mivotro.security.CORBAsec.Identity {");

        Thread curThread = Thread.currentThread();

        boolean makeNew = false;
        if (_printMap == null) {
            synchronized (this) {
                if (_printMap == null) {
                    _printMap = new Hashtable();
                    makeNew = true;
                }
            }
        }

        // When this call created the table it is still empty, so the lookup is skipped.
        if ((makeNew == false) && (_printMap.get(curThread) != null)) {
            buf.append("...}");
            return buf.toString();
        }

        _printMap.put(curThread, this);

        buf.append('\n');

        // type

        buf.append("com.mivotro.security.CORBAsec.IdentityType type=");
        buf.append(type);
        buf.append(",\n");

        // identityData

        buf.append("byte[] identityData=");
        buf.append('{');
        if (identityData != null) {
            for (int i1 = 0; i1 < identityData.length; i1++) {
                buf.append(identityData[i1]);
                if (i1 < identityData.length - 1)
                    buf.append(',');
            }  // for i1
        } else {
            buf.append(identityData);
        }
        buf.append('}');

        buf.append('\n');

        buf.append('}');

        // Removing the entry lets later calls on this thread print in full.
        _printMap.remove(curThread);

        return buf.toString();
    }  // toString

    // equals

    private transient Hashtable _cmpMap = null;

    /**
     * Types match when both are the same reference or are equal. The data must then have equal
     * length and equal bytes, so {1,2} and {1,3} differ at index 1.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        Thread curThread = Thread.currentThread();

        boolean status = false;
        boolean makeNew = false;

        if (_cmpMap == null) {
            synchronized (this) {
                if (_cmpMap == null) {
                    _cmpMap = new Hashtable();
                    makeNew = true;
                }
            }
        }

        // A nested comparison on the same thread answers whether obj is the object already being
        // compared, without recursing.
        if (makeNew == false) {
            Object pair = _cmpMap.get(curThread);
            if (pair != null) {
                status = (obj == pair);
                return status;
            }
        }

        if (obj instanceof Identity) {
            _cmpMap.put(curThread, obj);

            Identity c = (Identity) obj;
            status = true;


            status =
                    (this.type == c.type) ||
                            ((this.type != null) && (c.type != null) &&
                                    (this.type.equals(c.type)));

            if (status == true) {
                status = (this.identityData.length == c.identityData.length);
                for (int i1 = 0; status && (i1 < this.identityData.length); i1++)
                    status = (this.identityData[i1] == c.identityData[i1]);
            }

            _cmpMap.remove(curThread);
        } else {
            status = false;
        }

        return status;
    }  // equals

}  // class Identity
