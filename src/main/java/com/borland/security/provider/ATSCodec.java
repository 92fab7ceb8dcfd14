/*
 * Serializes a principal's attributes and roles into CSIv2 authorization elements and back. It
 * uses a CDR encapsulation of a PrivilegeAttributes structure tagged with a fixed syntax id, magic
 * bytes and a version. initialize must run first, since it sets the ORB, logger and codec that
 * encode, decode and alert rely on. Encoded bytes are cached in the subject's private credentials
 * as EncoderCache entries keyed by subject name, both after encoding and when a received element
 * is decoded, so a later encode for that name returns those bytes unchanged. Roles travel as one
 * "role" assertion and come back as RolePermission public credentials.
 */
package com.borland.security.provider;

import com.borland.security.provider.ATS.Assertion;
import com.borland.security.provider.ATS.PrivilegeAttributes;
import com.borland.security.provider.ATS.PrivilegeAttributesHelper;
import com.borland.security.spi.AttributesCodec;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.NoDelegatePermissionException;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.orb.ORB;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSIIOP.ServiceConfiguration;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;

public class ATSCodec implements AttributesCodec {
    /**
     * Syntax id written into every element and privilege authority; decode ignores elements of any
     * other type.
     */
    private static final int ATS_SYNTAX = 1447174401;
    /**
     * Decode stops at the first element whose magic differs from these bytes or whose version is
     * greater than ATS_VERSION.
     */
    private static final byte[] ATS_MAGIC = {'B', 'S', 'S', 'A', 'T', 'S'};
    private static final short ATS_VERSION = 1;
    private static final String ROLE_ATTRIBUTE = "role";

    private String _name;
    private SimpleLogger _logger;
    private int _logLevel;
    private ORB _orb;
    private Codec _codec;
	
    public void initialize(String name, Map props) throws InitializationException {
	_name = name;

	// Expects the ORB under "ORB" and an Integer under "LogLevel". A missing entry surfaces as a
	// NullPointerException inside the try and is rethrown as InitializationException carrying only
	// the message.
	_orb = (ORB)props.get("ORB");
	try {
	    _logger = (SimpleLogger)_orb.resolve_initial_references("VBLogger");
	    _logLevel = ((Integer)props.get("LogLevel")).intValue();
	    // A CDR encapsulation codec at version 1.2 serves both encode_value and decode_value, so
	    // both directions use the same format.
	    _codec = CodecFactoryHelper.narrow(_orb.resolve_initial_references("CodecFactory")).create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
	} catch (Exception ex) {
	    throw new InitializationException("Error initializing ATSCodec " + ex.getMessage());
	}
    }

    public String getName() {
	return _name;
    }
    
    /**
     *  Returns id's of privilege authorities that this codec supports
     */
    public ServiceConfiguration[] getPrivilegeAuthorities() {
	// UTF-8 is a standard charset that every JVM must support, so the null return after the catch
	// is not expected to be reached.
	try {
	    return new ServiceConfiguration[]{
		new ServiceConfiguration(ATS_SYNTAX, "Borland".getBytes("UTF-8"))};
	} catch (UnsupportedEncodingException ex) {
	}
	return null;
    }
    
    /**
     * Returns supported syntax id
     */
    public int getSupportedEncoding() {
	return ATS_SYNTAX;
    }

    /**
     * Returns whether this codec supports client delegation;
     * this codec does not support delegation.
     */
    public boolean supportsClientDelegation() {
	return false;
    }

    /**
     *  Encode attributes. Based on supportedMech produce AuthorizationElements.
     */
    public AuthorizationElement[] encode(ServiceConfiguration[] supportedMech,
					 Privileges client,
					 Privileges delegatedClient)
	throws NoDelegatePermissionException {
	ArrayList res = new ArrayList();
	byte[] assertionBytes = null;
	// Elements come only from entries with this codec's syntax, one per non-null privilege that
	// has encodable attributes, client before delegated. A repeated matching entry yields repeated
	// elements, and no match yields an empty array.
	for (int i=0; i < supportedMech.length; i++) {
	    if (supportedMech[i].syntax == ATS_SYNTAX) {
		if (client != null) {
		    assertionBytes = encodeAttributes(client);
		    if (assertionBytes != null) {
			res.add(new AuthorizationElement(ATS_SYNTAX,
							 assertionBytes));
		    }
		}
		if (delegatedClient != null) {
		    assertionBytes = encodeAttributes(delegatedClient);
		    if (assertionBytes != null) {
			res.add(new AuthorizationElement(ATS_SYNTAX,
							 assertionBytes));
		    }
		}
	    }
	}
	return (AuthorizationElement[])res.toArray(new AuthorizationElement[res.size()]);	
    }

    /**
     *  decodes in tokens of given supported mechanism.
     */
    public void decode(AuthorizationElement[] tokens,
		       Privileges client, 
		       Privileges delegatedClient) {
	// With null tokens, or with both targets null, there is nothing to fill in, so the method
	// returns at once.
	if (null == tokens || (client == null && delegatedClient == null)) {
	    return;
	}

	Any value = null;
	PrivilegeAttributes assertions = null;

	for (int i=0; i < tokens.length; i++) {
	    AuthorizationElement token = tokens[i];
            if (token.the_type == ATS_SYNTAX) {
		value = null;
		// Undecodable elements leave value null, and the continue below moves on to the next token
		// instead of aborting the loop.
		try {
		    value = _codec.decode_value(token.the_element, PrivilegeAttributesHelper.type());
		} catch (TypeMismatch ex1) {
		} catch (FormatMismatch ex1) {
		} catch (MARSHAL ex1) {
		    // malformed octets: JacORB's codec raises MARSHAL where the spec says FormatMismatch
		}
		if (value == null) continue;
		assertions = PrivilegeAttributesHelper.extract(value);
		// A bad magic or a newer version ends the whole decode and leaves later tokens unread,
		// while an unmatched subject only skips the current element.
		if (!Arrays.equals(assertions.magic, ATS_MAGIC)) {
		    alert("Unrecognized magic while decoding privileges");
		    return;
		}
		if (assertions.version > ATS_VERSION) {
		    alert("Version mismatch while decoding privileges: ver "+
			  assertions.version+" is newer");
		    return;
		}
		// The subject name decides the target, with the client checked first. On a match the
		// received bytes are cached, so encodeAttributes for the same name reuses them verbatim.
		if (client != null && assertions.subject.equals(client.getSubjectName())) {
		    decodeAttributes(assertions.assertions, client);
		    //put in cache
		    Set encoderCache = getPrivateCredentials(client.getSubject(), null);
		    encoderCache.add(new EncoderCache(assertions.subject, token.the_element));
		} else if (delegatedClient != null && assertions.subject.equals(delegatedClient.getSubjectName())) {
		    decodeAttributes(assertions.assertions, delegatedClient);
		    //put in encoder cache
		    Set encoderCache = getPrivateCredentials(delegatedClient.getSubject(), null);
		    encoderCache.add(new EncoderCache(assertions.subject, token.the_element));
		} else {
		    alert("Unknown assertion subject "+assertions.subject+", ignoring element");
		}
            }
	}
    }

    private void decodeAttributes(Assertion[] assertions, Privileges privileges) {
	Map attrs = privileges.getAttributes();
	Set rolePermissions = new HashSet();

	// Names are stored lower-cased; a single value is stored as a String, and zero or several
	// values as a Set. Example: role with values admin and user gives role={admin,user} plus two
	// RolePermissions.
	if (assertions != null) {
	    for (int i=0; i < assertions.length; i++) {
		Assertion assertion = assertions[i];
		if (assertion.name.equalsIgnoreCase(ROLE_ATTRIBUTE)) {
		    for (int j=0; j < assertion.values.length; j++) {
			rolePermissions.add(new RolePermission(assertion.values[j]));
		    }
		}
		if (assertion.values.length != 1) {
		    Set values = new HashSet();
		    for (int j=0; j < assertion.values.length; j++) {
			values.add(assertion.values[j]);
		    }
		    attrs.put(assertion.name.toLowerCase(), values);
		} else {
		    attrs.put(assertion.name.toLowerCase(), assertion.values[0]);
		}
	    }
	}
	// When assertions is null, this adds an empty set.
	privileges.getSubject().getPublicCredentials().addAll(rolePermissions);
    }

    private byte[] encodeAttributes(Privileges privileges) {
	Subject subject = privileges.getSubject();
	if (subject == null) {
	    return null;
	}
	//check cache
	Set associationAttributes = getPrivateCredentials(subject, EncoderCache.class);
	Iterator it = associationAttributes.iterator();
	while (it.hasNext()) {
	    EncoderCache encoderCache = (EncoderCache)it.next();
	    if (encoderCache.subject.equals(privileges.getSubjectName())) {
		return encoderCache.data; //already encoded for this subject. Reuse it
	    }
	}
	//not encoded yet, encode it
	Map attrs = privileges.getAttributes();
	// With no attribute map, null is returned even if the subject holds role permissions.
	if (attrs == null) {
	    return null;
	}
	ArrayList assertions = new ArrayList();
	Object key;
	String[] str_array;
	Set str_set;
	Set role_set = new HashSet();
	for (Iterator keys = attrs.entrySet().iterator(); keys.hasNext();) {
	    Map.Entry entry = (Map.Entry)keys.next();
	    key = entry.getKey();
	    // Only String keys with String or Set values are encoded. A Set holding a non-String makes
	    // toArray throw ArrayStoreException, and that entry is dropped, even under the role key.
	    if (!(key instanceof String)) {
		continue;
	    }
	    Object value = entry.getValue();
	    if (value instanceof Set) {
		str_set = (Set)value;
		str_array = null;
		try {
		    str_array = (String[])str_set.toArray(new String[str_set.size()]);
		} catch (Exception ex) {
		    continue;
		}
		// Role values, matched case-insensitively, are merged into one set together with
		// RolePermission names from public credentials, then written once under "role".
		if (((String)key).equalsIgnoreCase(ROLE_ATTRIBUTE)) {
		    role_set.addAll(str_set);
		    continue;
		}
		assertions.add(new Assertion((String)key, str_array));
	    } else if (value instanceof String) {
		if (((String)key).equalsIgnoreCase(ROLE_ATTRIBUTE)) {
		    role_set.add(value);
		    continue;
		}
		assertions.add(new Assertion((String)key, new String[]{(String)value}));
	    }
	}
	Set credentials = subject.getPublicCredentials(RolePermission.class);
	Iterator roles = credentials.iterator();
	while (roles.hasNext()) {
	    RolePermission permission = (RolePermission)roles.next();
	    role_set.add(permission.getName());
	}
	if (role_set.size() > 0) {
	    String roles_array [] = (String[])role_set.toArray(new String[role_set.size()]);
	    assertions.add(new Assertion(ROLE_ATTRIBUTE, roles_array));
	}
	// Returning null here means encode adds no element for this privilege.
	if (assertions.isEmpty()) {
	    return null;
	}
	
	Assertion[] assertions_array =
	    (Assertion[])assertions.toArray(new Assertion[assertions.size()]);
	Any value = _orb.create_any();
	PrivilegeAttributesHelper.insert(value,
					 new PrivilegeAttributes(ATS_MAGIC,
								 ATS_VERSION,
								 privileges.getSubjectName(),
								 assertions_array));
	byte[] data;
	try {   
	    data = _codec.encode_value(value);
	    // A successful encoding is cached so the next encode for this subject name reuses it.
	    getPrivateCredentials(subject, null).add(new EncoderCache(privileges.getSubjectName(), data));
	} catch (InvalidTypeForEncoding ex) {
	    // On failure an empty array is returned and not cached; encode still adds it as an element
	    // because it is not null.
	    data = new byte[0];
	}
	
	return data;
    }
    
    private void alert(String message) {
        // Logs at level 1 through the logger resolved in initialize.
        _logger.log(1, null ,message, null, null);
    }

    private Set getPrivateCredentials(final Subject subject, final Class clazz) {
	// Subject.getPrivateCredentials checks PrivateCredentialPermission when a security manager is
	// active, so the call runs in a privileged block. A null clazz returns the Subject's own set,
	// which callers add to; a class returns a filtered copy that is only read.
	return (Set)AccessController.doPrivileged(new PrivilegedAction() {
		public Object run() {
		    return clazz != null ?
			subject.getPrivateCredentials(clazz) :
			subject.getPrivateCredentials();
		}
	    });
    }

    /**
     * Pairs a subject name with its encoded PrivilegeAttributes bytes and is stored in that
     * subject's private credentials.
     */
    private static class EncoderCache implements com.borland.security.shared.EncoderCache {
        String subject;
        byte[] data;
        public EncoderCache(String subject, byte[] data) {
            this.subject = subject;
            this.data = data;
        }
    }
}
