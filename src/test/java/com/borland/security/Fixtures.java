package com.borland.security;

import com.mivotro.vbroker.orb.ORB;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.Encoding;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * What the tests share: key stores, the stand-in ORB and the sample start, a codec, and the
 * PostgreSQL of .ci/postgres (127.0.0.1:$PGPORT, superuser $PGUSER/$PGPASSWORD, defaults 54315,
 * postgres/postgres) with the sample realm's users.
 */
public class Fixtures {

    public static final String PG_PORT = env("PGPORT", "54315");
    public static final String PG_URL = "jdbc:postgresql://127.0.0.1:" + PG_PORT + "/postgres";
    public static final String PG_USER = env("PGUSER", "postgres");
    public static final String PG_PASSWORD = env("PGPASSWORD", "postgres");

    /** What the last start wrote to standard error. */
    public static String log;

    static String env(String name, String dflt) {
        String v = System.getenv(name);
        return v == null ? dflt : v;
    }

    public static void run(ProcessBuilder pb) throws Exception {
        if (pb.inheritIO().start().waitFor() != 0)
            throw new IllegalStateException(pb.command() + " failed");
    }

    /** A PKCS12 key store in the directory with a new RSA key pair of alias and subject CN=name; passwords "secret". */
    public static String keyStore(Path dir, String name) throws Exception {
        String file = dir.resolve(name + ".p12").toString();
        run(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name,
            "-keyalg", "RSA", "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file, "-storepass", "secret", "-keypass", "secret"));
        return file;
    }

    /** The properties of the stand-in ORB, with the key store (if not null) as SSL key and trust store. */
    public static Properties orbProperties(String keyStore) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        if (keyStore != null) {
            props.setProperty("javax.net.ssl.keyStore", keyStore);
            props.setProperty("javax.net.ssl.keyStorePassword", "secret");
            props.setProperty("javax.net.ssl.trustStore", keyStore);
            props.setProperty("javax.net.ssl.trustStorePassword", "secret");
        }
        return props;
    }

    /** config/security.properties and then the other files, for the stand-in ORB. */
    public static Properties sample(String... more) throws Exception {
        Properties props = orbProperties(null);
        List<String> files = new ArrayList<>(List.of("config/security.properties"));
        files.addAll(List.of(more));
        for (String file : files)
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        return props;
    }

    /** ORB.init with the properties; log gets what it wrote to standard error. */
    public static ORB start(Properties props) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            return (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        } finally {
            System.setErr(err);
            log = out.toString();
        }
    }

    /** The ORB's codec of CDR encapsulations, GIOP 1.2. */
    public static Codec codec(org.omg.CORBA.ORB orb) throws Exception {
        return CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"))
            .create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));
    }

    /** Starts PostgreSQL if none answers, and gives the sample realm the user, as README does. */
    public static void seed(String user, String password, String group) throws Exception {
        run(new ProcessBuilder("bash", ".ci/postgres"));
        ProcessBuilder psql = new ProcessBuilder("psql", "-q", "-h", "127.0.0.1", "-p", PG_PORT, "-U", PG_USER,
            "-v", "user=" + user, "-v", "password=" + password, "-v", "group=" + group, "-f", "config/corp.sql");
        psql.environment().put("PGPASSWORD", PG_PASSWORD);
        run(psql);
    }

    /** A superuser connection, after starting PostgreSQL if none answers. */
    public static Connection admin() throws Exception {
        run(new ProcessBuilder("bash", ".ci/postgres"));
        return DriverManager.getConnection(PG_URL, PG_USER, PG_PASSWORD);
    }

    /** For tests of servants: the stand-in ORB with its RootPOA active, and a JacORB ORB as client. */
    public abstract static class Servers {
        protected static ORB orb;
        protected static org.omg.CORBA.ORB client;
        protected static POA root;

        @BeforeAll
        static void startOrbs() throws Exception {
            orb = (ORB) org.omg.CORBA.ORB.init(new String[0], orbProperties(null));
            root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            client = org.omg.CORBA.ORB.init(new String[0], new Properties());
        }

        @AfterAll
        static void stopOrbs() {
            client.shutdown(true);
            orb.shutdown(true);
        }
    }
}
