/*
 * Wraps one CSIv2 SAS context body and encodes it as a cached security attribute service context.
 * A token made from an EstablishContext can switch between the full establish message and a
 * MessageInContext that reuses its client context id. Each switch clears the cache so
 * getServiceContext encodes again. Tokens made from a MessageInContext keep that body and ignore
 * both switches.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.orb.ORB;

import org.omg.CORBA.Any;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.MTEstablishContext;
import org.omg.CSI.MTMessageInContext;
import org.omg.CSI.MessageInContext;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.SecurityAttributeService;
import org.omg.IOP.ServiceContext;

public class CSIV2MessageToken {
    private SASContextBody _body;
    private EstablishContext _ec;
    private ServiceContext _serviceContext;

    public CSIV2MessageToken(EstablishContext ec) {
        _body = new SASContextBody();
        _body.__default();
        _ec = ec;
        notInContext();
    }

    /**
     * Leaves _ec null, which turns inContext and notInContext into no-ops for this token.
     */
    public CSIV2MessageToken(MessageInContext mic) {
        _body = new SASContextBody();
        _body.__default();
        _body.in_context_msg(mic);
    }

    public void inContext() {
        // The discriminator check skips rebuilding when the body is already in context, so the
        // cached encoding stays valid.
        if (_ec != null && _body.discriminator() != MTMessageInContext.value) {
            MessageInContext mic = new MessageInContext(_ec.client_context_id, false);
            _body.in_context_msg(mic);
            _serviceContext = null;
        }
    }

    public void notInContext() {
        if (_ec != null && _body.discriminator() != MTEstablishContext.value) {
            _body.establish_msg(_ec);
            _serviceContext = null;
        }
    }

    public ServiceContext getServiceContext(ORB orb, Codec codec) {
        if (_serviceContext != null)
            return _serviceContext;

        Any a = orb.create_any();
        SASContextBodyHelper.insert(a, _body);

        // If encoding throws, the cache stays null, this call returns null and the next call tries
        // again.
        try {
            // 15 is the security attribute service context id
            _serviceContext = new ServiceContext(SecurityAttributeService.value, codec.encode_value(a));
        } catch (InvalidTypeForEncoding e) {}

        return _serviceContext;
    }

    public SASContextBody getSASContextBody() {
        return _body;
    }
}
