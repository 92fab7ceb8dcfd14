package com.borland.security.shared;

import com.borland.security.Wallet;
import com.borland.security.csiv2.ASMechImpl;
import com.borland.security.csiv2.ASMechValue;
import com.borland.security.csiv2.SASMechImpl;
import com.borland.security.spi.AttributesCodec;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.Target;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

/**
 * Identities of the security service: client identities and their authenticators, server side
 * authentication, and the CSIv2 mechanisms of the realms.
 */
public interface IdentityServicesProvider {

    /** Logs the caller in with the identity of the wallet. */
    Subject login(Wallet wallet);

    /** True when the caller has logged in. */
    boolean hasIdentity();

    /** The Subject held under the key, e.g. "Certificate#CLIENT" or "Certificate#SERVER". */
    Subject getSubject(String key) throws NoCredentialsException;

    /** The target named by an AS mechanism of an IOR, or null. */
    Target gss_import_target(ASMechValue as);

    /** An authenticator for the target, Boolean.FALSE or null. */
    Object get_usable_authenticator(Target target);

    /** Acquires an authenticator for one of the targets (Target to its TargetMechInfo list). */
    Object acquire_authenticator(Map targets, CallbackHandler handler);

    /** The target of an authenticator. */
    Target get_target(Object authenticator);

    /** Realm name to its ASMechImpl. */
    Map get_ASContexts();

    /** The SASMechImpls offered. */
    ArrayList get_SASContexts();

    /** The codec of the privilege attributes in SAS contexts. */
    AttributesCodec getAttributesCodec();

    ASMechImpl get_EmptyASContext();

    SASMechImpl get_EmptySASContext();

    Target getDefaultRealm();

    /** The Subject of an identity taken without authentication. */
    Subject importIdentity(Wallet wallet);

    /** The Subject of an identity authenticated in its realm. */
    Subject authenticate(Wallet wallet);

    Subject getSubjectFromWrappedPrincipal(Principal principal);

    /** The Subject of the run-as alias ("user@realm"), or null. */
    Subject getRunAsIdentity(String alias);
}
