package com.borland.security.csiv2;

import java.util.Hashtable;

import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;

/**
 * Valuetype holding the target's quality-of-protection settings. The field order in _read and
 * _write must match the member order in ServerQoPConfigHelper.type().
 */
public abstract class ServerQoPConfig
	implements StreamableValue
{

  /**
 * This field tells whether authentication is disabled on the target object
 * a <code>boolean</code> value
 */
  public boolean disable;
/**
 * This fields contains the Desired transport qop. This qop for this
 * variable will be coded with the SSLTransportOption bit values in
 * SSLTransportServer.idl
 * a <code>short</code> value
 */
  public short transport;
/**
 * This field when set will indicate that the target will
 * accept an Identity assertion of the authenticated client
 * a <code>boolean</code> value
 */
  public boolean supportIdentityAssertion;
/**
 * This field contains a strategy that is used to evaluate incoming credentials
 * a <code>com.borland.security.csiv2.AccessPolicyManager</code> value
 */
  public com.borland.security.csiv2.AccessPolicyManager access_manager;
/**
 * This field controls whether the target trusts the client to issue
 * forwarded credentials
 * a <code>boolean</code> value
 */
  public boolean trustInClient;
/**
 * The csiv2 specification allows for restrictions on forwarding certain
 * identity tokens across realms
 * a <code>String[]</code> value
 */
  public String[] realms;
/**
 * This field refers to the identity token types that are suppported by
 * this target.
 * a <code>short</code> value
 */
  public short requiredIdentityType;
  
  /**
   * Value has no Identity
   */
  public static final short NO_ID = 0;
  
  /**
   * Value has Username Password
   */
  public static final short UP = 1;
  
  /**
   * Value has Public/Private key 
   */
  public static final short PK = 2;
  
  /**
   * Value has either  Public/Private key  or Username Password
   * Not both at the same time
   */
  public static final short UP_OR_PK = 3;
  
  /**
   * Value has both username password and public/private
   * key token
   */
  public static final short UP_AND_PK = 4;
  
  public ServerQoPConfig () {}
  
  /**
   * Per-thread re-entry guard. If the value graph leads back to this instance, the thread that is
   * already printing it emits "...}" instead of recursing forever.
   */
  private transient Hashtable _printMap = null;
  
  public String toString()
  {
	StringBuffer _printSB = new StringBuffer("valuetype com.borland.security.csiv2.ServerQoPConfig {");
	Thread _printCurThd = Thread.currentThread();
	boolean _isPrintMapOwner = false;
	// The thread that creates the map skips the re-entry check, since the map is empty at that
	// point.
	if (_printMap == null) {
		synchronized (this) {
			if (_printMap == null) {
				_isPrintMapOwner = true;
				_printMap = new Hashtable();
			}
		}
	}
	if (!_isPrintMapOwner && _printMap.get(_printCurThd) != null) {
		_printSB.append("...}");
		return _printSB.toString();
	} else {
		_printMap.put(_printCurThd, this);
	}
	_printSB.append("\n");
	_printSB.append("boolean disable=");
	_printSB.append(this.disable);
	_printSB.append(",\n");
	_printSB.append("short transport=");
	_printSB.append(this.transport);
	_printSB.append(",\n");
	_printSB.append("boolean supportIdentityAssertion=");
	_printSB.append(this.supportIdentityAssertion);
	_printSB.append(",\n");
	_printSB.append("com.borland.security.csiv2.AccessPolicyManager access_manager=");
	_printSB.append(this.access_manager);
	_printSB.append(",\n");
	_printSB.append("boolean trustInClient=");
	_printSB.append(this.trustInClient);
	_printSB.append(",\n");
	_printSB.append("java.lang.String[] realms=");
	_printSB.append("{");
	if (realms != null) {
		for (int _printi0 = 0; _printi0 < realms.length; _printi0++) {
			_printSB.append(realms[_printi0] != null ? new StringBuffer().append('"').append(realms[_printi0]).append('"').toString() : null);
			if (_printi0 < realms.length - 1) {
				_printSB.append(",");
			}
		}
	} else {
		_printSB.append(realms);
	}
	_printSB.append("}");
	_printSB.append(",\n");
	_printSB.append("short requiredIdentityType=");
	_printSB.append(this.requiredIdentityType);
	_printSB.append("\n");
	// Removing the entry lets later calls on the same thread print in full again.
	_printMap.remove(_printCurThd);
	_printSB.append("}");
	return _printSB.toString();
  }


  /**
   * Cycle guard for equals, keyed by thread like the one for toString.
   */
  private transient Hashtable _cmpMap = null;

  public boolean equals(Object value)
  {
    if (this == value) {
        return true;
    }
    if (value == null) {
        return false;
    }
    Thread _cmpCurThd = Thread.currentThread();
    boolean _isCmpMapOwner = false;
    if (_cmpMap == null) {
        synchronized (this) {
            if (_cmpMap == null) {
                _isCmpMapOwner = true;
                _cmpMap = new Hashtable();
            }
        }
    }
    // On re-entry, the comparison is true only if the other side is the object this one is already
    // being compared with.
    if (!_isCmpMapOwner) {
        Object _cmpMapValue = _cmpMap.get(_cmpCurThd);
        if (_cmpMapValue != null) {
            return value == _cmpMapValue;
        }
    }

    // The thread is recorded only after the type check passes, so an early false leaves no entry
    // behind.
    if (!(value instanceof com.borland.security.csiv2.ServerQoPConfig)) {
        return false;
    }
    else {
        _cmpMap.put(_cmpCurThd, value);
    }

      com.borland.security.csiv2.ServerQoPConfig that = (com.borland.security.csiv2.ServerQoPConfig)value;
      boolean _result = true;
       if (_result && this.disable == that.disable) {
      	        _result = true;
       }
       else {
      	        _result = false;
       }
       if (_result && this.transport == that.transport) {
      	        _result = true;
       }
       else {
      	        _result = false;
       }
       if (_result && this.supportIdentityAssertion == that.supportIdentityAssertion) {
      	        _result = true;
       }
       else {
      	        _result = false;
       }
       // access_manager and each realms element compare null-safely: null equals only null, and
       // otherwise their own equals decides.
       if (_result && (this.access_manager == that.access_manager || this.access_manager != null && that.access_manager != null && this.access_manager.equals(that.access_manager))) {
      	        _result = true;
       }
       else {
      	        _result = false;
       }
       if (_result && this.trustInClient == that.trustInClient) {
      	        _result = true;
       }
       else {
      	        _result = false;
       }
       if (_result) {
      	        _result = this.realms == that.realms || this.realms != null && that.realms != null && this.realms.length == that.realms.length;
      	        if (_result && this.realms != null) {
      	        	    for (int _i0 = 0; _result && _i0 < this.realms.length; _i0++) {
      	        	        _result = this.realms[_i0] == that.realms[_i0] || this.realms[_i0] != null && that.realms[_i0] != null && this.realms[_i0].equals(that.realms[_i0]);
      	        	    }
      	        }
       }
       if (_result && this.requiredIdentityType == that.requiredIdentityType) {
      	        _result = true;
       }
       else {
      	        _result = false;
       }

      _cmpMap.remove(_cmpCurThd);
      return _result;
  }

  public TypeCode _type()
  {
    return com.borland.security.csiv2.ServerQoPConfigHelper.type();
  }

  /**
   * This read order is the wire order and must mirror _write exactly.
   */
  public void _read (InputStream inputStream)
  {
    disable = inputStream.read_boolean();
    transport = inputStream.read_short();
    supportIdentityAssertion = inputStream.read_boolean();
    access_manager = com.borland.security.csiv2.AccessPolicyManagerHelper.read(inputStream);
    trustInClient = inputStream.read_boolean();
    realms = StringSeqHelper.read(inputStream);
    requiredIdentityType = inputStream.read_short();
  }

  public void _write (OutputStream outputStream)
  {
    outputStream.write_boolean(disable);
    outputStream.write_short(transport);
    outputStream.write_boolean(supportIdentityAssertion);
    com.borland.security.csiv2.AccessPolicyManagerHelper.write(outputStream,access_manager);
    outputStream.write_boolean(trustInClient);
    StringSeqHelper.write(outputStream,realms);
    outputStream.write_short(requiredIdentityType);
  }
  
  /**
   * Contains only this type's own id, the same as ServerQoPConfigHelper.id(). The shared array is
   * returned itself, so callers must not modify it.
   */
  private static String[] _truncatable_ids = {
      "IDL:borland.com/csiv2/ServerQoPConfig:1.0"
  };
  
  public String[] _truncatable_ids()
  {
    return _truncatable_ids;
  }
  
}
