/*
 * Checks the SSL listener and the CSIv2 IOR interceptor of one ORB. The ORB is set up with a
 * localhost key store, a JAAS file with one entry per realm, and listener properties under three
 * prefixes: plain, one that wants client authentication and one that trusts in the client. Each
 * test makes its listeners from the protocol manager's SSL factory against a shared GenericSCM of
 * an iiop_tp engine and destroys them in finally. Tests read the components published through the
 * listen point registrar, accept a real TLS connection, build IORs through establish_components
 * with faked engine policies, and start the sample configuration.
 */
package com.borland.security.csiv2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Policy;

import com.borland.security.Context;
import com.borland.security.Fixtures;
import com.borland.security.shared.Current;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IIOP.ServerProtocolAdapter;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.IOP.ProfileValue;
import com.mivotro.vbroker.PortableInterceptor.IORInfoImpl;
import com.mivotro.vbroker.PortableServerExt.ServerEnginePolicy;
import com.mivotro.vbroker.ProtocolEngine.GenericSCM;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.orb.ORB;

class SSLListenerTest {

    static final String PREFIX = "vbroker.se.iiop_tp.scm.ssl.listener.";
    /**
     * Each realm gets a JAAS entry, and the IOR test expects one compound mech per realm.
     */
    static final String[] REALMS = { "corp", "dev" };

    @TempDir
    static Path dir;
    static String keyStore;
    static ORB orb;
    static GenericSCM scm;
    static CSIV2IORInterceptor iorInterceptor;

    /** An object of the interface whose methods answer from the map by name. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        // Any interface method without an entry in the map throws a NullPointerException, because
        // get returns null before apply is called.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
            (p, m, a) -> answers.get(m.getName()).apply(a));
    }

    @BeforeAll
    static void start() throws Exception {
        keyStore = Fixtures.keyStore(dir, "localhost");

        String jaas = new File(dir.toFile(), "jaas.config").getPath();
        StringBuilder entries = new StringBuilder();
        for (String realm : REALMS)
            entries.append(realm).append(" { com.sun.security.auth.module.UnixLoginModule required; };\n");
        Files.writeString(Path.of(jaas), entries);

        Properties props = Fixtures.orbProperties(keyStore);
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init", "");
        props.setProperty("vbroker.orb.serviceLoaders", "com.borland.security.Init");
        props.setProperty("vbroker.security.authentication.config", jaas);
        props.setProperty("vbroker.security.defaultRealm", REALMS[0]);
        props.setProperty(PREFIX + "port", "0");
        // These keys only match listeners created with the "want." or "trust." prefixes, so a
        // listener made with the plain PREFIX keeps the defaults.
        props.setProperty("want." + PREFIX + "wantClientAuth", "true");
        props.setProperty("trust." + PREFIX + "trustInClient", "true");
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        // The first IOR interceptor must be the CSIV2 one, or this cast throws.
        iorInterceptor = (CSIV2IORInterceptor) orb.iorInterceptors().get(0);

        ServerEngine engine = new ServerEngine("iiop_tp", "127.0.0.1", null);
        orb.protocolManager().addServerEngine(engine);
        scm = new GenericSCM(engine, false);
    }

    static SSLListener listen(String prefix) {
        // Every listener shares the one scm built in start.
        return (SSLListener) orb.protocolManager().getListenerFactory("SSL").create(scm, prefix, "");
    }

    static ComponentValue component(ProfileBodyValue profile, int tag) {
        // get throws NoSuchElementException when no component has the tag, which fails the calling
        // test.
        return Arrays.stream(profile.components).filter(c -> c.tag() == tag).findFirst().get();
    }

    @Test
    void listenerPublishesSslAndTlsComponents() throws Exception {
        SSLListener listener = listen(PREFIX);
        try {
            int port = listener.getPort();
            // Port 0 was requested, so a positive port shows the socket is bound.
            assertTrue(port > 0);
            ProfileBodyValue profile = registrar().getProfile("iiop_tp");
            // Tag 20 holds the SSL component and tag 36 the TLS component.
            SSLComponentValue ssl = (SSLComponentValue) component(profile, 20);
            assertEquals(port, ssl.port());
            assertEquals(0x66, ssl.target_supports());
            assertEquals(0x06, ssl.target_requires());
            TLSComponentValue tls = (TLSComponentValue) component(profile, 36);
            assertEquals("127.0.0.1", tls.addresses()[0].host_name);
            // The TLS address stores the port as a short, so the expected value is cast the same
            // way.
            assertEquals((short) port, tls.addresses()[0].port);
            assertEquals(0x66, tls.target_supports());
            assertEquals(0x06, tls.target_requires());
            // The plain prefix sets no wantClientAuth, so the server socket does not ask for a
            // client certificate.
            assertFalse(((SSLServerSocket) listener.getSocket()).getWantClientAuth());
        } finally {
            listener.destroy();
        }
    }

    static ListenPointRegistrar registrar() throws Exception {
        return (ListenPointRegistrar) orb.resolve_initial_references("VBListenPointRegistrar");
    }

    @Test
    void clientAuthenticationSettings() throws Exception {
        SSLListener want = listen("want." + PREFIX);
        SSLListener trust = listen("trust." + PREFIX);
        try {
            SSLServerSocket ws = (SSLServerSocket) want.getSocket();
            assertTrue(ws.getWantClientAuth());
            assertFalse(ws.getNeedClientAuth());
            // Wanting client authentication leaves the requires mask at 0x06, while trusting in
            // the client sets needClientAuth and adds the 0x40 bit, giving 0x46.
            assertEquals(0x06, want._requires);
            assertTrue(((SSLServerSocket) trust.getSocket()).getNeedClientAuth());
            assertEquals(0x46, trust._requires);
            TLSComponentValue tls = (TLSComponentValue) component(
registrar().getProfile("iiop_tp"), 36);
            // After both listeners are created, the TLS component in the iiop_tp profile shows the
            // trust listener's 0x46.
            assertEquals(0x46, tls.target_requires());
        } finally {
            want.destroy();
            trust.destroy();
        }
    }

    @Test
    @Timeout(60)
    void acceptHandsTheConnectionToTheAdapter() throws Exception {
        SSLListener listener = listen("want." + PREFIX);
        SSLSocket client = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStore)) {
                ks.load(in, "secret".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "secret".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // The client context presents the localhost key and trusts the same store, so the
            // listener, which wants client authentication, receives a certificate.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", listener.getPort());
            SSLSocket c = client;
            // The write runs on its own thread because it starts the handshake, which blocks until
            // accept below answers it.
            Thread writer = new Thread(() -> {
                try {
                    c.getOutputStream().write("GIOP".getBytes());
                    c.getOutputStream().flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            writer.start();

            // accept(0) returns a ServerProtocolAdapter whose connection is the SSLConnection for
            // this socket.
            ServerProtocolAdapter adapter = (ServerProtocolAdapter) listener.accept(0);
            SSLConnection conn = assertInstanceOf(SSLConnection.class, adapter.getConnection());
            byte[] got = new byte[4];
            conn.read(false, false, got, 0, 4, 0);
            assertArrayEquals("GIOP".getBytes(), got);
            writer.join();
            // The chain the server sees has a single certificate, the client's localhost
            // certificate.
            assertEquals(1, conn.getPeerCertificateChain().length);
            assertEquals("CN=localhost", conn.getPeerCertificateChain()[0].getSubjectX500Principal().getName());
            // The cipher the server reports matches the one in the client's session.
            assertEquals(client.getSession().getCipherSuite(), conn.getNegotiatedCipher());
            conn.close();
        } finally {
            // client is still null if createSocket threw.
            if (client != null)
                client.close();
            listener.destroy();
        }
    }

    static IORInfoImpl iorInfo(String poa, Policy... policies) {
        // The profile starts with port 0 and no components, so any component afterwards comes from
        // the interceptor.
        ProfileValue profile = new ProfileImpl(orb, "127.0.0.1", 0, new ComponentValue[0]);
        return new IORInfoImpl(poa, policies, new IORValue(new ProfileValue[] { profile }));
    }

    static Policy engines(String... names) {
        Map<String, Function<Object[], Object>> answers = new HashMap<>();
        // Only policy_type and value are answered; any other call on this fake throws.
        answers.put("policy_type", a -> 1447645954);
        answers.put("value", a -> names);
        return fake(ServerEnginePolicy.class, answers);
    }

    @Test
    void iorCarriesTheMechListAndTheSslComponent() throws Exception {
        SSLListener listener = listen(PREFIX);
        try {
            IORInfoImpl info = iorInfo("/secure", engines("iiop_tp"));
            iorInterceptor.establish_components(info);
            ProfileBodyValue profile = (ProfileBodyValue) info.ior_holder.value.profiles[0];
            // Two components are added: the SSL component with tag 20 and the mech list with tag
            // 33.
            assertEquals(2, profile.components.length);
            assertEquals(listener.getPort(), ((SSLComponentValue) component(profile, 20)).port());
            CSISecMechListValue list = (CSISecMechListValue) component(profile, 33);
            // The mech list is re-encoded and decoded again through the registry, as a client
            // would read it.
            CompoundSecMechValue[] mechs = new CSIV2ComponentValue(orb, orb.getEntityRegistry(),
                list.toTaggedComponent()).getMechs();
            assertEquals(REALMS.length, mechs.length);
            for (int i = 0; i < mechs.length; i++) {
                assertArrayEquals(GssOid.GSSUP.getEncoded(), mechs[i].as_mech().client_authentication_mech());
                // Each mech uses the GSSUP OID, requires nothing at the AS layer, and carries a
                // TLS address on the listener's port.
                assertEquals(0, mechs[i].as_mech().target_requires());
                TLSComponentValue tls = (TLSComponentValue) mechs[i].transport_mech();
                assertEquals((short) listener.getPort(), tls.addresses()[0].port);
            }
            Current current = (Current) orb.resolve_initial_references("VBSharedSecurityCurrent");
            // Importing each mech's AS target yields one realm name per mech, and together they
            // equal REALMS.
            assertEquals(Set.of(REALMS), Arrays.stream(mechs).map(m -> current.getProvider()
                .getIdentityServicesProvider().gss_import_target(m.as_mech()).getName()).collect(Collectors.toSet()));
            // establish_components also registers one server request interceptor for the POA.
            assertEquals(1, info.server_request_interceptors().size());

            Any qop = orb.create_any();
            // A server QoP policy built with ServerQoPConfig.UP makes every mech's AS layer
            // require the 0x40 bit.
            ServerQoPConfigHelper.insert(qop, ServerQoPConfigHelper.createConfig(orb, false, (short) 1, ServerQoPConfig.UP, false, null, null));
            IORInfoImpl up = iorInfo("/up", engines("iiop_tp"), orb.create_policy(1447646098, qop));
            iorInterceptor.establish_components(up);
            CompoundSecMechValue[] upMechs = ((CSISecMechListValue) component(
                (ProfileBodyValue) up.ior_holder.value.profiles[0], 33)).getMechs();
            for (CompoundSecMechValue m : upMechs)
                assertEquals(0x40, m.as_mech().target_requires() & 0x40);
        } finally {
            listener.destroy();
        }
    }

    @Test
    @Timeout(60)
    void sampleStartServesSslWithTheKeyStoreCertificate() throws Exception {
        Properties props = Fixtures.sample("config/ssl.properties");
        // putAll overwrites any sample property with the same key using the fixture's key store
        // settings.
        props.putAll(Fixtures.orbProperties(keyStore));
        ORB sample = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        ListenPointRegistrar registrar = (ListenPointRegistrar) sample.resolve_initial_references("VBListenPointRegistrar");
        // The sample ORB's SSL port is read from its published SSL component, since the listener
        // picked it at startup.
        int port = ((SSLComponentValue) component(registrar.getProfile("iiop_tp"), 20)).port();
        try (SSLSocket client = (SSLSocket) ((Context) sample.resolve_initial_references("VBSharedSecurityContext"))
                .getSSLContext().getSocketFactory().createSocket("127.0.0.1", port)) {
            // The handshake is forced before reading the session, so the peer certificates are
            // present.
            client.startHandshake();
            assertEquals("CN=localhost",
                ((X509Certificate) client.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
        }
    }

    @Test
    void engineProfilesAreCheckedAndNeverEdited() {
        SSLListener listener = listen(PREFIX);
        try {
            // The engine profile is fetched before establish_components so that identity can be
            // compared afterwards.
            ProfileValue engineProfile = orb.protocolManager().getServerEngine("iiop_tp").profile();
            IORInfoImpl other = new IORInfoImpl("/other", new Policy[] { engines("iiop_tp") }, new IORValue(
                new ProfileValue[] { new ProfileImpl(orb, "127.0.0.1", 1234, new ComponentValue[0]) }));
            iorInterceptor.establish_components(other);
            assertEquals(0, ((ProfileBodyValue) other.ior_holder.value.profiles[0]).components.length);
            assertSame(engineProfile, orb.protocolManager().getServerEngine("iiop_tp").profile());
            // The engine profile keeps port 0 and null components, so the interceptor writes
            // components only into the IOR's profile.
            assertEquals(0, ((ProfileBodyValue) engineProfile).port);
            assertEquals(null, ((ProfileBodyValue) engineProfile).components);

            // The "bare" engine has no SSL listener, and establishing components for it throws
            // INTERNAL.
            orb.protocolManager().addServerEngine(new ServerEngine("bare", "127.0.0.1", null));
            assertThrows(INTERNAL.class, () -> iorInterceptor.establish_components(iorInfo("/bare", engines("bare"))));
        } finally {
            listener.destroy();
        }
    }

}
