/*
 * Tests TrustpointsWrapper over a TrustRepository, using real certificates made with the JDK's
 * keytool and with openssl inside a JUnit temporary directory. All keytool calls share one PKCS12
 * keystore, so aliases made by key can later be exported by pem or signed by another alias through
 * signed. The tests check several things: that a directory of PEM files loads every certificate,
 * including each one in a bundle, and that trust decisions then follow; that local trustpoints
 * outlast a reload after a file is removed; that every CRL in one file revokes; and that the
 * trustpoints repository property sets the trust manager an ORB's security context uses.
 */
package com.mivotro.security.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.borland.security.Context;
import com.borland.security.Fixtures;
import com.mivotro.security.CORBAsec.X509Cert;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;

class TrustpointsWrapperTest {

    /**
     * JUnit gives each test method a fresh directory, so the keystore, PEM files and CA folders
     * never carry over between tests.
     */
    @TempDir
    Path tmp;

    void keytool(String... args) throws Exception {
        // Five extra slots: the keytool path goes first, and the keystore option, its path, the
        // password option and its value go after the caller's arguments; two arguments give a
        // seven-element command.
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[args.length + 1] = "-keystore";
        cmd[args.length + 2] = tmp.resolve("keys.p12").toString();
        cmd[args.length + 3] = "-storepass";
        cmd[args.length + 4] = "changeit";
        run(tmp, cmd);
    }

    /** Runs the command in dir; it must succeed. */
    static void run(Path dir, String... cmd) throws Exception {
        // Merging stderr into stdout and reading all of it before waitFor keeps the child from
        // blocking on a full pipe, and the text becomes the failure message.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }

    /** A key pair under the alias, with a self-signed certificate for CN=alias. */
    void key(String alias, String... ext) throws Exception {
        // Only ext[0] is used; tests pass bc:c for the CA's critical basic-constraints extension,
        // and every other key gets a digitalSignature key usage.
        keytool("-genkeypair", "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "EC",
                "-ext", ext.length > 0 ? ext[0] : "ku=digitalSignature");
    }

    /**
     * The -rfc flag gives PEM text, so two results joined together make a valid multi-certificate
     * bundle.
     */
    String pem(String alias) throws Exception {
        Path f = tmp.resolve(alias + ".pem");
        keytool("-exportcert", "-rfc", "-alias", alias, "-file", f.toString());
        return Files.readString(f);
    }

    X509Certificate cert(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(pem.getBytes()));
    }

    /** The certificate of the key pair under the alias, signed by the key of ca. */
    X509Certificate signed(String alias, String ca) throws Exception {
        // The keystore entry keeps its self-signed certificate; only the returned certificate
        // chains to ca.
        keytool("-certreq", "-alias", alias, "-file", tmp.resolve(alias + ".csr").toString());
        keytool("-gencert", "-rfc", "-alias", ca, "-infile", tmp.resolve(alias + ".csr").toString(),
                "-outfile", tmp.resolve(alias + ".pem").toString());
        return cert(Files.readString(tmp.resolve(alias + ".pem")));
    }

    /**
     * Runs openssl from the PATH in dir, so the relative file names in args resolve there.
     */
    static void openssl(Path dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        run(dir, cmd);
    }

    /**
     * A sorted set of RFC 2253 subject names such as "CN=a" makes the comparisons ignore list
     * order.
     */
    static TreeSet names(X509Cert[] certs) {
        TreeSet names = new TreeSet();
        for (X509Cert c : certs)
            names.add(c.getCertificate().getSubjectX500Principal().getName());
        return names;
    }

    @Test
    void directoryBundleLocalTrustpointsAndTrustDecisions() throws Exception {
        key("ca", "bc:c");
        key("a");
        key("b");
        key("leaf");
        key("stranger");
        // One single-certificate file and one two-certificate bundle: the expected three names
        // show that both files and each certificate in the bundle were read.
        Path dir = Files.createDirectory(tmp.resolve("trustpoints"));
        Files.writeString(dir.resolve("ca.pem"), pem("ca"));
        Files.writeString(dir.resolve("bundle.pem"), pem("a") + pem("b"));
        // leaf is not in the directory, so only its chain to ca can make it trusted; stranger is
        // self-signed and absent, so it is rejected.
        X509Certificate leaf = signed("leaf", "ca");
        X509Certificate stranger = cert(pem("stranger"));

        TrustRepository rep = new TrustRepository();
        TrustpointsWrapper tp = new TrustpointsWrapper(rep, dir.toString(), new SimpleLogger(), 7);
        tp.refresh();
        assertEquals(new TreeSet(Arrays.asList("CN=a", "CN=b", "CN=ca")), names(tp.list()));

        rep.checkServerTrusted(new X509Certificate[] {leaf}, "ECDHE_ECDSA");
        assertThrows(CertificateException.class,
                () -> rep.checkServerTrusted(new X509Certificate[] {stranger}, "ECDHE_ECDSA"));

        // After stranger is added as DER and bundle.pem is deleted, the expected set loses a and b
        // but keeps stranger.
        tp.addLocalTrustpoints(new byte[][] {stranger.getEncoded()});
        Files.delete(dir.resolve("bundle.pem"));
        tp.refresh();
        assertEquals(new TreeSet(Arrays.asList("CN=ca", "CN=stranger")), names(tp.list()));
        rep.checkClientTrusted(new X509Certificate[] {stranger}, "EC");

        // over a trust manager that is not a TrustRepository, there is nothing to refresh or list
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        tmf.init((KeyStore) null);
        TrustpointsWrapper other = new TrustpointsWrapper(tmf.getTrustManagers()[0], dir.toString(), new SimpleLogger(), 7);
        other.refresh();
        // Both lists are null for such a manager, not empty arrays.
        assertNull(other.list());
        assertNull(other.listRoots());
    }

    @Test
    void eachCrlOfAFileRevokes() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("trustpoints"));
        String crls = "";
        X509Certificate[] revoked = new X509Certificate[2];
        // Two separate CAs each revoke their own leaf, and their CRLs are joined into one file, so
        // each leaf is rejected only if every CRL in that file is read.
        for (int n = 0; n < 2; n++) {
            // a CA that revokes its leaf
            Path ca = Files.createDirectory(tmp.resolve("ca" + n));
            // openssl ca needs this database and the crlnumber file to exist before -revoke and
            // -gencrl; default_crl_days sets the CRL's next update to one day later.
            Files.writeString(ca.resolve("ca.cnf"), "[ca]\ndefault_ca=x\n[x]\ndatabase=index.txt\n"
                + "crlnumber=crlnumber\ndefault_md=sha256\ndefault_crl_days=1\n");
            Files.writeString(ca.resolve("index.txt"), "");
            Files.writeString(ca.resolve("crlnumber"), "01\n");
            // cRLSign in keyUsage lets this CA sign its CRL.
            openssl(ca, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
                    "-subj", "/CN=ca" + n, "-addext", "keyUsage=keyCertSign,cRLSign");
            openssl(ca, "req", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr", "-subj", "/CN=leaf");
            // The serials are 10 and 11, and both leaves share the subject CN=leaf but have
            // different issuers.
            openssl(ca, "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "1" + n, "-out", "leaf.pem");
            openssl(ca, "ca", "-config", "ca.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-revoke", "leaf.pem");
            openssl(ca, "ca", "-config", "ca.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-gencrl", "-out", "crl.pem");
            // Only the CA certificate goes into the trustpoints directory, and the leaves stay
            // outside it.
            Files.copy(ca.resolve("ca.pem"), dir.resolve("ca" + n + ".pem"));
            crls += Files.readString(ca.resolve("crl.pem"));
            revoked[n] = cert(Files.readString(ca.resolve("leaf.pem")));
        }
        Files.writeString(dir.resolve("crls.pem"), crls);
        TrustRepository rep = new TrustRepository();
        new TrustpointsWrapper(rep, dir.toString(), new SimpleLogger(), 7).refresh();
        for (int n = 0; n < 2; n++) {
            X509Certificate[] chain = {revoked[n]};
            // The leaf's issuer is a trusted trustpoint, so the exception here can come only from
            // revocation.
            assertThrows(CertificateException.class, () -> rep.checkServerTrusted(chain, "RSA"));
        }
    }

    @Test
    void startTrustsTheTrustpointsRepository() throws Exception {
        key("ca", "bc:c");
        key("server");
        Path dir = Files.createDirectory(tmp.resolve("trustpoints"));
        Files.writeString(dir.resolve("ca.pem"), pem("ca"));
        Properties props = Fixtures.orbProperties(null);
        // Registers the security initializer through the standard PortableInterceptor property
        // prefix, where only the key matters.
        props.setProperty("org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init", "");
        props.setProperty("vbroker.security.trustpointsRepository", dir.toString());
        // The check below passes only if the context's trust manager is a TrustRepository holding
        // ca from that directory, since the server certificate chains to it.
        Context ctx = (Context) ORB.init(new String[0], props).resolve_initial_references("VBSharedSecurityContext");
        ((TrustRepository) ctx.getTrustManager()).checkServerTrusted(new X509Certificate[] {signed("server", "ca")}, "ECDHE_ECDSA");
    }
}
