package com.borland.security.provider;

import com.borland.security.csiv2.GSSNTExportedName;
import com.borland.security.csiv2.GSSNTExportedNameImpl;
import com.borland.security.csiv2.GssOid;
import com.borland.security.util.DerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

 /**
 * <code>VisiPrincipal</code> is a <code>Principal</code> class to represent user
 * within System Visibroker. This class will be the principal representing the user
 * in the inter orb calls.
 */

public class VisiPrincipal implements Principal, Cloneable,
    Serializable {

  /**
   * identity token marking primaries authentication
   */
  public static final int auth_UP = 0;
  /**
   * identity token marking public key remembered authentication
   */
  public static final int auth_PK = 1;

  /**
   * Key for the set of groups in the version map.
   * The groups are supposed to be of type String
   */
  public static final String GROUP    = "GROUP";
  /**
   * Key for the password corresponding to a realm in
   * the version map.
   */
  public static final String RealmChoice = "REALMCHOICE";
  /**
   * Key for the realm of this Principal in the version
   * map. This entry can hardly be modified without
   * side effects on authentications.
   */
  public static final String Realm    = "REALM";
  /**
   * Keys are upper-cased on every access, so "cn" and "CN" address this same DN entry.
   */
  public static final String USER     = "CN";
  public static final String DomainName = "DOMAINNAME";
  public static final String X509CertificateChain = "X509CERTIFICATECHAIN";

  public static final String KeyStoreFileName = "KSFName";
  public static final String KeyStoreFilePwd = "KSFPwd";
  /**
   * These keys are stored upper-cased in the single-value map, for example as "AUTHMODE".
   */
  public static final String AuthMode = "AuthMode";

  /**
   * Entry in realm to find the attached <code>X509Certificate</code>s.
   */
  public static final String REALM_CERT = "CERTIFICATE";


  private Map _dn;
  private Map _sv;
  private Map _mv;
  private Realm  _realm;

  private boolean _authenticated = false;
  private boolean _primaryPrincipal = false;

  /**
   * This is the cache for getEncodedAuthorizationAttributes(). Once filled it is returned as is,
   * because no setter resets it.
   */
  private transient byte [] _encodedAttributes = null;
  /**
   * These tags mark the single-value section, the multi-value section and the end of the encoded
   * stream.
   */
  private static final byte SV_DATA_TAG = (byte)0xAB;
  private static final byte MV_DATA_TAG = (byte)0xCD;
  private static final byte DATA_END_TAG = (byte)0xEF;


  /**
   * Create a new <code>VisiPrincipal</code> having a <code>Realm</code> and
   * a basic <code>Principal</code>.
   * @param target The identity, optionally followed by '@' and the realm name.
   * @param name The realm used when the target has none.
   */
  public VisiPrincipal (GSSNTExportedName target, Principal name) throws Exception {
    String at;
    int aIndex;
    String n;
    // The name is split at the first '@': "alice@corp" gives the user "alice" and the realm
    // "corp". Without an '@', the name argument must be a Realm, or a ClassCastException is
    // thrown.
    at = new String(target.getName(), "UTF-8");
    aIndex = at.indexOf("@");
    if(aIndex == -1) { // no realm
      n = at;
      _realm = (Realm) name; // keep it handy
    } else { // realm
      n = at.substring(0, aIndex);
      _realm = new Realm(at.substring(aIndex +1));
    }
    _dn   = new HashMap();
    _sv   = new HashMap();
    _mv   = new HashMap();

    // The realm name is also stored as the REALM attribute, so it travels with the encoded
    // attributes.
    setAttribute(Realm, _realm.getName(), true);
    // Mode "0" makes getName() use the CN and the realm.
    setName(String.valueOf(auth_UP), n);
  }

  /**
   * Create a new <code>VisiPrincipal</code> having a <code>Realm</code> and
   * a set of Principal or other identity attributes, a set of single value components
   * and a set of multiple value components.
   * @param realm The realm for which this <code>Principal</code>
   * is representing a user.
   * @param principal The name attribute map.
   * @param sv attribute map, keys are Strings and values are one value objects.
   * @param mv attribute map, keys are Strings and values are multi value Sets.
   */
  public VisiPrincipal (String realm, Map principal, Map sv, Map mv) {
    _realm = new Realm(realm);
    // The maps are kept by reference, so setters write through to the caller's maps. sv must
    // accept puts, because REALM is written at once. A failure there is only printed.
    _dn   = principal;
    _sv   = sv;
    _mv   = mv;
    _authenticated = false;
    try {
      setAttribute(Realm, _realm.getName(), true);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Create a new <code>VisiPrincipal</code> having a <code>Realm</code> and
   * a set of Principal or other identity attributes, a set of single value components
   * and a set of multiple value components.
   * @param realm The realm for which this <code>Principal</code>
   * is representing a user.
   * @param principal The name attribute map.
   * @param sv attribute map, keys are Strings and values are one value objects.
   * @param mv attribute map, keys are Strings and values are multi value Sets.
   */
  public VisiPrincipal (Realm realm, Map principal, Map sv, Map mv) {
    _realm = realm;
    _dn   = principal;
    _sv   = sv;
    _mv   = mv;
    _authenticated = false;
    try {
      setAttribute(Realm, _realm.getName(), true);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Create a new <code>VisiPrincipal</code> from another
   * principal by taking all its attributes but auth.
   * @param principal The basic <code>VisiPrincipal</code>
   * @param auth The authentication status
   */

  VisiPrincipal(VisiPrincipal principal, boolean auth) {
    // The maps and the realm are shared, not copied.
    _dn   = principal._dn;
    _sv   = principal._sv;
    _mv   = principal._mv;
    _realm = principal._realm;
    _primaryPrincipal = principal._primaryPrincipal;
    _authenticated = auth;
  }

  /**
   * Get the name of the realm in which this user has be authenticated.
   * @see #getRealm
   * @return String representing the name of the realm.
   */
  public String getRealmName() {
    return _realm.getName();
  }

  /**
   * Get the realm in which this user has be authenticated.
   * @return Realm representing the realm.
   */
  public Realm getRealm() {
    return _realm;
  }

   /**
   * Clones the <code>VisiPrincipal</code>.
   * @return new <code>VisiPrincipal</code> object.
   */
  public Object clone() {
    // This is a shallow copy: the sets held in _mv are still shared. The new instance starts
    // unauthenticated and not primary, and has no AUTHMODE unless _sv held one.
    Map                 dn       = new HashMap();
    Map                 sv       = new HashMap();
    Map                 mv  = new HashMap();

    try {

      if (_dn != null)
        dn.putAll(_dn);

      if (_sv != null)
        sv.putAll(_sv);

      if (_mv != null)
        mv.putAll(_mv);

      }
      catch (UnsupportedOperationException uoe) {
        // Nothing to do
      }

    // The Realm is rebuilt from its name rather than shared.
    return new VisiPrincipal(_realm.getName(), dn, sv, mv);
  }

  /**
   * Set the realm to which this <code>Principal</code> name belongs to.
   * @param realm The name of the user realm.
   */

  public void setRealm(String realm) {
    // The REALM attribute in _sv is left unchanged.
    _realm = new Realm(realm);
  }

  /**
   * Set the realm to which this <code>Principal</code> name belongs to.
   * @param realm The realm of the user.
   */

  public void setRealm(Realm realm) {
    _realm = realm;
  }

  /**
   * Get the identity of the principal.
   * @return String with the name.
   */

  public String getName() {
    // AUTHMODE must be set first, through setName() or the attribute maps, or this throws
    // NullPointerException. equals, hashCode and toString all depend on it. Mode "0" gives, for
    // example, "cn = alice, realm = corp". Any other mode prints the DN map, whose entry order is
    // not fixed.
    if(((String)getAttribute(VisiPrincipal.AuthMode)).equalsIgnoreCase(String.valueOf(auth_UP)))
      return "cn = " + getDNAttribute(VisiPrincipal.USER) + "," + " realm = " +
          _realm.getName();
    else
      return (new Hashtable(_dn)).toString();
  }

  /**
   * Set the identity of the principal. This method must be called first by the
   * user of <code>VisiPrincipal</code> in order to identify the Principal uniquely.
   * @param AuthMode "0" for a plain name, "1" for a list of DN attributes.
   * @param name is the <code>Principal</code> name.
   */

  public void setName(String AuthMode, String name) throws Exception {
    // The mode is stored first. A mode other than "0" or "1" only stores the mode.
    setAttribute(VisiPrincipal.AuthMode, AuthMode, true);
    if(AuthMode.equalsIgnoreCase("0"))
      setDNAttribute(VisiPrincipal.USER, name);
    else if(AuthMode.equalsIgnoreCase("1")){
      int separator;
      // Format is ATTR1=VALUE1,ATTR2=VALUE2...ATTR(N)=VALUE(N);
      StringTokenizer stnz = new StringTokenizer(name,",");
      while(stnz.hasMoreTokens()) {
        String token = stnz.nextToken();
        separator = token.indexOf('=');
        String key = token.substring(0,separator);
        String value = token.substring(separator+1);
        if((value.charAt(0)=='"')&&(value.charAt(value.length() -1)!='"')) {
          String nextToken = stnz.nextToken();
          if((nextToken.charAt(nextToken.length()-1)=='"'))
            value =value + "," + nextToken;
        }
        setDNAttribute(key,value);
      }
    }
  }

  /**
   * Set multiple name attributes.
   * @param names a set of Principal names and their values.
   */

  public void setDNAttributes(String names) throws Exception {
    // Mode "1" parses the string as a comma-separated list of DN attributes.
    setName(String.valueOf(auth_PK), names);
  }

  /**
   * Set a particular name attribute in the DN.
   * @param key String for key name associated with the attribute.
   * @param value The value of the attribute.
   */

  public void setDNAttribute( String key, String value){
    // Keys are upper-cased and trimmed, so " cn " and "CN" share one entry. A null value removes
    // the key.
    if(key!= null) key = key.toUpperCase().trim();
    if(value == null){
      if(_dn.containsKey(key))
        _dn.remove(key);
    }
    else
      _dn.put( key, value);
  }


  /**
   * Get a particular name attribute of the DN.
   * @param key The key name associated with the Principal attribute.
   * @return Object for the name attribute for the particular key-name.
   */

  public String getDNAttribute( String key){
    if(key != null) key = key.toUpperCase().trim();
    return (String)_dn.get(key);
  }

  /**
   * Get a particular authorization attribute.
   * @param key The key name associated with the attribute.
   * @return Object for the attribute for the key-name.
   */

  public Object getAttribute( String key){
    // A null key returns null without a map lookup.
    if(key!= null) key = key.toUpperCase().trim();
    if(key == null)
      return null;
    else
      return _sv.get(key);
  }

  /**
   * Get particular multiple value attribute corresponding
   * to the key provided.
   * @param key name for the attribute.
   * @return Set of attribute values.
   */

  public Set getMultivaluedAttribute(String key){
    if(key!= null) key = key.toUpperCase().trim();
    if(key == null)
      return null;
    else
      return (Set)_mv.get(key);
  }

  /**
   * Set an authorization attribute
   * @param key object describing the key-name.
   * @param value object describing the value.
   */

  public void setAttribute(String key, Object value, boolean replace)throws Exception{
    // A null value removes the key whatever replace says. With replace false, an existing key
    // causes an Exception.
    _encodedAttributes = null;
    if(key!= null) key = key.toUpperCase().trim();
    if(value==null) {
      if(_sv.containsKey(key))
        _sv.remove(key);
    } else {
      if(replace)
        _sv.put(key, value);
      else {
        if(!_sv.containsKey(key))
          _sv.put(key, value);
        else
          throw new Exception("Key already present in the set");
      }
    }
  }

  /**
   * Set an authorization attribute
   * @param key string describing the key-name.
   * @param value string describing the value.
   */

  public void setAttribute(String key, String value, boolean replace)throws Exception{
    // String arguments resolve to this overload. It follows the same rules as the Object version.
    _encodedAttributes = null;
    if(key!= null) key = key.toUpperCase().trim();
    if(value==null) {
      if(_sv.containsKey(key))
        _sv.remove(key);
    } else {
      if(replace)
        _sv.put(key, value);
      else {
        if(!_sv.containsKey(key))
          _sv.put(key, value);
        else
          throw new Exception("Key already present in the set");
      }
    }
  }

  /**
   * Set an multivalued authorization attribute
   * @param key object describing the key-name.
   * @param value object describing the value set.
   */

  public void setMultivaluedAttribute(String key, Set value, boolean replace){
    _encodedAttributes = null;
    if(key!= null) key = key.toUpperCase().trim();
    if(value==null) {
      if(_mv.containsKey(key)) {
        // The removed set is emptied in place, so anyone else holding that Set also sees it empty.
        Set groups = (Set)_mv.remove(key);
        groups.removeAll(groups);
        groups = null;
      }
    } else {
      if(replace)
        _mv.put(key, value);
      else {
        // With replace false, the values are merged into the existing set, which must be mutable.
        // A new set is stored by reference.
        if(!_mv.containsKey(key))
          _mv.put(key, value);
        else {
          ((Set)_mv.get(key)).addAll(value);
        }
      }
    }
  }

  /**
   * Uses the name of the principal as hash code.
   * @return Integer representing the hashcode.
   */
  public int hashCode() { return getName().hashCode(); }

  /**
   * String representation of the Principal
   * @return String representing the name attributes which correspond
   * to a distinguished name.
   */
  public String toString() {
    return getName();
  }

  /**
   * Equals method to establish equality between two principals
   * @param o Object to be compared with this principal.
   * @return bool indicating whether the objects are equal or not.
   */
  public boolean equals(Object o) {
    if (o == null) return false;

    if (this == o) return true;

    if ( !(o instanceof VisiPrincipal))
      return false;
    VisiPrincipal that = (VisiPrincipal) o;

    // Equality rests on getName() alone, matching hashCode().
    if (getName().equals(that.getName()))
      return true;
    return false;
  }

  /**
   * Checks if the user has been authenticated.
   * @return boolean indicating whether the object is authenticated.
   */

  public boolean isAuthenticated(){
    return _authenticated;
  }

  /**
   * Checks if this principal has been clearly authenticated by the user.
   * Same as isAuthenticated.
   * @return boolean indicating whether the object is authenticated.
   */

  public boolean isTrustedPrincipal(){
    return _authenticated;
  }

  /**
   * Set the principal as primary or not.
   * @param primary when it has to be set as primary.
   */
  public void setAsPrimaryPrincipal(boolean primary) {
    _primaryPrincipal = primary;
  }

  /**
   * Checks whether the <code>Principal</code> is the one originally
   * used for authentication with the <code>Realm</code>.
   * @return boolean indicating whether the principal was the authenticated one.
   */
  public boolean isPrimaryPrincipal() {
    return _primaryPrincipal;
  }

  /**
   * Get back the target for export per GSSUP spec
   * @return GSSNTExportedName having the scoped user name OID.
   */

  public GSSNTExportedName export() throws Exception {
    // For example, CN "alice" and the realm "@corp" give "alice@corp", because the realm's
    // toString() already carries the '@'.
    String name =  (getDNAttribute(USER) + _realm.toString());
    byte[] attributes = name.getBytes("UTF-8");
    return new GSSNTExportedNameImpl(GssOid.GSS_SCOPED_USER_NAME,
                                     attributes);
  }

  public byte[] getEncoded()  throws Exception {
    String name;

    // Mode "0" returns the same bytes as export(). Otherwise the result is the concatenated DER
    // encodings of the certificate chain, or null when there is no chain.
    if(((String)getAttribute(VisiPrincipal.AuthMode)).equalsIgnoreCase(String.valueOf(auth_UP))) {
      name =  getDNAttribute(USER);
      name = name + _realm.toString();
      return(name.getBytes("UTF-8"));
    }
    else {
      X509Certificate[] chain = (X509Certificate[]) getAttribute(X509CertificateChain);
      byte[] bytes = null;
      if (chain != null && chain.length > 0)
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < chain.length; i++)
        {
          bos.write(chain[i].getEncoded());
        }

        bytes = bos.toByteArray();
      }

      return bytes;
    } // end else

  }

  /**
   * Get number of attributes in this Principal.
   * @return Number of attributes
   */
  public long getAttributeCount()
  {
    long count = 0;

    if (_sv != null)
      count += _sv.size();

    if (_mv != null)
      count += _mv.size();

    if (_dn != null)
      count += _dn.size();

    return count;
  }

  /**
   * Set the authorization attributes of this Principal from their encoded representation.
   * @param attributes The base64 encoded attributes.
   */
  public void setAuthorizationAttributesFromEncoded(byte [] attributes)
  {
    // Any exception ends decoding silently. Attributes applied before the failure remain set.
    try
    {
      if (attributes == null)
        return;

      // The format is Base64 over a Java object stream: a tag byte, then a section, repeated until
      // DATA_END_TAG.
      byte [] decodedAttributes = DerUtil.Base64ToBinary(attributes);
      ByteArrayInputStream bstream = new ByteArrayInputStream(decodedAttributes);
      ObjectInputStream stream = new ObjectInputStream(bstream) {
        // Only java.lang.String descriptors resolve, and proxies are refused. Any other class in
        // the stream is therefore rejected before it is instantiated.
        protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
          if (!String.class.getName().equals(desc.getName()))
            throw new InvalidClassException(desc.getName(),
                                            "Unexpected attribute class");
          return super.resolveClass(desc);
        }
        protected Class resolveProxyClass(String[] interfaces)
            throws IOException, ClassNotFoundException {
          throw new InvalidClassException("Unexpected attribute class");
        }
      };

      int tag = 0;
      boolean done = false;
      int numberOfAttributes;
      while (!done)
      {
        // readByte() is signed, and so are the tag constants: 0xAB reads back as -85 on both
        // sides. Switching to readUnsignedByte() would stop every tag from matching. An unknown
        // tag is skipped, and end of stream ends decoding through the catch.
        tag = stream.readByte();
        if (tag == SV_DATA_TAG)
        {
          tag = 0;
          // the count includes both keys and values
          numberOfAttributes = stream.readInt();
          while (numberOfAttributes > 0)
          {
            String key = (String)stream.readObject();
            String value = (String)stream.readObject();
            setAttribute(key, value, true);
            numberOfAttributes -= 2;
          }
        }
        else if (tag == MV_DATA_TAG)
        {
          tag = 0;
          // Here the count is the number of keys. Each key is followed by its own value count and
          // values.
          numberOfAttributes = stream.readInt();
          while (numberOfAttributes > 0)
          {
            String key = (String)stream.readObject();
            int valueCount = stream.readInt();

            Set values = new HashSet();
            while (valueCount-- > 0)
            {
              values.add((String)stream.readObject());
            }

            // replace is true, so decoded values overwrite existing entries.
            setMultivaluedAttribute(key, values, true);

            numberOfAttributes--;
          }
        }
        else if (tag == DATA_END_TAG)
        {
          tag = 0;
          done = true;
        }
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Returns the encoded attributes of this Principal.
   * The encoding is base64 and contains the encoded raw attributes of this Principal.
   */
  public byte [] getEncodedAuthorizationAttributes()
  {
    try
    {
      // The cached result is returned until an attribute is set, which clears it.
      if (_encodedAttributes != null)
      {
        return _encodedAttributes;
      }

      ByteArrayOutputStream bstream = new ByteArrayOutputStream();
      ObjectOutputStream stream = new ObjectOutputStream(bstream);

      boolean dataInserted = false;

      // string attributes
      ArrayList strings = new ArrayList();
      Set sv = _sv.entrySet();
      if (sv != null)
      {
        Iterator iterator = sv.iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          Object keyObject = entry.getKey();
          // Only String keys with String values are encoded. Other values, such as a certificate
          // chain, are left out.
          if (keyObject instanceof String)
          {
            Object valueObject = entry.getValue();
            if (valueObject instanceof String)
            {
              strings.add(keyObject);
              strings.add(valueObject);
            }
          }
        }
      }

      if (strings.size() != 0)
      {
        stream.writeByte(SV_DATA_TAG);
        int size = strings.size();
        // The written count is keys plus values, which the decoder reduces by 2 per pair.
        stream.writeInt(size);

        for (int i = 0; i < size; i++)
        {
          stream.writeObject((String)strings.get(i));
        }

        dataInserted = true;
      }

      // multi-valued attributes
      Set mv = _mv.entrySet();
      strings.clear();
      ArrayList mvvArrays = new ArrayList();
      if (mv != null)
      {
        Iterator iterator = mv.iterator();
        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry)iterator.next();
          Object keyObject = entry.getKey();
          if (keyObject instanceof String)
          {
            Set valueObject = (Set)entry.getValue();
            String [] values = null;
            try
            {
              // toArray into String[] fails if any element is not a String. Such a key is skipped
              // entirely.
              values = (String [])valueObject.toArray(new String [0]);
            }
            catch(Exception e)
            {
              continue;
            }

            if (values != null)
            {
              // strings and mvvArrays grow together, so index i pairs a key with its values.
              strings.add(keyObject);
              ArrayList mvv = new ArrayList();
              mvv.addAll(valueObject);
              mvvArrays.add(mvv);
            }
          }
        }
      }

      if (strings.size() != 0)
      {
        stream.writeByte(MV_DATA_TAG);
        // Unlike the single-value section, this count is the number of keys.
        stream.writeInt(strings.size());

        for (int i = 0; i < strings.size(); i++)
        {
          stream.writeObject((String)strings.get(i));
          ArrayList mvv = (ArrayList)mvvArrays.get(i);
          stream.writeInt(mvv.size());

          for (int j = 0; j < mvv.size(); j++)
          {
            stream.writeObject((String)mvv.get(j));
          }
        }

        dataInserted = true;
      }

      // flush
      if (dataInserted)
      {
        // With no attributes, nothing is written or cached, so null is returned and the encoding
        // is attempted again on the next call.
        stream.writeByte(DATA_END_TAG);
        stream.flush();
        _encodedAttributes = DerUtil.BinaryToBase64(bstream.toByteArray());
      }

      return _encodedAttributes;
    }
    catch (Exception ex)
    {
      // Any failure yields null and leaves the cache unfilled.
      return null;
    }
  }

}
