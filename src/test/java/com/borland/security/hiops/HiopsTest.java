/*
 * Tests the HIOPS transport that the hiops Init adds next to the security Init. It covers
 * registration of the component factory, client engine, listener factories and bidirectional
 * hooks, the component's CDR round trip and the listen point converter. It also runs an end-to-end
 * TLS connection from a bid to a listener. All tests share one ORB, started with a localhost key
 * store from Fixtures.
 */
package com.borland.security.hiops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.BAD_PARAM;

import com.borland.security.Fixtures;
import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.HIOP.HiopProtocolAdapter;
import com.mivotro.vbroker.IIOP.BiDirListenpointTable;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IOP.ComponentValueFactory;
import com.mivotro.vbroker.IOP.ServiceContext;
import com.mivotro.vbroker.IOP.TaggedComponent;
import com.mivotro.vbroker.ProtocolEngine.ClientEngine;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidFactory;
import com.mivotro.vbroker.ProtocolEngine.EngineManager;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.orb.ORB;

class HiopsTest {

    static final String PREFIX = "vbroker.se.hiops.scm.hiops.listener.";
    static ORB orb;

    @BeforeAll
    static void startOrb(@TempDir Path dir) throws Exception {
        Properties props = Fixtures.orbProperties(Fixtures.keyStore(dir, "localhost"));
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init", "");
        // Both loaders are listed, comma-separated, so the security services exist alongside the
        // hiops ones.
        props.setProperty("vbroker.orb.serviceLoaders", "com.borland.security.Init," + Init.class.getName());
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
    }

    static ComponentImpl hiops(int port) {
        // The association options come from HIOPSListener, so the component advertises what the
        // listener supports and requires; path "/hiops" and 7 come back unchanged.
        return new ComponentImpl(orb, HIOPSListener.writeSupportedAssociationOptions(),
                                 HIOPSListener.writeRequiredAssociationOptions(), port, "/hiops", 7);
    }

    @Test
    void initRegistersTheTransport() {
        assertNotNull(orb.getEntityRegistry().getComponentFactory(0x56495302));
        EngineManager manager = orb.protocolManager();
        assertInstanceOf(HIOPSBidder.class, manager.getCE("hiops"));
        assertNotNull(manager.getListenerFactory("HIOPS"));
        assertNotNull(manager.getListenerFactory("HIOPS-SERVLET"));
        BiDirListenpointTable table = orb.listenpointTable();
        assertNotNull(table.getConverter("hiops"));
        assertNotNull(table.getProtocolAdapterFactory("hiops"));
        assertNotNull(table.getClientEngineBidFactory("hiops"));
        // Init defaults the hiops listener port to "0", letting the operating system choose a
        // port.
        assertEquals("0", orb.getPropertyManager().getString(PREFIX + "port"));
    }

    @Test
    void componentRoundTripKeepsAHighPort() {
        ComponentImpl comp = hiops(40443);
        TaggedComponent tc = comp.toTaggedComponent();
        assertEquals(0x56495302, tc.tag);
        // component_data is an encapsulation whose first boolean gives the byte order, so it is
        // applied before the body is read.
        InputStream in = orb.create_cdr_input_stream(tc.component_data);
        in.byteOrder(in.read_boolean());
        // On the wire the port is a short: 40443 is stored as 40443 - 65536 = -25093.
        assertEquals((short) 40443, ComponentBodyHelper.read(in).port);

        ComponentValueFactory factory = orb.getEntityRegistry().getComponentFactory(tc.tag);
        ComponentValue back = (ComponentValue) factory.create(tc);
        // The decoded component reports 40443, so port() reads the short back as unsigned.
        assertEquals(40443, back.port());
        assertEquals("/hiops", back.path());
        assertEquals(7, back.reserved());
        assertTrue(back.matchesTemplate(comp));
        assertEquals("HIOPSComponent[https:// :40443//hiops]", back.prettyPrint());
        assertEquals(comp.prettyPrint(), back.prettyPrint());
        // The hiops factory rejects data tagged 20 with BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> factory.create(new TaggedComponent(20, tc.component_data)));
    }

    @Test
    void biDirConverterRoundTrip() {
        BiDirListenpointTable.ListenPointConverter conv = orb.listenpointTable().getConverter("hiops");
        ProfileImpl profile = new ProfileImpl(orb, "h", 0, new ComponentValue[] { hiops(40443) });
        ServiceContext ctx = conv.convert(new ProfileBodyValue[] { profile });
        assertEquals(0x56495307, ctx.context_id);
        ProfileBodyValue[] back = conv.convert(ctx);
        assertEquals(1, back.length);
        assertEquals("h", back[0].host);
        // Unlike the SSL converter, which returns port 0, the hiops round trip puts the
        // component's port 40443 into the profile.
        assertEquals(40443, back[0].port);
    }

    @Test
    @Timeout(60)
    void listenerAcceptsTheBiddersSslConnection() throws Exception {
        // The listener is created with a null SCM and reads its settings from PREFIX, so it binds
        // a free port.
        Listener listener = orb.protocolManager().getListenerFactory("HIOPS").create(null, PREFIX, "");
        int port = ((HIOPSListener) listener).getPort();
        ClientEngineBidFactory bids = orb.listenpointTable().getClientEngineBidFactory("hiops");
        ClientEngine ce = orb.protocolManager().getCE("hiops");
        // A profile without a hiops component yields no bid, even at the listener's own port.
        assertNull(bids.create(ce, new ProfileImpl(orb, "127.0.0.1", port, new ComponentValue[0])));
        HIOPSBidder.Bid bid = (HIOPSBidder.Bid) bids.create(ce,
            new ProfileImpl(orb, "127.0.0.1", 1, new ComponentValue[] { hiops(port) }));

        Socket client = ((HIOPSConnection) bid.connect()).getSocket();
        HiopProtocolAdapter adapter = (HiopProtocolAdapter) listener.accept(0);
        Socket server = ((HIOPSConnection) adapter.getConnection()).getSocket();
        // The write runs on another thread because the TLS handshake it triggers needs the server
        // side to read at the same time.
        Thread writer = new Thread(() -> {
            try {
                client.getOutputStream().write("POST".getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        assertEquals("POST", new String(server.getInputStream().readNBytes(4), StandardCharsets.US_ASCII));
        // The accepted server socket is an SSLSocket whose session uses a TLS protocol.
        assertTrue(((SSLSocket) server).getSession().getProtocol().startsWith("TLS"));
        writer.join();
        client.close();
        server.close();
        listener.destroy();
    }
}
