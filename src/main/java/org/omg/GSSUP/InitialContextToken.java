/*
 * Holds a GSSUP initial context token as three byte arrays and gives it text and equality forms
 * that tolerate re-entry. Both toString and equals keep a per-thread Hashtable, created lazily
 * under a lock on the instance, that records which threads are already inside the call. A nested
 * call from the same thread returns at once instead of recursing.
 */
package org.omg.GSSUP;

import java.util.Hashtable;

public final class InitialContextToken 
  implements org.omg.CORBA.portable.IDLEntity
{
    public byte[] username;
    public byte[] password;
    public byte[] target_name;
    public InitialContextToken() { }
    public InitialContextToken(byte[] username, byte[] password, byte[] target_name) {
	this.username = username;
	this.password = password;
	this.target_name = target_name;
    }

    /**
     * The map is transient, so it is never serialized with the token; it maps each thread
     * currently printing this token to the token.
     */
    private transient Hashtable _printMap = null;
    
    public String toString() {
	StringBuffer buff = new StringBuffer("struct org.omg.GSSUP.InitialContextToken {");
	Thread curThread = Thread.currentThread();
	boolean newMap = false;
	
	synchronized (this) {
	    if (_printMap == null) {
		newMap = true;
		_printMap = new Hashtable();
	    }
	}
	// A thread that is already present is inside an earlier toString of this token, so it gets a
	// truncated "...}" instead of recursing.
	if (newMap || _printMap.get(curThread) == null) {
	    _printMap.put(curThread, this);
	} else {
	    buff.append("...}");
	    return buff.toString();
	}
    
    buff.append("\n");    
    buff.append("byte[] username=");
    buff.append("{");
	// Bytes print as signed decimal values joined by commas, so {1, -2} becomes "{1,-2}"; a null
	// array prints as "{null}".
	if (username != null) {
        for(int i=0; i < username.length; i++ ) {
	        buff.append(username[i]);
	        if(i < username.length-1)
		        buff.append(",");
        }
    } else {
        buff.append(username);
    }
    buff.append("}");
    buff.append(",\n");    
    buff.append("byte[] password=");
    buff.append("{");
	if (password != null) {
        for(int i=0; i < password.length; i++ ) {
	        buff.append(password[i]);
	        if(i < password.length-1)
		        buff.append(",");
        }
    } else {
        buff.append(password);
    }
    buff.append("}");
    buff.append(",\n");    
    buff.append("byte[] target_name=");
    buff.append("{");
	if (target_name != null) {
        for(int i=0; i < target_name.length; i++ ) {
	        buff.append(target_name[i]);
	        if(i < target_name.length-1)
		        buff.append(",");
        }
    } else {
        buff.append(target_name);
    }
    buff.append("}");
    buff.append("\n");    
    // This clears this thread's entry so that a later, separate toString prints in full.
    _printMap.remove(curThread);
    buff.append("}");
    return buff.toString();
}

    private transient Hashtable _cmpMap = null;
    public boolean equals(Object other) {
	if (this == other) {
	    return true;
	}
	if (other == null) {
	    return false;
	}
	
	// handles recursive calls to this method
	Thread curThread = Thread.currentThread();
	boolean newMap = false;
	Object prevObj;
	synchronized (this) {
	    if (_cmpMap == null) {
		newMap = true;
		_cmpMap = new Hashtable();
	    }
	}
	if (newMap) {
	    prevObj = null;
	} else {
	    prevObj = _cmpMap.get(curThread);
	}
	// A thread that is already comparing this token only checks that other is the object it
	// recorded, which stops a cycle from recursing forever.
	if (prevObj != null) {
	    return other == prevObj;
	} else {
	    if (other instanceof InitialContextToken) {
		boolean _ret = true;
		_cmpMap.put(curThread, other);
		InitialContextToken _o = (InitialContextToken)other;
	// Each array is compared by length and then byte by byte, and a later array is checked only
	// while every earlier one matched.
	if ((username.length == _o.username.length)) {
                for (int _p=0; _ret && _p<username.length; _p++)
                    _ret = username[_p] == _o.username[_p];
            } else {
                _ret = false;
            }
            if(_ret) {
	if ((password.length == _o.password.length)) {
                for (int _p=0; _ret && _p<password.length; _p++)
                    _ret = password[_p] == _o.password[_p];
            } else {
                _ret = false;
            }
            if(_ret) {
	        if ((target_name.length == _o.target_name.length)) {
                    for (int _p=0; _ret && _p<target_name.length; _p++)
                        _ret = target_name[_p] == _o.target_name[_p];
                } else {
                    _ret = false;
                }
            }
	}
	// The entry is removed before returning so that this thread's next comparison starts fresh.
	_cmpMap.remove(curThread);
	return _ret;
	    } else {
		return false;
	    }
	}
    }
    
}
