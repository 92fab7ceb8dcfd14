/*
 * Maps each of four policy types to a small policy class holding the value extracted from the Any;
 * Init.pre_init registers this factory for exactly those types. Exceptions raised while extracting
 * are turned into PolicyError reasons, and an unknown type gives BAD_POLICY. No method changes a
 * policy's fields after construction, so copy hands back the same object.
 */
package com.borland.security;

import com.borland.security.csiv2.ClientQoPConfig;
import com.borland.security.csiv2.ClientQoPConfigHelper;
import com.borland.security.csiv2.ClientQoPPolicy;
import com.borland.security.csiv2.ServerQoPConfig;
import com.borland.security.csiv2.ServerQoPConfigHelper;
import com.borland.security.csiv2.ServerQoPPolicy;
import com.borland.security.support.gatekeeper.GatekeeperSupportPolicy;
import com.mivotro.security.CORBAsec.PeerAuthenticationPolicy;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_POLICY;
import org.omg.CORBA.BAD_POLICY_TYPE;
import org.omg.CORBA.BAD_POLICY_VALUE;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.PolicyFactory;

/**
 * Creates the policies the security service reads, for ORB.create_policy: 1447646096
 * PeerAuthenticationPolicy (a short), 1447646097 ClientQoPPolicy (a ClientQoPConfig), 1447646098
 * ServerQoPPolicy (a ServerQoPConfig) and 1447646099 GatekeeperSupportPolicy (a boolean).
 */
public class SecurityPolicyFactory extends LocalObject implements PolicyFactory {

    /**
     * @exception PolicyError BAD_POLICY_TYPE if the Any holds another type, BAD_POLICY_VALUE if
     *            it holds no value
     */
    public Policy create_policy(int type, Any value) throws PolicyError {
        // For example, type 1447646096 with an Any holding a long makes extract_short raise
        // BAD_OPERATION, which is reported as BAD_POLICY_TYPE.
        try {
            switch (type) {
            case 1447646096:
                return new PeerAuthentication(value.extract_short());
            case 1447646097:
                return new ClientQoP(ClientQoPConfigHelper.extract(value));
            case 1447646098:
                return new ServerQoP(ServerQoPConfigHelper.extract(value));
            case 1447646099:
                return new GatekeeperSupport(value.extract_boolean());
            default:
                // PolicyError is a UserException, not one of the system exceptions caught below,
                // so it reaches the caller with BAD_POLICY.
                throw new PolicyError(BAD_POLICY.value);
            }
        } catch (BAD_OPERATION e) {
            throw new PolicyError(BAD_POLICY_TYPE.value);
        } catch (BAD_TYPECODE e) {
            throw new PolicyError(BAD_POLICY_TYPE.value);
        } catch (BAD_PARAM e) {
            // BAD_PARAM from extraction is taken to mean the Any has no usable value.
            throw new PolicyError(BAD_POLICY_VALUE.value);
        }
    }

    /** A policy of the type; its value does not change, so it is its own copy. */
    abstract static class SecurityPolicy extends LocalObject implements Policy {
        /**
         * Set only by the constructor; each subclass passes the type that its switch case handles.
         */
        private int _type;

        SecurityPolicy(int type) {
            _type = type;
        }

        public int policy_type() {
            return _type;
        }

        public Policy copy() {
            // Copies share this object, including any config object it holds.
            return this;
        }

        /**
         * Does nothing; the policy stays usable after destroy.
         */
        public void destroy() {
        }
    }

    static class PeerAuthentication extends SecurityPolicy implements PeerAuthenticationPolicy {
        private short _value;

        PeerAuthentication(short value) {
            super(1447646096);
            _value = value;
        }

        public short value() {
            return _value;
        }
    }

    static class ClientQoP extends SecurityPolicy implements ClientQoPPolicy {
        private ClientQoPConfig _config;

        ClientQoP(ClientQoPConfig config) {
            super(1447646097);
            _config = config;
        }

        /**
         * Returns the stored object itself, so a change to it is seen through every copy of the
         * policy.
         */
        public ClientQoPConfig config() {
            return _config;
        }
    }

    static class ServerQoP extends SecurityPolicy implements ServerQoPPolicy {
        private ServerQoPConfig _config;

        ServerQoP(ServerQoPConfig config) {
            super(1447646098);
            _config = config;
        }

        public ServerQoPConfig config() {
            return _config;
        }
    }

    static class GatekeeperSupport extends SecurityPolicy implements GatekeeperSupportPolicy {
        private boolean _install;

        GatekeeperSupport(boolean install) {
            super(1447646099);
            _install = install;
        }

        public boolean install_server_request_interceptor() {
            // The boolean extracted from the Any at creation.
            return _install;
        }
    }
}
