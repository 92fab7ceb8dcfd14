/*
 * Tests that PasswordBackEndActivator serves password back ends through a POA and rejects bad
 * settings. props builds a PropertyManager for a CustomDB back end of type MapBackEnd with two
 * users and one group, plus any extra pairs. serve creates a child of the fixture's root POA that
 * keeps its servants and uses the activator as servant manager. It returns a client reference
 * whose object id is the POA name, so the first call makes the activator incarnate the servant.
 */
package com.mivotro.security.passwordbe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.Fixtures;
import com.mivotro.security.CORBAsec.IdentityHolder;
import com.mivotro.security.CORBAsec.UPUtil;
import com.mivotro.security.CORBAsec.UPident;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

class PasswordBackEndActivatorTest extends Fixtures.Servers {

    static PropertyManager props(String... kv) {
        Properties p = new Properties();
        p.setProperty("vbroker.security.CustomDB.type", MapBackEnd.class.getName());
        p.setProperty("vbroker.security.CustomDB.user.alice", "secret");
        p.setProperty("vbroker.security.CustomDB.user.bob", "pw");
        p.setProperty("vbroker.security.CustomDB.group.staff", "alice");
        // Extra pairs add or override settings; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return new PropertyManager(p);
    }

    /** A POA with RETAIN and USE_SERVANT_MANAGER served by the activator, and a client's reference on it. */
    static PasswordBackEnd serve(String name, PasswordBackEndActivator activator) throws Exception {
        POA poa = root.create_POA(name, root.the_POAManager(), new Policy[] {
                root.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN),
                root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        // Under RETAIN with USE_SERVANT_MANAGER, the servant manager acts as a ServantActivator:
        // it incarnates each servant once and etherealizes it when the POA ends.
        poa.set_servant_manager(activator);
        // With USER_ID, the reference exists before any servant does, and its object id is the
        // bytes of the POA name.
        String ior = orb.object_to_string(poa.create_reference_with_id(name.getBytes(), PasswordBackEndHelper.id()));
        return PasswordBackEndHelper.narrow(client.string_to_object(ior));
    }

    static IdentityHolder identity(String user, String password) {
        return new IdentityHolder(UPUtil.convert(new UPident(user.toCharArray(), password.toCharArray(), null), null));
    }

    @Test
    void cachedRemoteBackEndAndBadSettings() throws Exception {
        PasswordBackEnd local = serve("local", new PasswordBackEndActivator(orb,
                props("vbroker.security.passwordBackEnd", "CustomDB"), 7, new SimpleLogger()));
        // remote reaches the local back end through its stringified reference with caching
        // enabled, so these calls pass through two activated servants.
        PasswordBackEnd remote = serve("remote", new PasswordBackEndActivator(orb, props(
                "vbroker.security.passwordBackEnd", "RemoteDB",
                "vbroker.security.RemoteDB.enableCache", "true",
                "vbroker.security.RemoteDB.ior", client.object_to_string(local)), 7, new SimpleLogger()));
        assertTrue(remote.isUserInGroup("alice", "staff"));
        assertTrue(remote.authenticate(identity("alice", "secret")));
        // the end of the POA etherealizes the tie, which destroys the back end it holds
        root.find_POA("local", false).destroy(true, true);
        // destroy(true, true) etherealizes and waits for completion, so the count is already set
        // when checked. The field is static and never reset, so the value 1 depends on no earlier
        // destroy in the same run.
        assertEquals(1, MapBackEnd.destroyed);

        // An unknown back end name, and a CustomDB type that is not a back end class, both fail in
        // the constructor with OBJ_ADAPTER.
        assertThrows(OBJ_ADAPTER.class, () -> new PasswordBackEndActivator(orb,
                props("vbroker.security.passwordBackEnd", "LDAP"), 7, new SimpleLogger()));
        assertThrows(OBJ_ADAPTER.class, () -> new PasswordBackEndActivator(orb, props(
                "vbroker.security.passwordBackEnd", "CustomDB",
                "vbroker.security.CustomDB.type", String.class.getName()), 7, new SimpleLogger()));
    }
}
