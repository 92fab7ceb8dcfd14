/*
 * Implements GSSUP username/password authentication over CORBA CSIv2 by turning a Subject's
 * credentials into CDR-encoded tokens and back. On the client, createInitContext packs a
 * PasswordCredential into an InitialContextToken. On a failure reply, processErrorContext drops
 * the identity and can prompt for fresh credentials. On the server, processInitContext turns that
 * token back into a PasswordCredential on the Subject. exportIdentity and importIdentity carry a
 * UserPrincipal as a GSS exported name inside an IdentityToken. initialize must run first, because
 * every token path uses the ORB and codec it stores.
 */
package com.borland.security.provider;

import com.borland.security.core.TargetInfo;
import com.borland.security.csiv2.GSSNTExportedNameImpl;
import com.borland.security.csiv2.GssOid;
import com.borland.security.provider.authn.DataCollection;
import com.borland.security.provider.authn.VisiPrincipal;
import com.borland.security.spi.AuthenticationMechanism;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.MechanismAdapter;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.Target;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CSI.GSS_NT_ExportedNameHelper;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSI.IdentityToken;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

public class GSSUPAuthenticationMechanism implements AuthenticationMechanism {
  private ORB _orb;
  private Codec _codec;
  private Map _adapter_map;
  /**
   * Consulted with a TargetBase key in deleteIdentity and with a String key in getTarget(String,
   * AppConfigurationEntry[]). A TargetInfo that holds an adapter passes the work to that adapter.
   */
  private Map _target_info_map;
  private SimpleLogger _logger;
  private int _logLevel;
  private String _name;
  /**
   * Realm given to imported principals whose name has no unescaped '@' part.
   */
  private GSSUPTarget _defaultTarget;
  
  public void initialize(String mechanismName, Map config) throws InitializationException {
	  try {
		  _orb = (ORB) config.get("ORB");
		  // Codec for CDR encapsulation, GIOP version 1.2, used for every token this class encodes
		  // or decodes.
		  _codec = CodecFactoryHelper.narrow(_orb.resolve_initial_references("CodecFactory")).create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
	      _adapter_map = (Map) config.get("Adapters");
	      _target_info_map = (Map) config.get("TargetInfo");
		  _logger = (SimpleLogger) _orb.resolve_initial_references("VBLogger");
		  // If LogLevel is absent, unboxing fails here and the catch below turns that into an
		  // InitializationException.
		  _logLevel = ((Integer) config.get("LogLevel"));
		  _name = mechanismName;
		  if (config.containsKey("defaultRealm"))
		    _defaultTarget = new GSSUPTarget((String) config.get("defaultRealm"));
		  else
		    _defaultTarget = new GSSUPTarget("BackCompat");  
	  } catch (Exception ex) {
	      // _logLevel is still 0 if an earlier step failed, so this debug message appears only for
	      // failures after LogLevel was read.
	      if (_logLevel >= 7)
	      	_logger.debug("Exception initializing GSSUPAuthenticationMechanism", ex);
	  	  throw new InitializationException("Error initializing GSSUPAuthenticationMechanism " + ex);
	  }
  }
  
  public String getName() {
  	return _name;
  }

  /**
   * Only the first UserPrincipal returned by the set's iterator is exported. Its encoded form is
   * wrapped as a GSSUP exported name, and that name is CDR-encoded into the token's
   * principal_name.
   */
  public IdentityToken exportIdentity(Subject subject) throws NoCredentialsException {
	  Set s = subject.getPrincipals(UserPrincipal.class);
	  Iterator i = s.iterator();
	
	  if (!i.hasNext()) { throw new NoCredentialsException("No principals were found in subject"); }

	  UserPrincipal principal = (UserPrincipal) i.next(); 
	  IdentityToken token = new IdentityToken();

	  GSSNTExportedNameImpl enameImpl = new GSSNTExportedNameImpl(GssOid.GSSUP, principal.getEncoded());
      Any any = _orb.create_any();
      GSS_NT_ExportedNameHelper.insert(any, enameImpl.getEncoded());

      try {
      	token.principal_name(_codec.encode_value(any));
      }
      catch (InvalidTypeForEncoding ex) {
      	// If encoding fails, the token switches to the anonymous branch instead of throwing.
      	token.anonymous(true);
		if (_logLevel >= 4)
		    _logger.warning(null, "Could not export identity, exporting anonymous", new Object[0], ex);
      }

      return token;
  }

  /**
   * Reverses exportIdentity. It checks the discriminator and mechanism OID, then decodes the name
   * with _defaultTarget as the fallback realm and adds the resulting UserPrincipal to the subject.
   * An IllegalArgumentException from a name with two unescaped '@' signs is not caught here.
   */
  public void importIdentity(Subject subject, IdentityToken token) throws NoCredentialsException {
  	// discriminator 2 is a principal name identity token
  	if (token.discriminator() != ITTPrincipalName.value)
  	  throw new NoCredentialsException("IdentityToken not a principal name");
  	try {
       Any any = _codec.decode_value(token.principal_name(), GSS_NT_ExportedNameHelper.type());
       GSSNTExportedNameImpl enameImpl = new GSSNTExportedNameImpl(GSS_NT_ExportedNameHelper.extract(any));
  	   if (!enameImpl.getMechOID().equals(GssOid.GSSUP.id())) 
      		throw new NoCredentialsException("IdentityToken not a GSSUP principal name");

       UserPrincipal p = GSSNameFormUtil.decode(enameImpl.getName(), _defaultTarget);
       subject.getPrincipals().add(p);
    }
    catch (IOException ex) {
      throw new NoCredentialsException("Error decoding identity token");
    }
    catch (TypeMismatch ex) {
      throw new NoCredentialsException("Error decoding identity token");
    }
    catch (FormatMismatch ex) {
      throw new NoCredentialsException("Error decoding identity token");
    }
  }

  public java.security.Principal getPrincipal(Subject subject) {
  	Set s = subject.getPrincipals(UserPrincipal.class);
  	Iterator i = s.iterator();
  	if (!i.hasNext()) return null;
  	else return (UserPrincipal) i.next();
  }

  public Privileges getPrivileges(Subject subject) {
  	Set s = subject.getPublicCredentials(Privileges.class);
  	Iterator i = s.iterator();
  	if (!i.hasNext()) return null;
  	else return (Privileges) i.next();
  }

  /**
   * Every existing Privileges credential is removed before the new one is added. If the new one
   * has no DN attributes, they are filled from the subject's principal, which is cast to
   * VisiPrincipal.
   */
  public void setPrivileges(Privileges privileges) {
  	Subject s = privileges.getSubject();
  	for (Iterator i = s.getPublicCredentials().iterator(); i.hasNext(); ) {
  		Object c = i.next();
  		if (c instanceof Privileges) i.remove();
  	}
    s.getPublicCredentials().add(privileges);
    if (privileges.getDNAttributes() == null) {
      privileges.setDNAttributes(((VisiPrincipal) getPrincipal(s)).getAsMap());
    }
   }

  /**
   * Acts only on the first PasswordCredential found. If its target has a TargetInfo with an
   * adapter, that adapter deletes the identity; otherwise each Privileges public credential is
   * destroyed and removed.
   */
  public void deleteIdentity(Subject subject) {
  	Set s = getPrivateCredentials(subject, null);
  	for (Iterator i = s.iterator(); i.hasNext(); ) {
  		Object c = i.next();
  		if (c instanceof PasswordCredential) {
  			TargetBase t = (TargetBase)
  			    ((PasswordCredential) c).target();
  			TargetInfo tInfo = (TargetInfo) _target_info_map.get(t);
  			if ((tInfo != null) && (tInfo.adapter != null)) {
  			  tInfo.adapter.deleteIdentity(subject);
  			}
  			else {
  				Privileges p = null;
  				for (Iterator j = subject.getPublicCredentials().iterator(); j.hasNext(); ) {
					Object c2 = j.next();
					if (c2 instanceof Privileges) {
  			 		p = (Privileges) c2;
  			 		p.destroy();
  			 		j.remove();
  				  }
  		    }
  			}
        return;
  		}
  	}
  }

  public byte[] createInitContext (Subject subject) throws NoCredentialsException {
    Set s = getPrivateCredentials(subject, PasswordCredential.class);
    if (s.isEmpty()) throw new NoCredentialsException("No authentication credential found");
    PasswordCredential cred = (PasswordCredential) s.iterator().next();
    if (cred.isDestroyed()) {
      throw new NoCredentialsException("Credential destroyed");
    }
    try {
      TargetBase target = (TargetBase) cred.target();
      InitialContextToken token = new InitialContextToken(
            (GSSNameFormUtil.escape(cred.username()) + "@" + GSSNameFormUtil.escape(target.getName())).getBytes("UTF-8"),
            (cred.password()),
            target.getEncoded()
            );
      Any contextToken = _orb.create_any();
      InitialContextTokenHelper.insert (contextToken, token);
      return _codec.encode_value(contextToken);
    } catch (InvalidTypeForEncoding ex) {
      // Encoding failures become CORBA INTERNAL system exceptions, because the method declares
      // only NoCredentialsException.
      throw new INTERNAL ("Fail to create client_authn_token : " + ex.toString());
    } catch (IOException ex) {
    	throw new INTERNAL("Fail to create client_authn_token : " + ex.toString());
    }
  }
  
  /**
   * Builds a GSSUPTarget when the target name's mechanism OID is GSSUP, and a generic TargetBase
   * otherwise. Only names[0], the user part, goes into the credential; its target comes from
   * target_name, not from the realm part of the username.
   */
  public Target processInitContext(Subject subject, byte [] data) {
     try {
       Any tokenAny = _codec.decode_value(data, InitialContextTokenHelper.type());
       InitialContextToken inContextToken = InitialContextTokenHelper.extract(tokenAny);
       GSSNTExportedNameImpl name = new GSSNTExportedNameImpl(inContextToken.target_name);
       TargetBase t = null;
       if (name.getMechOID().equals(GssOid.GSSUP.id())) { 
         t = new GSSUPTarget(name.getName());
       }
       else t = new TargetBase(name.getMechanismOID(), name.getName());
       String [] names = GSSNameFormUtil.decode(inContextToken.username);
       PasswordCredential cred = new PasswordCredential(
         names[0], inContextToken.password, t);
       getPrivateCredentials(subject, null).add(cred);
       return t;
    }
    catch (FormatMismatch ex) {
      // Every decoding failure is reported as a CORBA MARSHAL exception.
      throw new MARSHAL("Could not read initial context token " + ex.toString());
    }
    catch (TypeMismatch ex) {
      throw new MARSHAL("Could not read initial context token " + ex.toString());
    }
    catch (IOException ex) {
      throw new MARSHAL("Could not read initial context token " +ex.toString());
    }
  }

  /**
   * Both create methods return empty arrays, and processFinalContext ignores its input.
   */
  public byte[] createFinalContext(Subject subject) {
    return new byte[0];
  }

  public void processFinalContext(Subject subject, byte[] finalToken) {
  }

  public byte[] createErrorContext(Subject subject, Throwable cause) {
  	return new byte[0];
  }

  /**
   * Order matters: deleteIdentity reads the PasswordCredential to find its adapter, and the target
   * has to be captured before destroyPrivateCredentials removes that credential. With a handler,
   * the user is asked whether to retry the same target, with YES as the default. YES leads to
   * acquireCredentials; any other answer or a callback exception returns null.
   */
  public Subject processErrorContext (Subject subject, byte [] errorBytes, CallbackHandler handler) {
    deleteIdentity(subject);
    PasswordCredential cred = (PasswordCredential)
        getPrivateCredentials(subject, PasswordCredential.class).iterator().next();
    TargetBase t = (TargetBase) cred.target();
    destroyPrivateCredentials(subject);
    if (handler == null) { 
  		return null;
    }
    else {
    	Callback [] callbacks = new Callback [] {new ConfirmationCallback(_authenticationFailedPrompt.format(new Object [] {t.getName()}),
    		                     ConfirmationCallback.ERROR,
    		                     ConfirmationCallback.YES_NO_OPTION,
    		                     ConfirmationCallback.YES
    		    )
    	    };
    	try {
          handler.handle(callbacks);
    	  if (((ConfirmationCallback)callbacks[0]).getSelectedIndex() == ConfirmationCallback.YES) {
    	  	return acquireCredentials(t, handler);
    	  }
    	  else return null;
    	}
    	catch (UnsupportedCallbackException ex) {
    		return null;
    	}
    	catch (IOException ex) {
    		return null;
    	}
    }
  }

  /**
   * Destroys and removes only the first PasswordCredential found; all other private credentials
   * stay.
   */
  public void destroyPrivateCredentials(Subject subject) {
  	Set s = getPrivateCredentials(subject, null);
  	for (Iterator i = s.iterator(); i.hasNext(); ) {
  		Object c = i.next();
  		if (c instanceof PasswordCredential) {
  			((PasswordCredential) c).destroy();
  			i.remove();
  			return;
  		}
  	}
  }

  /**
   * Returns a new Subject holding a UserPrincipal and the collected PasswordCredential. Returns
   * null if nothing was collected or if anything was thrown.
   */
  public Subject acquireCredentials(Target target, CallbackHandler handler) {
    try {
      PasswordCredential cred = DataCollection.getCredentials((TargetBase)target, handler, null);
      if (cred != null) {
        Subject s = new Subject();
        s.getPrincipals().add(new UserPrincipal(cred.username(), cred.target()));
        getPrivateCredentials(s, null).add(cred);
        return s;
      }
	} catch (Throwable ex) {
	  	return null;
	}
	return null;
  }
  
  public Subject acquireCredentials(String target, CallbackHandler handler) {
    return acquireCredentials((TargetBase) getTarget(target), handler);
  }
  /**
   * Example: "0x0AfF" has an even length of 6 and gives the bytes 0x0A and 0xFF. Because the
   * length check counts the "0x" prefix, only an even number of hex digits passes.
   */
  private static byte [] fromHexString(String in) {
    String trimmed = in.trim();
    if (!trimmed.startsWith("0x") && !trimmed.startsWith("0X"))
      throw new IllegalArgumentException("Invalid hex string. Does not start with '0x' or '0X'");
    if ((trimmed.length() % 2) != 0)
      throw new IllegalArgumentException("Invalid target string (contains odd number of nibbles)");
    
    byte [] retval = new byte [((trimmed.length()-2)/2)];

    char [] chars = trimmed.toCharArray();
    int bcount = 0;
    for (int i = 2; i < chars.length; i=i+2) {
      retval[bcount++] = (byte)
        ((Character.digit(chars[i],16) << 4) |
        (Character.digit(chars[i+1],16)));
    }
    return retval;
  }
  
  /**
   * Plain names become GSSUP targets. Names starting with 0x or 0X are read as a hex-encoded
   * exported name and mapped by mechanism OID, as in getTarget(byte[]).
   */
  public Target getTarget(String targetName) {
    if (!(targetName.startsWith("0x") || targetName.startsWith("0X"))) {
      return new GSSUPTarget(targetName);
    }
    else {
      try {
        GSSNTExportedNameImpl enameImpl = 
          new GSSNTExportedNameImpl(fromHexString(targetName));
        if (enameImpl.getMechOID().equals(GssOid.GSSUP.id())) {
          return new GSSUPTarget(enameImpl.getName());
        }
        else return new TargetBase(enameImpl.getMechanismOID(), enameImpl.getName());
      }
      catch (IOException ex) {
        throw new IllegalArgumentException("Could not decode target string " + ex.toString());
      }
    }
  }
  
  public String getOid() {
  	return GssOid.GSSUP.id().toString();
  }
  
  /**
   * Defers to the target's adapter only when a TargetInfo exists and its adapter is a
   * MechanismAdapter. Otherwise the name is used directly as a GSSUP realm, with no hex decoding.
   */
  public Target getTarget(String targetName, AppConfigurationEntry [] targetConfiguration) {
    if ((_target_info_map.get(targetName) != null) &&
        (((TargetInfo)_target_info_map.get(targetName)).adapter != null) &&
        (((TargetInfo)_target_info_map.get(targetName)).adapter instanceof MechanismAdapter)) {
          return ((MechanismAdapter)((TargetInfo)_target_info_map.get(targetName)).adapter).getTarget(targetName, targetConfiguration);
        }
    else {
      return new GSSUPTarget(targetName);
    }
  }
  
  public Target getTarget(byte [] nameBytes) {
  	try {
  		GSSNTExportedNameImpl enameImpl = new GSSNTExportedNameImpl(nameBytes);
 		if (enameImpl.getMechOID().equals(GssOid.GSSUP.id())) {
 	  		return new GSSUPTarget(enameImpl.getName());
  		}
  		else return new TargetBase(enameImpl.getMechanismOID(), enameImpl.getName());
  	}
  	catch (IOException ex) {
  		throw new IllegalArgumentException("Could not decode target");
  	}
  }

  /**
   * Runs inside doPrivileged, so the permission check for reading private credentials stops at
   * this class and does not cover its callers. A null clazz returns the whole private set.
   */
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
  
  private static MessageFormat _authenticationFailedPrompt;

  static {
    // Loaded once when the class is initialized; processErrorContext formats it with the target
    // name as argument {0}.
    _authenticationFailedPrompt = new MessageFormat(DataCollection.getResources().getString("callbacks.authenticationFailedPrompt"));
  }
}
