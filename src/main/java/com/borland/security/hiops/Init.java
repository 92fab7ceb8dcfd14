/*
 * Plugs the HIOPS transport into the ORB when the ORB loads its services. It loads the package
 * properties, then registers a factory that decodes the HIOPS tagged component, a client engine
 * and two listener kinds. For bidirectional use it also registers, under the "hiops" key, a
 * listen-point converter plus adapter and bid factories. The converter holds the real logic: it
 * turns the ORB's profile bodies into a service context that advertises listen points, and turns a
 * received context back into profiles whose HIOPS component carries this side's listener
 * association options. init_complete and shutdown do nothing.
 */
package com.borland.security.hiops;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.HIOP.BiDirHIOPServiceContext;
import com.mivotro.vbroker.HIOP.BiDirHIOPServiceContextHelper;
import com.mivotro.vbroker.HIOP.HiopProtocolAdapter;
import com.mivotro.vbroker.HIOP.ListenPoint;
import com.mivotro.vbroker.IIOP.BiDirListenpointTable;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IOP.ComponentValueFactory;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.IOP.ProfileValue;
import com.mivotro.vbroker.IOP.ServiceContext;
import com.mivotro.vbroker.IOP.TaggedComponent;
import com.mivotro.vbroker.ProtocolEngine.ClientEngine;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidFactory;
import com.mivotro.vbroker.ProtocolEngine.EngineManager;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ListenerFactory;
import com.mivotro.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapterFactory;
import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.interceptor.ServiceLoader;

import org.omg.CORBA.ORB;

/**
 * com.borland.security.hiops.Init, the service loader for HIOPS over HTTPS.
 */
public class Init
    implements ServiceLoader, HIOPSTransport {


    //--------------------------------------------------------------------------
// ******************************* ServiceLoader ********************************
//--------------------------------------------------------------------------

    /**
     * Initializes HIOPS transport by registering all dependent plugins.
     */
    public void init(ORB dorb) {
        // Cast to the ORB implementation type, whose registries and managers the rest of the
        // method uses; any other ORB class fails here with ClassCastException. The variable is
        // final because the anonymous factories below capture it.
        final com.mivotro.vbroker.orb.ORB orb = (com.mivotro.vbroker.orb.ORB)dorb;
        orb.getPropertyManager().addProperties(this.getClass(), "hiops.properties");

        final EntityRegistry registry = orb.getEntityRegistry();
        // Components carrying this tag are decoded through this factory into ComponentImpl;
        // registry is final only so the anonymous class can capture it.
        registry.registerComponentFactory(1447645954,
                                          new ComponentValueFactory() {
                public com.mivotro.vbroker.IOP.ComponentValue create(TaggedComponent tag) {
                    return new ComponentImpl(orb, registry, tag);
                }
            });

        EngineManager manager = orb.protocolManager();
        // The bid factory registered at the end casts the engine back to HIOPSBidder, so these two
        // registrations must stay consistent.
        manager.addCE("hiops", new HIOPSBidder(orb, manager));

        // Both listener kinds receive the listen address; the listenOptions argument is not passed
        // on by either factory.
        manager.addListener("HIOPS", new ListenerFactory() {
                public Listener create(ServerConnectionManager serverConnectionManager,
                                       String listenAddress, String listenOptions) {
                    return new HIOPSListener(orb, serverConnectionManager, listenAddress);
                }
            }
        );

        manager.addListener("HIOPS-SERVLET", new ListenerFactory() {
                public Listener create(ServerConnectionManager scm, String la, String lo) {
                    return new HIOPSServletListener(orb, scm, la);
                }
            }
        );

        BiDirListenpointTable table =orb.listenpointTable();

        // Outbound direction: builds one listen point per profile body, in the same order, and
        // packs them into a service context.
        table.registerConverter("hiops", new BiDirListenpointTable.ListenPointConverter() {
                public ServiceContext convert(ProfileBodyValue[] profileBodies) {
                    ListenPoint[] points = new ListenPoint[profileBodies.length];
                    if( orb.debug )
                        orb.print("Ready-to-send HIOPS listen points: {");
                    for (int i = 0; i < points.length; i++) {
                        // Defaults are the body port, an empty path and zero reserved, which stay
                        // in place when the body has no HIOPS component.
                        int port = profileBodies[i].port;
                        String path = "";
                        int reserved = 0;
                        for (int j = 0; j < profileBodies[i].components.length; j++) {
                            // Only the first component with the HIOPS tag is used. A zero
                            // component port leaves the body port in place, while path and
                            // reserved are taken unconditionally. Example: body port 8080 with
                            // component port 8443 advertises 8443; with component port 0 it
                            // advertises 8080.
                            if (profileBodies[i].components[j].tag() == 1447645954) {
                                ComponentValue theHIOPSComp = (ComponentValue)profileBodies[i].components[j];
                                if (theHIOPSComp.port() != 0) {
                                    port = theHIOPSComp.port();
                                }
                                path = theHIOPSComp.path();
                                reserved = theHIOPSComp.reserved();
                                break;
                            }
                        }
                        // Ports above 32767 are stored here as negative shorts; the receiving
                        // converter adds 65536 back.
                        points[i] = new ListenPoint(profileBodies[i].host, (short)port, path, reserved);
                        if( orb.debug ) {
                            orb.print("(" + profileBodies[i].host + "," + port + "," + path + "," + reserved + ")");
                            if( i < points.length-1 )
                                orb.print(",");
                        }
                    }
                    if( orb.debug )
                        orb.println("}");

                    OutputStream os = orb.create_cdr_output_stream();
                    // The receiving converter reads this flag first and sets its byte order from
                    // it.
                    os.write_boolean(false); // big endian
                    BiDirHIOPServiceContextHelper.write(os, new BiDirHIOPServiceContext(points));
                    ServiceContext ctx = new ServiceContext(1447645959,
                                                            os.toByteArray());
                    os.destroy();
                    return ctx;
                }

                // Inverse of the converter above: reads the byte-order flag, unmarshals the listen
                // point sequence and builds one profile per point.
                public ProfileBodyValue[] convert(ServiceContext ctx) {
                    InputStream is = orb.create_cdr_input_stream(ctx.context_data);
                    is.byteOrder(is.read_boolean());
                    ListenPoint[] listenpoints = BiDirHIOPServiceContextHelper.read(is).listen_points;
                    // The stream is released once the listen points are read; later steps use only
                    // the array.
                    is.destroy();
                    ProfileBodyValue[] profiles = new ProfileBodyValue[listenpoints.length];
                    if( orb.debug )
                        orb.print("Received HIOPS BiDir listen points: {");
                    for (int i = 0; i < profiles.length; i++) {
                        int port = listenpoints[i].port;
                        // A wire port of -15536 becomes 50000.
                        if (port < 0) {
                            port += 65536;
                        }
                        // The rebuilt component takes its association options from this process's
                        // HIOPSListener settings, because the context carries only host, port,
                        // path and reserved.
                        profiles[i] = new ProfileImpl(orb,
                                                      listenpoints[i].host,
                                                      port,
                                                      new ComponentValue[] { new ComponentImpl(orb,
                            HIOPSListener.writeSupportedAssociationOptions(),
                            HIOPSListener.writeRequiredAssociationOptions(),
                            port,
                            listenpoints[i].path,
                            listenpoints[i].reserved)});
                        if( orb.debug ) {
                            orb.print("(" + profiles[i].host + "," + profiles[i].port + "," + listenpoints[i].path + "," + listenpoints[i].reserved + ")");
                            if( i < profiles.length-1 )
                                orb.print(",");
                        }
                    }
                    if( orb.debug )
                        orb.println("}");
                    return profiles;
                }
            });

        // The adapter factory and the bid factory share the "hiops" key; Java overload resolution
        // on the factory type selects which registerFactory method each call uses.
        table.registerFactory("hiops", new ProtocolAdapterFactory() {
                public ProtocolAdapter create(ProtocolConnection pt, ServerConnectionManager scm) {
                    return new HiopProtocolAdapter(orb, pt, scm);
                }
            });

        table.registerFactory("hiops", new ClientEngineBidFactory() {
                public ManagedClientEngineBid create(ClientEngine ce, ProfileValue prof) {
                    // Assumes the engine is the HIOPSBidder registered above and the profile a
                    // ProfileBodyValue; anything else fails with ClassCastException.
                    return ((HIOPSBidder)ce).create((ProfileBodyValue)prof);
                }
            });

        if( orb.debug )
            orb.println("HIOPS package has been initialized");
    }

    /**
     * There isn't anything to do in this method.
     */
    public void init_complete(ORB orb) {
    }

    /**
     * There isn't anything to do in this method.
     */
    public void shutdown(ORB orb) {
    }
}
