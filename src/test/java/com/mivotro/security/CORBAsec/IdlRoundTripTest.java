/*
 * Round-trips generated IDL types through CDR streams and an Any on an ORB started once. Each test
 * writes a value with its Helper, reads the bytes back through a CDR input stream from the same
 * ORB and compares the fields. It then inserts the value into an Any, checks the type code id and
 * extracts it.
 */
package com.mivotro.security.CORBAsec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.GSSUP.InitialContextToken;
import org.omg.GSSUP.InitialContextTokenHelper;

import com.borland.security.Fixtures;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.orb.ORB;

class IdlRoundTripTest {

    static ORB orb;

    @BeforeAll
    static void startOrb() {
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], Fixtures.orbProperties(null));
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void initialContextTokenThroughStreamAndAny() throws Exception {
        InitialContextToken token = new InitialContextToken(b("bob"), b("secret"), b("@corp"));
        OutputStream out = orb.create_cdr_output_stream();
        InitialContextTokenHelper.write(out, token);
        // The input stream is built from the written bytes, so the check covers real marshalling,
        // not just object identity.
        InitialContextToken back = InitialContextTokenHelper.read(orb.create_cdr_input_stream(out.toByteArray()));
        assertArrayEquals(token.username, back.username);
        assertArrayEquals(token.target_name, back.target_name);

        Any any = orb.create_any();
        InitialContextTokenHelper.insert(any, token);
        // The Any's type code must carry the Helper's repository id.
        assertEquals(InitialContextTokenHelper.id(), any.type().id());
        assertArrayEquals(token.password, InitialContextTokenHelper.extract(any).password);
    }

    @Test
    void pkidentWithTwoCertificatesThroughStreamAndAny() throws Exception {
        // The two certificates have different lengths, 3 and 2 bytes, so each entry's own length
        // must be preserved for certChain[1] to match.
        PKident id = new PKident(new byte[][] {{1, 2, 3}, {4, 5}}, new byte[] {9});
        OutputStream out = orb.create_cdr_output_stream();
        PKidentHelper.write(out, id);
        PKident back = PKidentHelper.read(orb.create_cdr_input_stream(out.toByteArray()));
        assertEquals(2, back.certChain.length);
        assertArrayEquals(id.certChain[1], back.certChain[1]);
        assertArrayEquals(id.privateKey, back.privateKey);

        Any any = orb.create_any();
        PKidentHelper.insert(any, id);
        assertEquals(PKidentHelper.id(), any.type().id());
        assertArrayEquals(id.certChain[0], PKidentHelper.extract(any).certChain[0]);
    }

    @Test
    void groupsValueBoxAndUpidentThroughStreamAndAny() {
        String[] groups = {"staff", "dev"};
        OutputStream out = orb.create_cdr_output_stream();
        UPidentHelper.write(out, new UPident("alice".toCharArray(), "pw".toCharArray(), groups));
        // Only the name and groups are compared after the read; the password goes through the
        // stream unchecked.
        UPident back = UPidentHelper.read(orb.create_cdr_input_stream(out.toByteArray()));
        assertEquals("alice", new String(back.username));
        assertArrayEquals(groups, back.primaryGroups);

        Any any = orb.create_any();
        // Groups is a boxed string sequence, so insert and extract work on the plain String[].
        GroupsHelper.insert(any, groups);
        assertArrayEquals(groups, GroupsHelper.extract(any));
    }
}
