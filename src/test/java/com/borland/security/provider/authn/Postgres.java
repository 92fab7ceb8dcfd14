package com.borland.security.provider.authn;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The tests' PostgreSQL: the server on 127.0.0.1:$PGPORT (default 54315) if one answers there,
 * else one started by .ci/postgres; superuser $PGUSER/$PGPASSWORD (default postgres/postgres).
 */
class Postgres {

    static final String URL = "jdbc:postgresql://127.0.0.1:" + env("PGPORT", "54315") + "/postgres";
    static final String USER = env("PGUSER", "postgres");
    static final String PASSWORD = env("PGPASSWORD", "postgres");

    static String env(String name, String dflt) {
        String v = System.getenv(name);
        return v == null ? dflt : v;
    }

    /** A superuser connection, starting the server first if none answers. */
    static Connection admin() throws Exception {
        try {
            return DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (SQLException e) {
            Process p = new ProcessBuilder("bash", ".ci/postgres").directory(new File(".")).inheritIO().start();
            if (p.waitFor() != 0)
                throw new IllegalStateException(".ci/postgres failed");
            return DriverManager.getConnection(URL, USER, PASSWORD);
        }
    }
}
