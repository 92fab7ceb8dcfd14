/*
 * Exercises the SSL client engine of one shared ORB. The ORB is set up once with a localhost key
 * store, a one-realm JAAS file, the security initializer and an SSL listener on a free port. Tests
 * build references whose policies come from overrides, and IORs that hold SSL components or CSIv2
 * mech lists. They then ask the bidder for bids and check the bids themselves, the authentication
 * policy left on the reference, real TLS connections, the bidirectional converter and the callback
 * listener. The ORB and the bidder are static and shared, so a test that changes the bid value
 * must restore it.
 */
package com.borland.security.csiv2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.Any;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSIIOP.TransportAddress;

import com.borland.security.Context;
import com.borland.security.Fixtures;
import com.mivotro.vbroker.GIOP.GiopConnection;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IIOP.ServerProtocolAdapter;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.IOP.ProfileValue;
import com.mivotro.vbroker.IOP.ServiceContext;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidPortfolio;
import com.mivotro.vbroker.ProtocolEngine.GenericSCM;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.gatekeeper.CallbackConnectionManager;
import com.mivotro.vbroker.orb.DelegateImpl;
import com.mivotro.vbroker.orb.ORB;

class SSLClientTest {

    /**
     * Property prefix of the SSL listener; connect passes the same prefix to the listener factory,
     * so that listener also reads port 0.
     */
    static final String PREFIX = "vbroker.se.iiop_tp.scm.ssl.listener.";
    /**
     * Prefix read by SSLCallbackListener; its proxyPort of 9999 is the port the callback test
     * expects in the published component.
     */
    static final String CALLBACK = "vbroker.gatekeeper.callback.listener.";

    @TempDir
    static Path dir;
    static ORB orb;
    static Bidder bidder;

    @BeforeAll
    static void start() throws Exception {
        String keyStore = Fixtures.keyStore(dir, "localhost");
        String jaas = new File(dir.toFile(), "jaas.config").getPath();
        // One JAAS entry, named like the default realm set below, so logins in that realm find a
        // module.
        Files.writeString(Path.of(jaas), "corp { com.sun.security.auth.module.UnixLoginModule required; };\n");
        Properties props = Fixtures.orbProperties(keyStore);
        // The security Init is registered both as a portable interceptor initializer and as a
        // service loader.
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init", "");
        props.setProperty("vbroker.orb.serviceLoaders", "com.borland.security.Init");
        props.setProperty("vbroker.security.authentication.config", jaas);
        props.setProperty("vbroker.security.defaultRealm", "corp");
        // Port 0 lets the operating system pick a free port, so parallel runs do not collide.
        props.setProperty(PREFIX + "port", "0");
        props.setProperty(CALLBACK + "proxyPort", "9999");
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        // The protocol manager's "ssl" client engine is the same object the listenpoint table
        // returns, so bidding and bidirectional lookups share one bidder and its bid value.
        bidder = (Bidder) orb.protocolManager().getCE("ssl");
        assertSame(bidder, orb.listenpointTable().getClientEngine("ssl"));
    }

    /** A reference whose policies are its overrides, as the host's references are. */
    static ObjectImpl target() {
        ObjectImpl obj = new ObjectImpl() {
            public String[] _ids() {
                return new String[] { "IDL:Test:1.0" };
            }
        };
        // A DelegateImpl backs the reference, so _get_policy and policyHelper overrides go through
        // the ORB's own policy handling.
        obj._set_delegate(new DelegateImpl(orb));
        return obj;
    }

    static IORValue ior(ComponentValue... components) {
        return new IORValue(new ProfileValue[] { new ProfileImpl(orb, "127.0.0.1", 0, components) });
    }

    /** The bids of the portfolio, the ExclusiveFailBid first if there is one. */
    static List bids(org.omg.CORBA.Object target, IORValue ior) {
        ClientEngineBidPortfolio portfolio = new ClientEngineBidPortfolio();
        bidder.getBid(target, ior, null, portfolio);
        // The list is raw because the portfolio returns a raw List; callers cast each entry to Bid
        // or ExclusiveFailBid.
        return portfolio.getBids();
    }

    /** A mech list of one compound mech over TLS at the addresses, decoded as the host decodes it. */
    static ComponentValue mechList(TransportAddress... addresses) {
        return mechList((short) 0x66, addresses);
    }

    static ComponentValue mechList(short supports, TransportAddress... addresses) {
        // One compound mech: a TLS transport with the given supports mask and 6 as its other mask,
        // plus an AS and a SAS mech with zero masks and empty data.
        CompoundSecMechImpl mech = new CompoundSecMechImpl(orb, new TLSCompImpl(orb, supports, (short) 6, addresses),
            new ASMechImpl((short) 0, (short) 0, new byte[0], new byte[0]),
            new SASMechImpl((short) 0, (short) 0, new org.omg.CSIIOP.ServiceConfiguration[0], new byte[0][], 0));
        CSIV2ComponentValue list = new CSIV2ComponentValue(orb, false, new ArrayList(List.of(mech)));
        // Round-tripping through a tagged component and the registry factory for tag 33 hands the
        // bidder the same class it would decode from a real IOR.
        return orb.getEntityRegistry().getComponentFactory(33).create(list.toTaggedComponent());
    }

    static TransportAddress address(String host, int port) {
        // The cast to short wraps ports above 32767 to negative values, which connect checks still
        // reach the right port.
        return new TransportAddress(host, (short) port);
    }

    @Test
    void bidding() {
        ObjectImpl target = target();
        // The IOR holds a mech list with two TLS addresses plus a bare SSL component on 40002.
        List bids = bids(target, ior(mechList(address("127.0.0.1", 40000), address("h2", 40001)),
                                     new SSLComponentImpl(orb, 40002, (short) 0x66, (short) 6)));
        // Three bids: the fail bid, then one Bid per TLS address in their order; the SSL component
        // on 40002 adds no bid while a mech list is present.
        assertEquals(3, bids.size());
        assertInstanceOf(ExclusiveFailBid.class, bids.get(0));
        Bid first = (Bid) bids.get(1), second = (Bid) bids.get(2);
        assertEquals("127.0.0.1:40000", first.host() + ":" + first.port());
        assertEquals("h2:40001", second.host() + ":" + second.port());
        // The qop of 6 matches the 6 given to the TLS component.
        assertEquals(6, first.qop());
        assertEquals(-2147482647, first.bid());
        // Bidding leaves an AuthenticationInfo policy on the target, and its TargetMechInfo holds
        // exactly the two Bid objects from the portfolio.
        TargetMechInfo info = ((AuthenticationInfo) target._get_policy(1447646100)).getAuthInfo();
        assertEquals(bids.subList(1, 3), info.getBids());

        ObjectImpl sslOnly = target();
        // The SSL component is decoded through the factory for tag 20, as it would be from a
        // received IOR.
        bids = bids(sslOnly, ior(orb.getEntityRegistry().getComponentFactory(20).create(
            new SSLComponentImpl(orb, 40000, (short) 0x66, (short) 6).toTaggedComponent())));
        // Without a mech list, the SSL component falls back to one bid at its own port, with the
        // host taken from the profile.
        assertEquals(2, bids.size());
        Bid fallback = (Bid) bids.get(1);
        assertEquals("127.0.0.1:40000", fallback.host() + ":" + fallback.port());
        assertEquals(6, fallback.qop());
        // The policy exists, but with no mech list it carries no TargetMechInfo.
        assertNull(((AuthenticationInfo) sslOnly._get_policy(1447646100)).getAuthInfo());

        ObjectImpl plain = target();
        // An IOR with no components yields no Bid and sets no policy, so _get_policy then throws
        // INV_POLICY.
        assertTrue(bids(plain, ior()).stream().noneMatch(b -> b instanceof Bid));
        assertThrows(INV_POLICY.class, () -> plain._get_policy(1447646100));
    }

    @Test
    void biddingRules() throws Exception {
        // the fallback of an SSL component bids the SSL value of the base
        bidder.setBidValue(100);
        try {
            List bids = bids(target(), ior(new SSLComponentImpl(orb, 40000, (short) 0x66, (short) 6)));
            // With a bid value of 100, the fallback bids 102 above the base of -2147482647 that
            // the TLS bid shows at bid value 0.
            assertEquals(102 - 2147482647, ((Bid) bids.get(1)).bid());
        } finally {
            // Reset in finally because the bidder is shared with every other test.
            bidder.setBidValue(0);
        }
        // with no transport chosen nothing protected is required: no fail bid, and a mech that
        // requires protection is skipped; transport 1 adds the fail bid
        ObjectImpl target = target();
        override(target, 1447646097, clientQoP((short) 0));
        // An empty list means there is neither a fail bid nor a TLS bid.
        assertEquals(List.of(), bids(target, ior(mechList((short) 0x66, address("127.0.0.1", 40000)))));
        ObjectImpl ssl = target();
        override(ssl, 1447646097, clientQoP((short) 1));
        assertInstanceOf(ExclusiveFailBid.class, bids(ssl, ior()).get(0));

        // trust in target only with a peer authentication other than 0: a mech without it is skipped
        for (short peer = 0; peer < 2; peer++) {
            ObjectImpl untrusted = target();
            Any value = orb.create_any();
            value.insert_short(peer);
            override(untrusted, 1447646096, value);
            // For peer 0 there are 2 bids, the fail bid and the TLS bid; for peer 1 the mech with
            // supports 0x46 is skipped, leaving only the fail bid.
            assertEquals(peer == 0 ? 2 : 1, bids(untrusted, ior(mechList((short) 0x46, address("127.0.0.1", 40000)))).size());
        }
    }

    static Any clientQoP(short transport) {
        Any value = orb.create_any();
        // The false flag and the transport value are wrapped into the Any that override hands to
        // create_policy.
        ClientQoPConfigHelper.insert(value, new ClientQoPConfigImpl(transport, false));
        return value;
    }

    /** Sets on the reference the policy that the ORB creates from the value. */
    static void override(ObjectImpl target, int type, Any value) throws PolicyError {
        ((DelegateImpl) target._get_delegate()).policyHelper().set_policy_overrides(
            new org.omg.CORBA.Policy[] { orb.create_policy(type, value) }, SetOverrideType.ADD_OVERRIDE);
    }

    @Test
    @Timeout(60)
    void connect() throws Exception {
        ServerEngine engine = new ServerEngine("iiop_tp", "127.0.0.1", null);
        orb.protocolManager().addServerEngine(engine);
        SSLListener listener = (SSLListener) orb.protocolManager().getListenerFactory("SSL")
            .create(new GenericSCM(engine, false), PREFIX, "");
        try {
            // The registrar's iiop_tp profile carries the listener's published components, so the
            // bid targets the listener's real port.
            ProfileBodyValue published = ((ListenPointRegistrar) orb.resolve_initial_references("VBListenPointRegistrar"))
                .getProfile("iiop_tp");
            // Index 1 skips the ExclusiveFailBid at the head of the list.
            Bid bid = (Bid) bids(target(), ior(published.components)).get(1);
            // The server side runs on another thread because accept and the TLS handshake block
            // until the client connects from this thread.
            CompletableFuture<SSLConnection> server = CompletableFuture.supplyAsync(() -> {
                SSLConnection conn = (SSLConnection) ((ServerProtocolAdapter) listener.accept(0)).getConnection();
                byte[] got = new byte[4];
                // The server reads all four bytes before it replies, so the client's read of five
                // bytes only completes after its own write.
                conn.read(false, false, got, 0, 4, 0);
                assertArrayEquals("GIOP".getBytes(), got);
                conn.write(false, false, "REPLY".getBytes(), 0, 5, 0);
                return conn;
            });
            SSLConnection client = bid.connect(true, 0);
            client.write(false, false, "GIOP".getBytes(), 0, 4, 0);
            byte[] answer = new byte[5];
            client.read(true, false, answer, 0, 5, 0);
            assertArrayEquals("REPLY".getBytes(), answer);
            // The peer certificate is the listener's localhost certificate from the key store.
            assertEquals("CN=localhost", client.getPeerCertificateChain()[0].getSubjectX500Principal().getName());
            // get waits for the server task, so any assertion failure inside it fails this test.
            server.get().close();
            client.close();

            // a TLS address holds the port in a signed short: a port above 32767 connects too
            new SSLConnection(orb, address("127.0.0.1", bid.port()), true, 0, (short) 0, target()).close();
        } finally {
            // Destroying in finally frees the listener's port even when an assertion fails.
            listener.destroy();
        }

        // a server with a certificate the client does not trust
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(Fixtures.keyStore(dir, "stranger"))) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers make the context use the platform default trust.
        ctx.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket stranger = ctx.getServerSocketFactory().createServerSocket(0)) {
            // The stranger accepts and reads so that the handshake runs; the failure the client
            // causes is expected and ignored.
            CompletableFuture.runAsync(() -> {
                try (Socket s = stranger.accept()) {
                    s.getInputStream().read();
                } catch (Exception expected) {
                }
            });
            Bid bid = (Bid) bids(target(), ior(new SSLComponentImpl(orb, stranger.getLocalPort(), (short) 0x66, (short) 6))).get(1);
            // connect itself succeeds; the untrusted certificate only surfaces on the first write,
            // as NO_PERMISSION with minor code 1447174695.
            SSLConnection client = bid.connect(true, 0);
            NO_PERMISSION e = assertThrows(NO_PERMISSION.class, () -> client.write(false, false, new byte[4], 0, 4, 0));
            assertEquals(1447174695, e.minor);
        }

        // a target without certificates, and no anonymous suite: the failed QoP check closes the TCP connection
        try (ServerSocket plain = new ServerSocket(0)) {
            ObjectImpl target = target();
            Any none = orb.create_any();
            none.insert_short((short) 0);
            // The peer authentication override is set to 0 for this reference, as in biddingRules.
            override(target, 1447646096, none);
            // This component's supports mask is 0x06, not the 0x66 used elsewhere.
            Bid bid = (Bid) bids(target, ior(new SSLComponentImpl(orb, plain.getLocalPort(), (short) 0x06, (short) 6))).get(1);
            assertThrows(COMM_FAILURE.class, () -> bid.connect(true, 0));
            // The TCP connect was queued before accept, so accept still returns it; reading -1
            // shows the client closed it, and the timeout stops a hang.
            try (Socket accepted = plain.accept()) {
                accepted.setSoTimeout(5000);
                assertEquals(-1, accepted.getInputStream().read());
            }
        }
    }

    @Test
    void biDir() {
        SSLLPConverter converter = (SSLLPConverter) orb.listenpointTable().getConverter("ssl");
        // A profile with an SSL component becomes a service context with id 5.
        ServiceContext sc = converter.convert(new ProfileBodyValue[] {
            new ProfileImpl(orb, "h", 1234, new ComponentValue[] { new SSLComponentImpl(orb, 40000, (short) 0x66, (short) 6) }) });
        assertEquals(5, sc.context_id);
        // The reverse conversion keeps the host and the SSL component's port 40000, but the
        // profile port comes back as 0, not 1234.
        ProfileBodyValue[] back = converter.convert(sc);
        assertEquals(1, back.length);
        assertEquals("h", back[0].host);
        assertEquals(0, back[0].port);
        assertEquals(40000, ((SSLComponentValue) back[0].components[0]).port());
        // A profile without an SSL component cannot be converted and throws INTERNAL.
        assertThrows(INTERNAL.class, () -> converter.convert(new ProfileBodyValue[] {
            new ProfileImpl(orb, "h", 1234, new ComponentValue[0]) }));
    }

    @Test
    @Timeout(60)
    void callbackListenerSendsTheRequestIdFirst() throws Exception {
        // The listener reads the CALLBACK properties and publishes proxyPort 9999 rather than the
        // port it actually listens on.
        CallbackConnectionManager cmgr = new CallbackConnectionManager("127.0.0.1");
        SSLCallbackListener listener = new SSLCallbackListener(orb, cmgr, CALLBACK);
        try {
            SSLComponentValue published = (SSLComponentValue) ((ProfileBodyValue) cmgr.profile()).components[0];
            assertEquals(9999, published.port());
            assertEquals(0x66, published.target_supports());
            assertEquals(0x06, published.target_requires());
            // The ORB's shared security context supplies an SSLContext that trusts the listener's
            // certificate.
            SSLContext ctx = ((Context) orb.resolve_initial_references("VBSharedSecurityContext")).getSSLContext();
            try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", listener.getPort())) {
                // The read runs on another thread because accept(42) must do the handshake and
                // write the id while the client is reading.
                CompletableFuture<Integer> first = CompletableFuture.supplyAsync(() -> {
                    try {
                        return new DataInputStream(client.getInputStream()).readInt();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                // accept(42) sends 42 as a 4-byte int before it returns a GiopConnection that
                // wraps an SSLConnection.
                GiopConnection conn = (GiopConnection) listener.accept(42);
                assertEquals(42, first.get());
                assertInstanceOf(SSLConnection.class, conn.getConnection());
            }
        } finally {
            listener.destroy();
        }
    }
}
