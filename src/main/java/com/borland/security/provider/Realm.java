package com.borland.security.provider;

import com.borland.security.csiv2.GSSNTExportedName;
import com.borland.security.csiv2.GSSNTExportedNameImpl;
import com.borland.security.csiv2.GssOid;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;

import org.omg.CORBA.BAD_PARAM;

/**
 * Class to manage authentication realms per GSSUP specification.
 * It encapsulate also <code>GSSNTExportedName</code> as required
 * by GSSUP, and can be converted into a <code>String</code>
 * for convenience and be used as a <code>Principal</code>.
 */
public class Realm implements Principal, Serializable {
  private String _name = null;
  private transient String _suform = null;
  private transient GSSNTExportedNameImpl _target;
  /**
   * Constructor using <code>GSSNTExportedName</code>
   * @param target The <code>GSSNTExportedName</code>
   */
  public Realm(GSSNTExportedName target) {
    _target = (GSSNTExportedNameImpl) target;
    // The name bytes are expected to start with '@'.
    byte[] atrealm = _target.getName(); // depending on OID if
    // there a leading @
    try {
      _suform = new String(atrealm, "UTF-8");
    }
    catch(UnsupportedEncodingException uee) {
      ;
    }
    // For example, the bytes "@corp" give _suform "@corp" and _name "corp". A name without the
    // leading '@' is rejected with BAD_PARAM.
    if(! _suform.startsWith("@"))
      throw new BAD_PARAM("Not a target_name");
    _name = _suform.substring(1);
  }
  /**
   * Constructor using the realm name only
   * @param realm The realm.
   */
  public Realm(String realm) {
    _name = realm;
    init();
  }
  private void init() {
    // For example, "corp" becomes "@corp", which is wrapped as a GSSUP exported name.
    _suform = '@' + _name;
    try {
      byte[] suform = _suform.getBytes("UTF-8");
      _target = new GSSNTExportedNameImpl(GssOid.GSSUP, suform);
    }
    catch(UnsupportedEncodingException uee) {
      ;
    }
  }
  private void readObject(ObjectInputStream in)
      throws IOException
  {
    try {
      in.defaultReadObject();
    }
    catch(ClassNotFoundException cnfe) {
    }
    // _suform and _target are transient, so only _name is serialized. Both are rebuilt here from
    // it.
    init();
  }
  public GSSNTExportedName getTarget() {
    return _target;
  }
  public String getName() {
    return _name;
  }
  public String toString() {
    return _suform;
  }
  public GSSNTExportedName export() {
    return _target;
  }
  public byte[] getEncoded() {
    try {
      return _suform.getBytes("UTF-8");
    }
    catch(UnsupportedEncodingException uee) {
      return null;
    }
  }
  public int hashCode() {
    // The hash uses the same field as Realm-to-Realm equality, so equal realms hash alike.
    return _suform.hashCode();
  }
  public boolean equals(Object realm) {
    if(realm == null)
      return false;
    if(realm == this)
      return true;
    if(realm instanceof Realm)
      return _suform.equals(((Realm)realm)._suform);
    if(realm instanceof String) {
      // A String matches in either form, "@corp" or "corp". An empty string throws
      // StringIndexOutOfBoundsException at charAt(0).
      if(((String)realm).charAt(0) == '@')
        return _suform.equals(realm);
      else
        return _name.equals(realm);
    }
    return false;
  }
}
