// OMG SSLIOP IDL type that no served jar holds, written from its IDL shape:
// typedef sequence<octet> ASN_1_Cert; typedef sequence<ASN_1_Cert> SSL_Cert;
package org.omg.SSLIOP;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * This stub has no insert or extract methods, unlike an IDL-generated helper, which has both.
 */
public final class SSL_CertHelper {

    private static TypeCode _type;

    public static byte[][] read(InputStream in) {
        byte[][] chain = new byte[in.read_ulong()][];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = new byte[in.read_ulong()];
            in.read_octet_array(chain[i], 0, chain[i].length);
        }
        return chain;
    }

    public static void write(OutputStream out, byte[][] chain) {
        out.write_ulong(chain.length);
        for (byte[] cert : chain) {
            out.write_ulong(cert.length);
            out.write_octet_array(cert, 0, cert.length);
        }
    }

    public static synchronized TypeCode type() {
        if (_type == null) {
            ORB orb = ORB.init();
            TypeCode cert = orb.create_alias_tc("IDL:omg.org/SSLIOP/ASN_1_Cert:1.0", "ASN_1_Cert",
                    orb.create_sequence_tc(0, orb.get_primitive_tc(TCKind.tk_octet)));
            _type = orb.create_alias_tc(id(), "SSL_Cert", orb.create_sequence_tc(0, cert));
        }
        return _type;
    }

    public static String id() {
        return "IDL:omg.org/SSLIOP/SSL_Cert:1.0";
    }
}
