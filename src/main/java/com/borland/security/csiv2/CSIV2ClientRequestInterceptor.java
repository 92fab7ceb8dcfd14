package com.borland.security.csiv2;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.AuthenticationMechanism;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.NoDelegatePermissionException;
import com.borland.security.spi.Privileges;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.mivotro.vbroker.orb.ORB;

import javax.security.auth.Subject;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.UserException;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;

/**
 * The client side of the CSIv2 security attribute service. A request to a target whose
 * AuthenticationInfo policy (set by the SSL client engine) holds a mechanism with an
 * authentication context carries an EstablishContext (service context 15): the GSSUP token of
 * that context, the caller of this thread asserted when it is another identity and the target's
 * SAS mechanism supports identity assertion (0x400), and the privilege attributes of both for
 * the target's privilege authorities. Targets without a mechanism are left to the legacy
 * interceptor (CORBAsec.ClientInterceptor).
 */
public class CSIV2ClientRequestInterceptor extends LocalObject implements ClientRequestInterceptor {

    private ORB _orb;
    private Codec _codec;
    private IdentityServicesProvider _idProvider;
    private com.borland.security.Current _current;

    public CSIV2ClientRequestInterceptor(ORBInitInfo info, CodecFactory codecFactory,
                                         SecurityServiceProvider security) {
        _orb = (ORB) ((ORBInitInfoExt) info).orb();
        _idProvider = security.getIdentityServicesProvider();
        try {
            _current = (com.borland.security.Current) _orb.resolve_initial_references("VBSharedSecurityCurrent");
            _codec = codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        } catch (UserException e) {
            // InvalidName or UnknownEncoding
            throw new INTERNAL("Could not create the CSIv2 client interceptor: " + e);
        }
    }

    /**
     * Adds the EstablishContext for the target's mechanism.
     * @exception NO_PERMISSION if the authenticated identity or the caller cannot be sent
     */
    public void send_request(ClientRequestInfo info) {
        TargetMechInfo mechInfo;
        try {
            mechInfo = ((AuthenticationInfo) info.target()._get_policy(1447646100)).getAuthInfo();
        } catch (INV_POLICY e) {
            // the SSL client engine did not bid for this target
            return;
        }
        if (mechInfo == null || !(mechInfo.getAuthContext() instanceof AuthenticationContext))
            return;
        AuthenticationContext authContext = (AuthenticationContext) mechInfo.getAuthContext();
        AuthenticationMechanism mech = authContext.getAuthenticationMechanism();
        Subject client = authContext.getSubject();
        SASMechValue sas = mechInfo.getMech().sas_mech();

        IdentityToken identity = new IdentityToken();
        identity.absent(true);
        Privileges asserted = null;
        Subject caller = _current.getCallerSubject();
        try {
            byte[] authToken = mech.createInitContext(client);
            if (caller != null && (sas.target_supports() & IdentityAssertion.value) != 0
                && !caller.getPrincipals().equals(client.getPrincipals())) {
                identity = mech.exportIdentity(caller);
                asserted = mech.getPrivileges(caller);
            }
            AuthorizationElement[] attributes = _idProvider.getAttributesCodec()
                .encode(sas.privilege_authorities(), mech.getPrivileges(client), asserted);
            CSIV2MessageToken token = new CSIV2MessageToken(new EstablishContext(0, attributes, identity, authToken));
            info.add_request_service_context(token.getServiceContext(_orb, _codec), true);
        } catch (NoCredentialsException e) {
            throw new NO_PERMISSION(e.getMessage(), 1447175428, CompletionStatus.COMPLETED_NO);
        } catch (NoDelegatePermissionException e) {
            throw new NO_PERMISSION("The privileges cannot be delegated", 1447175428, CompletionStatus.COMPLETED_NO);
        }
    }

    public void send_poll(ClientRequestInfo info) {
    }

    public void receive_reply(ClientRequestInfo info) {
    }

    public void receive_exception(ClientRequestInfo info) {
    }

    public void receive_other(ClientRequestInfo info) {
    }

    public void destroy() {
    }

    public String name() {
        return "CSIV2ClientRequestInterceptor";
    }
}
