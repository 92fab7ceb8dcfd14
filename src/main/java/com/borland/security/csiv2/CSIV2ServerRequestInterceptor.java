package com.borland.security.csiv2;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.provider.GSSUPAuthenticationMechanism;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.NoCredentialsException;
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
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORBPackage.InvalidName;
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
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.CodecPackage.TypeMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The target side of the CSIv2 security attribute service (service context 15). An
 * EstablishContext's GSSUP token is authenticated in its realm and its identity token imported;
 * the caller is set in Current until the reply, which carries CompleteEstablishContext, or
 * ContextError with NO_PERMISSION. Contexts are not kept. A request without context 15 has its
 * caller from the legacy contexts (BackCompatHelper).
 */
public class CSIV2ServerRequestInterceptor extends LocalObject implements ServerRequestInterceptor {

    private ORB _orb;
    private Codec _codec;
    private IdentityServicesProvider _idProvider;
    private com.borland.security.Current _current;
    private GSSUPAuthenticationMechanism _mech = new GSSUPAuthenticationMechanism();
    private BackCompatHelper _backCompat;

    public CSIV2ServerRequestInterceptor(ORBInitInfo info, CodecFactory codecFactory,
                                         SecurityServiceProvider security) {
        _orb = (ORB) ((ORBInitInfoExt) info).orb();
        _idProvider = security.getIdentityServicesProvider();
        try {
            _current = (com.borland.security.Current) _orb.resolve_initial_references("VBSharedSecurityCurrent");
            PropertyManager p = (PropertyManager) _orb.resolve_initial_references("VBPropertyManager");
            SimpleLogger logger = (SimpleLogger) _orb.resolve_initial_references("VBLogger");
            int logLevel = LogUtil.StringToNumber(p.getString("vbroker.security.logLevel", "WARNING"));
            _codec = codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));

            // reads the tokens: GSSUP initial context tokens and principal names
            Map config = new HashMap();
            config.put("ORB", _orb);
            config.put("Adapters", new HashMap());
            config.put("TargetInfo", new HashMap());
            config.put("LogLevel", Integer.valueOf(logLevel));
            config.put("defaultRealm", _idProvider.getDefaultRealm().getName());
            _mech.initialize("GSSUP", config);

            _backCompat = new BackCompatHelper(_orb, _idProvider, logLevel, logger);
        } catch (InvalidName | UnknownEncoding | InitializationException e) {
            throw new INTERNAL("Could not create the CSIv2 server interceptor: " + e);
        }
    }

    public void receive_request_service_contexts(ServerRequestInfo info) {
        ServiceContext sc;
        try {
            sc = info.get_request_service_context(15);
        } catch (BAD_PARAM e) {
            // no SAS context: the legacy client authentication (0xDEADBEEF) and caller (8)
            Subject peer = _backCompat.getBackCompatPeer(info);
            Subject caller = _backCompat.getBackCompatCaller(info);
            _current.setCallerSubject(caller != null ? caller : peer);
            return;
        }
        SASContextBody body;
        try {
            body = SASContextBodyHelper.extract(_codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
        } catch (FormatMismatch | TypeMismatch e) {
            throw new MARSHAL("Could not read the SAS context: " + e);
        }
        if (body.discriminator() != MTEstablishContext.value) {
            // no context is kept, so a MessageInContext finds none (major status 4)
            refuse(info, body.discriminator() == MTMessageInContext.value ? body.in_context_msg().client_context_id : 0,
                   4, "No security context");
        }

        EstablishContext ec = body.establish_msg();
        Subject caller = null;
        try {
            if (ec.client_authentication_token.length > 0) {
                Subject s = new Subject();
                Target t = _mech.processInitContext(s, ec.client_authentication_token);
                PasswordCredential pc = (PasswordCredential) s.getPrivateCredentials(PasswordCredential.class).iterator().next();
                caller = _idProvider.authenticate(new IdentityWallet(pc.username(), pc.toCharArray(), t.getName()));
            }
            if (ec.identity_token.discriminator() == ITTAnonymous.value) {
                caller = null;
            } else if (ec.identity_token.discriminator() != ITTAbsent.value) {
                caller = new Subject();
                _mech.importIdentity(caller, ec.identity_token);
                AuthenticationContext.add(caller, _mech);
            }
        } catch (NO_PERMISSION | MARSHAL | NoCredentialsException | IllegalArgumentException e) {
            // the evidence does not hold (major status 1)
            refuse(info, ec.client_context_id, 1, e.getMessage());
        }
        _current.setCallerSubject(caller);

        CSIV2MessageToken reply = new CSIV2MessageToken(new MessageInContext());
        reply.getSASContextBody().complete_msg(new CompleteEstablishContext(ec.client_context_id, false, new byte[0]));
        info.add_reply_service_context(reply.getServiceContext(_orb, _codec), true);
    }

    /**
     * Adds ContextError to the reply and raises NO_PERMISSION.
     */
    private void refuse(ServerRequestInfo info, long contextId, int major, String message) {
        CSIV2MessageToken reply = new CSIV2MessageToken(new MessageInContext());
        reply.getSASContextBody().error_msg(new ContextError(contextId, major, 1, new byte[0]));
        info.add_reply_service_context(reply.getServiceContext(_orb, _codec), true);
        throw new NO_PERMISSION(message);
    }

    public void receive_request(ServerRequestInfo info) {
    }

    public void send_reply(ServerRequestInfo info) {
        _current.setCallerSubject(null);
    }

    public void send_exception(ServerRequestInfo info) {
        _current.setCallerSubject(null);
    }

    public void send_other(ServerRequestInfo info) {
        _current.setCallerSubject(null);
    }

    public void destroy() {
    }

    public String name() {
        return "CSIV2ServerRequestInterceptor";
    }
}
