// Stand-in for the host's launcher, which no registry serves: starts the stand-in ORB with the
// properties of its files (and the rest of the arguments), prints its initial references and runs.
package com.mivotro.vbroker.orb;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

public class Server {

    /** Arguments: the ORB properties files (*.properties; later ones win), then ORB arguments. */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        int files = 0;
        for (; files < args.length && args[files].endsWith(".properties"); files++)
            try (InputStream in = new FileInputStream(args[files])) {
                props.load(in);
            }
        props.setProperty("org.omg.CORBA.ORBClass", ORB.class.getName());
        ORB orb = (ORB) org.omg.CORBA.ORB.init(Arrays.copyOfRange(args, files, args.length), props);
        String[] refs = orb.list_initial_services();
        Arrays.sort(refs);
        System.out.println("ORB started; initial references: " + String.join(", ", refs));
        orb.run();
    }
}
