/*
 * Target-side CSIv2 interceptor. At receive_request_service_contexts it decodes the SAS service
 * context, authenticates the client's GSSUP token through the identity provider, imports any
 * identity assertion, decodes any authorization token into the caller's privileges, sets the
 * caller in the shared security Current and answers with CompleteEstablishContext; each refusal
 * goes through refuse, which adds ContextError and throws. receive_request then reads the server
 * QoP policy and, when it names an access manager, has that authorization domain establish
 * privileges, keeping the domain and context in a thread-local. Each send_ point calls revoke,
 * which undoes those privileges and clears the caller; being thread-local, revoke finds only what
 * was stored on the same thread.
 */
package com.borland.security.csiv2;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.provider.GSSUPAuthenticationMechanism;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.shared.AccessControlContext;
import com.borland.security.shared.AuthorizationDomain;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.Resource;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.Target;
import com.mivotro.security.CORBAsec.BackCompatHelper;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CORBA.UserException;
import org.omg.CSI.CompleteEstablishContext;
import org.omg.CSI.ContextError;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.ITTAbsent;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.CurrentHelper;
import org.omg.PortableServer.Servant;

/**
 * The target side of the CSIv2 security attribute service (service context 15). An
 * EstablishContext's GSSUP token is authenticated in its realm and its identity token imported;
 * the caller is set in Current until the reply, which carries CompleteEstablishContext, or
 * ContextError with NO_PERMISSION. Contexts are not kept. A request without context 15 has its
 * caller from the legacy contexts (BackCompatHelper). For a target whose ServerQoPConfig names an
 * AccessPolicyManager, the caller must hold a role the operation requires in the manager's
 * authorization domain, and runs as the operation's run-as role until the reply.
 */
public class CSIV2ServerRequestInterceptor extends LocalObject implements ServerRequestInterceptor {

    /**
     * Used for initial references, the POA Current lookup and building reply service contexts.
     */
    private ORB _orb;
    /**
     * CDR encapsulation codec, used both to decode the incoming SAS body and to encode replies.
     */
    private Codec _codec;
    private IdentityServicesProvider _idProvider;
    /**
     * Shared security Current that receives the caller Subject and is handed to the authorization
     * domain.
     */
    private com.borland.security.Current _current;
    /**
     * One GSSUP mechanism shared by all requests; the constructor's initialize call makes it
     * ready.
     */
    private GSSUPAuthenticationMechanism _mech = new GSSUPAuthenticationMechanism();
    private BackCompatHelper _backCompat;
    private SecurityServiceProvider _security;
    /**
     * ORB policy manager, the fallback source of the server QoP policy in getQoP.
     */
    private PolicyManager _policymgr;
    // the domain and context of this thread's request, when establishPrivileges was called
    private ThreadLocal _access = new ThreadLocal();

    /**
     * Takes the ORB from the ORBInitInfoExt and resolves every initial reference and the codec at
     * once. A UserException from a lookup or from create_codec, or a mechanism setup error,
     * becomes INTERNAL, so construction either completes fully or throws.
     */
    public CSIV2ServerRequestInterceptor(ORBInitInfo info, CodecFactory codecFactory,
                                         SecurityServiceProvider security) {
        _orb = (ORB) ((ORBInitInfoExt) info).orb();
        _idProvider = security.getIdentityServicesProvider();
        _security = security;
        try {
            _policymgr = PolicyManagerHelper.narrow(_orb.resolve_initial_references("ORBPolicyManager"));
            _current = (com.borland.security.Current) _orb.resolve_initial_references("VBSharedSecurityCurrent");
            PropertyManager p = (PropertyManager) _orb.resolve_initial_references("VBPropertyManager");
            SimpleLogger logger = (SimpleLogger) _orb.resolve_initial_references("VBLogger");
            // The log level property defaults to WARNING; the resulting number is shared by the
            // GSSUP mechanism and the legacy helper.
            int logLevel = LogUtil.StringToNumber(p.getString("vbroker.security.logLevel", "WARNING"));
            // Encoding major 1, minor 2 selects the GIOP 1.2 CDR encapsulation for every SAS body
            // read or written here.
            _codec = codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));

            // reads the tokens: GSSUP initial context tokens and principal names
            Map config = new HashMap();
            config.put("ORB", _orb);
            config.put("Adapters", new HashMap());
            config.put("TargetInfo", new HashMap());
            config.put("LogLevel", Integer.valueOf(logLevel));
            // GSSUP tokens are resolved against the name of the identity provider's default realm.
            config.put("defaultRealm", _idProvider.getDefaultRealm().getName());
            _mech.initialize("GSSUP", config);

            _backCompat = new BackCompatHelper(_orb, _idProvider, logLevel, logger);
        } catch (UserException e) {
            throw new INTERNAL("Could not create the CSIv2 server interceptor: " + e);
        } catch (InitializationException e) {
            throw new INTERNAL("Could not create the CSIv2 server interceptor: " + e);
        }
    }

    public void receive_request_service_contexts(ServerRequestInfo info) {
        ServiceContext sc;
        try {
            // get_request_service_context signals an absent context with BAD_PARAM, and that is
            // what selects the legacy path.
            sc = info.get_request_service_context(SecurityAttributeService.value);
        } catch (BAD_PARAM e) {
            // no SAS context: the legacy client authentication (0xDEADBEEF) and caller (8)
            Subject peer = _backCompat.getBackCompatPeer(info);
            Subject caller = _backCompat.getBackCompatCaller(info);
            // A caller from the legacy caller context wins over the authenticated peer; with
            // neither, the Current gets null.
            _current.setCallerSubject(caller != null ? caller : peer);
            return;
        }
        SASContextBody body;
        try {
            // Decoded against the SASContextBody union type and then extracted; a body that fails
            // to decode gives MARSHAL, not a ContextError.
            body = SASContextBodyHelper.extract(_codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
        } catch (UserException e) {
            // FormatMismatch or TypeMismatch
            throw new MARSHAL("Could not read the SAS context: " + e);
        }
        // Only EstablishContext is served. refuse always throws, so for a MessageInContext (using
        // its client_context_id) or any other message (using id 0) nothing below runs.
        if (body.discriminator() != MTEstablishContext.value) {
            // no context is kept, so a MessageInContext finds none (major status 4)
            refuse(info, body.discriminator() == MTMessageInContext.value ? body.in_context_msg().client_context_id : 0,
                   4, "No security context");
        }

        EstablishContext ec = body.establish_msg();
        Subject caller = null;
        try {
            // An empty client authentication token skips authentication and leaves caller null
            // unless an identity token sets it.
            if (ec.client_authentication_token.length > 0) {
                Subject s = new Subject();
                // The PasswordCredential that processInitContext puts among the Subject's private
                // credentials gives the name and password, which are authenticated with the
                // target's name by the identity provider; its Subject becomes the caller.
                Target t = _mech.processInitContext(s, ec.client_authentication_token);
                PasswordCredential pc = (PasswordCredential) s.getPrivateCredentials(PasswordCredential.class).iterator().next();
                caller = _idProvider.authenticate(new IdentityWallet(pc.username(), pc.toCharArray(), t.getName()));
            }
            // The identity token overrides the authenticated caller: anonymous gives no caller,
            // absent keeps the authenticated one, and any other kind is imported into a fresh
            // Subject tied to the GSSUP mechanism through AuthenticationContext.
            if (ec.identity_token.discriminator() == ITTAnonymous.value) {
                caller = null;
            } else if (ec.identity_token.discriminator() != ITTAbsent.value) {
                caller = new Subject();
                _mech.importIdentity(caller, ec.identity_token);
                AuthenticationContext.add(caller, _mech);
            }
        } catch (NO_PERMISSION e) {
            // the evidence does not hold (major status 1)
            refuse(info, ec.client_context_id, 1, e.getMessage());
        } catch (MARSHAL e) {
            refuse(info, ec.client_context_id, 1, e.getMessage());
        } catch (NoCredentialsException e) {
            refuse(info, ec.client_context_id, 1, e.getMessage());
        } catch (IllegalArgumentException e) {
            refuse(info, ec.client_context_id, 1, e.getMessage());
        }
        // Authorization attributes apply only when a caller exists; with an anonymous or absent
        // caller the token is ignored. Privileges missing on the caller are created from its
        // principal name and registered with the mechanism before decoding fills them.
        if (caller != null && ec.authorization_token.length > 0) {
            // the privilege attributes the client sends for the caller
            Privileges privileges = _mech.getPrivileges(caller);
            if (privileges == null) {
                privileges = new Privileges(_mech.getPrincipal(caller).getName(), caller);
                _mech.setPrivileges(privileges);
            }
            _idProvider.getAttributesCodec().decode(ec.authorization_token, privileges, null);
        }
        // Set only after every check has passed; with an empty authentication token and an absent
        // identity token it is null.
        _current.setCallerSubject(caller);

        // The reply is stateless (context_stateful false) with an empty final token, since no
        // context is kept. The replace flag is true, so an earlier SAS reply context is
        // overwritten.
        CSIV2MessageToken reply = new CSIV2MessageToken(new MessageInContext());
        reply.getSASContextBody().complete_msg(new CompleteEstablishContext(ec.client_context_id, false, new byte[0]));
        info.add_reply_service_context(reply.getServiceContext(_orb, _codec), true);
    }

    /**
     * Adds ContextError to the reply and raises NO_PERMISSION.
     */
    private void refuse(ServerRequestInfo info, long contextId, int major, String message) {
        CSIV2MessageToken reply = new CSIV2MessageToken(new MessageInContext());
        // The ContextError is written before throwing so the client gets the major status with the
        // exception; the minor status is always 1 and the error token empty.
        reply.getSASContextBody().error_msg(new ContextError(contextId, major, 1, new byte[0]));
        info.add_reply_service_context(reply.getServiceContext(_orb, _codec), true);
        // COMPLETED_NO, because every caller of refuse runs before the operation is invoked.
        throw new NO_PERMISSION(message, 1447175428, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Asks the authorization domain of the target's AccessPolicyManager to establish the caller's
     * privileges for the operation.
     * @exception NO_PERMISSION if they are denied or the domain is unknown
     */
    public void receive_request(ServerRequestInfo info) {
        // No QoP policy, a disabled one or one without an access manager means no authorization
        // check at all for this request.
        ServerQoPConfig qop = getQoP(info);
        if (qop == null || qop.disable || qop.access_manager == null)
            return;
        String name = qop.access_manager.domain();
        AuthorizationDomain domain = _security.getAuthorizationDomain(name);
        // An access manager naming an unregistered domain rejects the request instead of letting
        // it through.
        if (domain == null)
            throw new NO_PERMISSION("No authorization domain " + name, 1447175425, CompletionStatus.COMPLETED_NO);
        final String op = info.operation();
        // The context reads the policy lazily; a null policy answers null for both the required
        // roles and the run-as role, and what that means is up to the domain.
        final ObjectAccessPolicy policy = qop.access_manager.getAccessPolicy(getServant(), info.object_id(), info.adapter_id());
        AccessControlContext ctx = new AccessControlContext() {
                public String getResourceName() { return op; }
                public String[] getRequiredRoles() { return policy == null ? null : policy.getRequiredRoles(op); }
                public String getRunAsRole() { return policy == null ? null : policy.getRunAsRole(op); }
                public Resource getResource() { return null; }
            };
        // Stored before establishPrivileges so that when access is denied and NO_PERMISSION is
        // thrown, the send_exception point still finds and revokes what the domain set up.
        _access.set(new Object[] {domain, ctx});
        if (!domain.establishPrivileges(_current, ctx))
            throw new NO_PERMISSION("Access denied to " + op + " in domain " + name, 1447175429,
                                    CompletionStatus.COMPLETED_NO);
    }

    /**
     * The target's server QoP policy (1447646098), else the ORB's; null if neither is set.
     */
    private ServerQoPConfig getQoP(ServerRequestInfo info) {
        try {
            // A target without its own policy of this type raises INV_POLICY, which falls through
            // to the ORB-level override.
            Policy p = info.get_server_policy(1447646098);
            if (p != null)
                return ((ServerQoPPolicy) p).config();
        } catch (INV_POLICY e) {
            /* the target has none */
        }
        Policy[] pols = _policymgr.get_policy_overrides(new int[] {1447646098});
        // Only the first ORB override is used; an empty array means no QoP configuration.
        return pols.length > 0 ? ((ServerQoPPolicy) pols[0]).config() : null;
    }

    /** The servant of the request (PortableServer::Current), or null outside a POA upcall. */
    private Servant getServant() {
        try {
            return CurrentHelper.narrow(_orb.resolve_initial_references("POACurrent")).get_servant();
        } catch (UserException e) {
            // InvalidName or NoContext
            return null;
        }
    }

    /** Revokes what receive_request established for this thread's request. */
    private void revoke() {
        Object[] access = (Object[]) _access.get();
        if (access != null) {
            // Cleared before revoking, so a failure inside revokePrivileges or a later reply on
            // this thread never revokes the same context twice.
            _access.set(null);
            ((AuthorizationDomain) access[0]).revokePrivileges(_current, (AccessControlContext) access[1]);
        }
        // The caller is cleared even when receive_request stored nothing, covering requests that
        // only passed receive_request_service_contexts.
        _current.setCallerSubject(null);
    }

    public void send_reply(ServerRequestInfo info) {
        // Each of the three outcome points ends the request, so each one revokes; otherwise the
        // thread-local entry would remain for the thread's next request.
        revoke();
    }

    public void send_exception(ServerRequestInfo info) {
        revoke();
    }

    public void send_other(ServerRequestInfo info) {
        revoke();
    }

    public void destroy() {
    }

    public String name() {
        return "CSIV2ServerRequestInterceptor";
    }
}
