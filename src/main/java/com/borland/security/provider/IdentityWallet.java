package com.borland.security.provider;

import com.borland.security.Wallet;
import com.borland.security.provider.authn.VisiPrincipal;
import com.borland.security.spi.Privileges;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Holds one identity in one of two forms. A user with a password becomes a PasswordCredential in
 * populateSubject. A user without one becomes Privileges carrying the attributes.
 */
public class IdentityWallet implements Wallet, Serializable {

  /**
   * The user name in cleartext
   */
  private String _user;

  /**
   * The password in cleartext
   */
  private char[] _pass;

  /**
   * The target realm associated with this credential
   */
  private String _realm;

  /**
   * List of attributes associated with the user
   */
  private Map _attributes;
  /**
   * Flag if this credential has been destroyed
   */
  private boolean _destroyed = false;

  /**
   * Construct an IdentityWallet from user name and password
   */
  public IdentityWallet(String user, char[] password, String realm) {
    // The password array is kept by reference, not copied, so destroy() also zeroes the caller's
    // array.
    _user = user; _pass = password; _realm = realm; 
    _attributes = null;
  }

  /**
   * Consruct a new IdentityWallet
   * @param user the user name
   * @param realm the GSSUP realm
   * @param attributes the attributes associated with the user
   */
  public IdentityWallet(String user, String realm, Map attributes) {
    _user = user; _pass = null; _realm = realm;
    _attributes = attributes;
  }

  /**
   * Construct a new IdentityWallet from user name,
   * password and group; the password is not kept
   * 
   * @param user user name
   * @param password user password in cleartext
   * @param realm GSSUP domain or realm
   * @param groups group attribute values
   */
  public IdentityWallet(String user, char[] password, String realm, String[] groups) {
    this(user, realm, groups);
  }

  /**
   * Constructs a new IdentityWallet for use when the username and password have already been
   * authenticated 
   *
   * @param user the user name
   * @param realm the GSSUP realm
   * @param groups group attribute values
   */
  public IdentityWallet(String user, String realm, String[] groups) {
    _user = user; _pass = null; _realm = realm;
    _attributes = new HashMap();
    // Groups are stored as a Set under "group", so duplicates collapse. Null or empty groups leave
    // an empty map, not null.
    if (groups != null && groups.length > 0) {
      Set s = new HashSet();
      for (int i = 0; i < groups.length; i++)
        s.add(groups[i]);
      _attributes.put("group", s);
    }
  }

  public String getUser() {
    return _user;
  }

  public char[] getPassword() {
    return _pass;
  }

  /**
   * Populate the given Subject from this IdentityWallet
   */
  public void populateSubject(Subject s) {

    GSSUPTarget t = new GSSUPTarget(_realm);
    VisiPrincipal u = new UserPrincipal(_user, t);
    s.getPrincipals().add(u);
    // Any earlier PasswordCredential for the same realm is removed first, so this path leaves one
    // per realm.
    if (_pass != null) {
      Iterator i = getPrivateCredentials(s, null).iterator();
      while (i.hasNext()) {
        Object o = i.next();
        if (o instanceof PasswordCredential &&
            ((PasswordCredential) o).target().equals(t)) {
              i.remove();
            }
      }
      getPrivateCredentials(s, null).add(new PasswordCredential(
                _user, _pass, t));
    }
    else {
      Privileges p = new Privileges(u.getName(), s);
      p.setDNAttributes(u.getAsMap());
      if (_attributes != null) {

        Map attrs = new HashMap();
        Iterator i = null;
        i = _attributes.keySet().iterator();
        while (i.hasNext()) {
          String name = (String) i.next();
          // Attribute names must be Strings and are lower-cased. Names differing only in case
          // collapse, and which value survives depends on map iteration order.
          attrs.put(name.toLowerCase(), _attributes.get(name));
        }
        p.getAttributes().putAll(attrs);
      }
      s.getPublicCredentials().add(p);
    }
  }

  public String getTarget() {
    return _realm;
  }

  Map getAttributes() {
    return _attributes;
  }

  /**
   * Needs a "group" entry: without groups, the entry or the whole map is null here, and this
   * throws NullPointerException.
   */
  String [] getGroups() {
    return (String []) ((Set) _attributes.get("group")).toArray(new String [0]);
  }

  /**
   * Destroy this credential
   */
  public void destroy() {
      if (_pass != null) {
          Arrays.fill(_pass, '\0');
          _pass = null;
      }
    _destroyed = true;
  }

  /**
   * @return if this credential has been destroyed
   */
  public boolean isDestroyed() {
    return _destroyed;
  }

  /**
   * Two wallets are equal when user, password contents, realm and attributes all match, with null
   * matching null. The destroyed flag is ignored.
   */
  public boolean equals(Object o) {
    if (o == this) return true;
    if ((o == null) || !(o instanceof IdentityWallet)) return false;
    IdentityWallet i = (IdentityWallet) o;
    if (_user == null && i._user == null ||
        (_user != null && i._user != null) &&
        _user.equals(i._user)) {
    }
    else return false;              

    char [] ipass = i._pass;

    if (_pass == null && ipass == null ||
        (_pass != null && ipass != null) &&
        _pass.length == ipass.length &&
        Arrays.equals(_pass, ipass)) {
    }
    else return false;

    String irealm = i._realm;
    if (_realm == null && irealm == null ||
        (_realm != null && irealm != null) &&
        _realm.equals(irealm)) {          
      }
    else return false;

    Map iattributes = i._attributes;
    if (_attributes == null && iattributes == null ||
        (_attributes != null && iattributes != null) &&
        _attributes.equals(iattributes)) {
    }
    else return false;
    return true;

  }
  
  private Set getPrivateCredentials(final Subject subject, final Class clazz) {
    return (Set) AccessController.doPrivileged(
	    	new PrivilegedAction() {
	    		public Object run() {
	    			if (clazz != null) return subject.getPrivateCredentials(clazz);
	    			else return subject.getPrivateCredentials();
	    		}
	    	}
    	);
  }

}
