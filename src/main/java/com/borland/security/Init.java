package com.borland.security;

import com.borland.security.provider.SecurityServiceProviderImpl;
import com.mivotro.security.CORBAsec.ClientInterceptor;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.mivotro.vbroker.interceptor.ServiceLoader;
import com.mivotro.vbroker.properties.PropertyManager;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * com.borland.security.Init, the start of the security service. The host calls it as ORB
 * initializer (property org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init)
 * and as service loader.
 */
public class Init extends LocalObject implements ORBInitializer, ServiceLoader {

    /**
     * Creates the security service, registers "VBSharedSecurityCurrent" and
     * "VBSharedSecurityContext" and adds the legacy identity client interceptor.
     */
    public void pre_init(ORBInitInfo info) {
        com.mivotro.vbroker.orb.ORB orb = (com.mivotro.vbroker.orb.ORB) ((ORBInitInfoExt) info).orb();
        PropertyManager props = orb.getPropertyManager();
        SecurityServiceProviderImpl provider = new SecurityServiceProviderImpl(orb);
        try {
            info.register_initial_reference("VBSharedSecurityCurrent", new Current(provider));
            info.register_initial_reference("VBSharedSecurityContext", new Context(props));
            info.add_client_request_interceptor(new ClientInterceptor(info, info.codec_factory(), provider));

            if (LogUtil.StringToNumber(props.getString("vbroker.security.logLevel", "WARNING")) >= 5)
                ((SimpleLogger) info.resolve_initial_references("VBLogger")).notice(null,
                    "Security service started: VBSharedSecurityCurrent, VBSharedSecurityContext; realms "
                    + provider.getIdentityServicesProvider().get_ASContexts().keySet() + ", default realm "
                    + provider.getIdentityServicesProvider().getDefaultRealm().getName());
        } catch (InvalidName | DuplicateName | UnknownEncoding e) {
            throw new INITIALIZE(e.toString());
        }
    }

    public void post_init(ORBInitInfo info) {
    }

    public void init(ORB orb) {
    }

    public void init_complete(ORB orb) {
    }

    public void shutdown(ORB orb) {
    }
}
