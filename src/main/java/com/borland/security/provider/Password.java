package com.borland.security.provider;

import com.mivotro.vbroker.orb.ORB;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;

/**
 * A class to encapsulate the information
 * identifying an authentication
 * request to the authentication vault.
 */

public class Password implements Destroyable {
  private byte[] _password; // The authentication producing artifact
  private VisiPrincipal _visi = null;
  private Realm _realm = null;

  /**
   * Constructor using a password and a Principal
   * @param password The password.
   * @param principal The user Principal.
   */
  public Password(byte[] password, VisiPrincipal principal) {
    // The caller's array is copied, so later changes to it do not reach this object and destroy()
    // does not wipe the caller's bytes. The principal must not be null, and its realm is captured
    // once, here.
    _password = new byte[password.length];
    System.arraycopy(password, 0, _password, 0, _password.length);
    _visi = principal;
    _realm = principal.getRealm();
  }
  public byte[] toByteArray() {
    byte[] r = new byte[_password.length];
    System.arraycopy(_password, 0, r, 0, r.length);
    return r;
  }
  public char[] toCharArray() {
    // The bytes are decoded as UTF-8, as they are written.
    return new String(_password, StandardCharsets.UTF_8).toCharArray();
  }
  public void destroy() throws DestroyFailedException {
    // The bytes are zeroed before the reference is dropped. After this, isDestroyed() is true and
    // equals() returns false, even against itself.
    for (int i = 0; i < _password.length; i++)
      _password[i] = 0;
    _password = null;
  }
  public boolean isDestroyed() {
    return _password == null;
  }
  public VisiPrincipal getPrincipal() {
    return _visi;
  }
  public boolean forRealm(Realm realm) {
    if (realm.equals(_realm))
      return true;
    return false;
  }
  public Realm getRealm() {
    return _realm;
  }
  public String toString() {
    return "Authenticator for " + _visi.getName();
  }
  public boolean equals(Object object) {
    if (object == null || (! (object instanceof Password)))
      return false;
    Password authen = (Password) object;
    if (_password == null || authen._password == null)
      return false;
    // The password bytes and the principal name are compared.
    if (!Arrays.equals(_password, authen._password))
      return false;
    if (! _visi.getName().equals(authen.getPrincipal().getName()))
      return false;
    return true;
  }
  public Object clone() {
    return new Password(_password, _visi);
  }
  public byte[] getEncoded(ORB orb,
                           Codec codec) {
    try {
      // The token carries the CN attribute as UTF-8, the raw password bytes and the realm's
      // exported name.
      InitialContextToken token = new
          InitialContextToken(_visi.getDNAttribute(VisiPrincipal.USER).
                              getBytes("UTF-8"), _password,
                              _realm.getTarget().getEncoded());
      // Any failure here surfaces as a CORBA INTERNAL exception.
      Any any = orb.create_any();
      InitialContextTokenHelper.insert(any, token);
      return codec.encode_value(any);
    }
    catch (Exception e) {
      throw new INTERNAL
          ("Fail to create initial_context_token : " + e.toString());
    }
  }
}
