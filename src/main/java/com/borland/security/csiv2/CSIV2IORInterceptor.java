package com.borland.security.csiv2;

import com.borland.security.shared.Current;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.support.gatekeeper.GatekeeperSupportPolicy;
import com.borland.security.support.gatekeeper.Manager;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.IORInfoExt;
import com.mivotro.vbroker.PortableInterceptor.IORInfoImpl;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.mivotro.vbroker.PortableServerExt.ServerEnginePolicyHelper;
import com.mivotro.vbroker.PortableServerExt.ServerEnginePolicyOperations;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyManager;
import org.omg.CORBA.PolicyManagerHelper;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.IdentityAssertion;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

/**
 * Adds CSIv2 security components to the IIOP profiles of a POA's IOR, based on the POA's server
 * QoP policy. It also installs the CSIv2 server request interceptor for every POA whose security
 * is not disabled.
 */
public class CSIV2IORInterceptor extends LocalObject implements IORInterceptor {
    private boolean _secTrans = false;
    private boolean _requireUP = false;

    private ORB _orb;
    private ArrayList _sas = null;
    private Map _targets = null;
    private Codec _codec;
    private Current _current;
    private IdentityServicesProvider _idProvider;
    private SimpleLogger _logger;
    private int _logLevel;

    private PolicyManager _policymgr = null;
    private ServerRequestInterceptor _serverint;
    private ListenPointRegistrar _registrar;

    private Manager _gatekeeperHelper;

    // POAs that require user:password identity
    private HashMap poaHack = new HashMap();

    public CSIV2IORInterceptor(ORBInitInfo info,
                               CodecFactory codecFactory,
                               SecurityServiceProvider security) {

        _orb = (ORB) ((ORBInitInfoExt)info).orb();

        try {
            _current = (Current)_orb.resolve_initial_references("VBSharedSecurityCurrent");
            PropertyManager p = (PropertyManager)_orb.resolve_initial_references("VBPropertyManager");
            _logger = (SimpleLogger)_orb.resolve_initial_references("VBLogger");

            _logLevel  = LogUtil.StringToNumber(p.getString("vbroker.security.logLevel", "WARNING"));
            _secTrans = p.getBoolean("vbroker.security.secureTransport", true);
            _requireUP = p.getBoolean("vbroker.security.server.requireUPIdentity", false);

            // Each property value under this prefix is taken as a full POA name. The map serves as
            // a set of POAs that are forced to require username/password identity.
            Enumeration e = p.propertyNames("vbroker.security.requireUP.poas.");

            while (e.hasMoreElements()) {
                String poa = p.getString((String)e.nextElement());
                poaHack.put(poa,poa);
            }


            // CDR encapsulation with GIOP version 1.2.
            Encoding codecEncoding = new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2);
            _codec = codecFactory.create_codec(codecEncoding);

            _policymgr = PolicyManagerHelper.narrow(_orb.resolve_initial_references("ORBPolicyManager"));

            _serverint = new CSIV2ServerRequestInterceptor(info, codecFactory, security);

        } catch (UnknownEncoding e) {
            throw new INTERNAL("Could not create codec " + e);
        } catch (InvalidName e) {
            throw new INTERNAL("Could not resolve " + e.getMessage());
        }

        _idProvider = security.getIdentityServicesProvider();

        _registrar = new ListenPointRegistrar();

        try {
        // Registering the registrar makes it reachable through resolve_initial_references, so
        // listen point profiles registered elsewhere can be read back in establish_components.
        info.register_initial_reference("VBListenPointRegistrar", _registrar);
        } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e) {
            throw new INTERNAL("Could not register the registrar : " + e.toString());
        }
    }

    /**
     * This must run before any IOR is built for a non-gatekeeper POA, because establish_components
     * reads _targets and _sas and both stay null until this point.
     */
    public void post_init(SecurityServiceProvider security) {
        _targets = _idProvider.get_ASContexts();
        _sas = _idProvider.get_SASContexts();
    }

    // define policies used in establish_components (server QoP policy type)
    private static int[] servQoPType = {1447646098};
    /**
     * Any failure while reading an ORB-level override falls back to a freshly built default
     * configuration, including an empty override array or a policy of another class.
     */
    private ServerQoPConfig getDefaultQoP() {
        try {
            Policy[] pols = _policymgr.get_policy_overrides(servQoPType);
            ServerQoPPolicy p = (ServerQoPPolicy)pols[0];
            return p.config();
        } catch (Exception e) {
            // no overrides, create the default
            ServerQoPConfigDefaultFactory factory = new ServerQoPConfigDefaultFactory();
            return factory.createConfig(false, (short) 1, ServerQoPConfig.UP_OR_PK, true, null, null);
        }
    }

    public void establish_components(IORInfo info) {
        // Checks the POA policies to see if gatekeeper csi support is enabled
        // if it is, adds the gatekeeper server request interceptor to the info
        boolean gkf = isGatekeeperForwardingPOA(info);

        // get the default, and override it if we're told to
        ServerQoPConfig qopConfig = getDefaultQoP();
        // A QoP policy set on the POA replaces the ORB-level default. INV_POLICY only means the
        // POA has none.
        try {
            ServerQoPPolicy p = (ServerQoPPolicy)info.get_effective_policy(1447646098);
            qopConfig = p.config();
        } catch (INV_POLICY e) {
            /*ok*/
        }

        // Returning here skips both the components and the CSIv2 server interceptor, but a
        // gatekeeper interceptor added above stays installed.
        if (qopConfig.disable) {
            // security is disabled for this POA
            return;
        } else if (!_secTrans && qopConfig.transport == 1) {
            // if we're not secure but the POA requires security
            // log a warning or above
            if (_logLevel >= 1)
                alert("vbroker.security.secureTransport is false, but POA requires secure transport");
        }

        String[] engines = null;
        try {
            ServerEnginePolicyOperations p = ServerEnginePolicyHelper.narrow(info.get_effective_policy(1447645954));
            engines = p.value();
        } catch (INV_POLICY e) {
            throw new INTERNAL("No server engines for this POA?");
        }

        // reset the port for the listen point for the POA
        // so that the right one is created
        IORValue ref = ((IORInfoImpl)info).ior_holder.value;
        for (int i = 0; i < engines.length; i++) {
            // find the ListenPoint from the engine
            ProfileBodyValue engine_prof = (ProfileBodyValue) _orb.protocolManager().getServerEngine(engines[i]).profile();
            if (engine_prof == null)
                throw new INTERNAL("Server engine has no profile");

            // get the profile for the engine that is on the IOR (should really match)
            ProfileBodyValue prof_on_engine = null;
            for (int j = 0; j < ref.profiles.length; j++) {
                // The port and component edits below land in the reference being built. Without a
                // match the engine is skipped: its own profile is shared by every reference.
                ProfileBodyValue p = (ProfileBodyValue)ref.profiles[j];
                if (p.host.equals(engine_prof.host)
                    && p.port == engine_prof.port) {
                    prof_on_engine = p;
                    break;
                }
            }
            if (prof_on_engine == null)
                continue;
            ProfileBodyValue registered = _registrar.getProfile(engines[i]);

            // get the registered insecure and secure components
            ComponentValue insecComp = null;
            ComponentValue secureComp = null;
            NullCompImpl nullComp = new NullCompImpl();
            if (registered != null) {
                for (int j = 0; j < registered.components.length; j++) {
                    // Tag 36 is kept as the secure component and tag 20 as the insecure one. Other
                    // tags are ignored, and a later component with the same tag replaces an
                    // earlier one.
                    if (registered.components[j].tag() == TAG_TLS_SEC_TRANS.value)
                        secureComp = registered.components[j];
                    else
                        if (registered.components[j].tag() == TAG_SSL_SEC_TRANS.value)
                            insecComp = registered.components[j];
                }

            }

            // make the sec comp list for the POA.
            ArrayList secComps = new ArrayList();
            switch (qopConfig.transport) {
            case 0:
                // just use the null comp
                secComps.add(nullComp);
                // Dropping the insecure component keeps it out of the profile for transport 0.
                // Transport values other than 0, 1 and 3 leave secComps empty.
                insecComp = null;
                break;
            case 1:
                // null comp is not here
                if (secureComp != null)
                    secComps.add(secureComp);
                else
                    if (_logLevel >= 1)
                        alert("server engine " + engines[i] + " has no secure listeners");
                // The profile's plain port is zeroed only for transport 1, the value the warning
                // above treats as requiring secure transport.
                prof_on_engine.port = 0;
                break;
            case 3:
                // null comp and secure comp
                secComps.add(nullComp);
                if (secureComp != null)
                    secComps.add(secureComp);
                else {
                    if (_logLevel >= 4)
                        _logger.warning(null, "server engine " + engines[i] + " has no secure listeners");
                }
                break;
            }

            CSISecMechListValue secMechList = null;
            // A gatekeeper-forwarding POA gets no mechanism list, so only the insecure component,
            // if any, is appended.
            if (!gkf) {
                // figure out the mechs
                // get the identity realms
                ArrayList realms = null;
                // A null realm list means all known realms, or the empty AS when none exist. An
                // empty array means the empty AS only. Otherwise only the named realms are used,
                // with unknown names logged and skipped, so the list can end up empty.
                if (qopConfig.realms == null) {
                    if (_targets.size()>0) {
                        // use all avail. realms
                        realms = new ArrayList();
                        realms.addAll(_targets.values());
                    } else {
                        // no realms, use the EmptyAS
                        realms = new ArrayList();
                        realms.add(_idProvider.get_EmptyASContext());
                    }
                } else if (qopConfig.realms.length == 0) {
                    // aliases list is empty so use the empty AS only
                    realms = new ArrayList();
                    realms.add(_idProvider.get_EmptyASContext());
                } else {
                    // use the ones in aliases only
                    realms = new ArrayList();
                    for (int j = 0; j < qopConfig.realms.length; j++) {
                        ASMechImpl target = (ASMechImpl)_targets.get(qopConfig.realms[j]);
                        if (target == null) {
                            if (_logLevel >= 4)
                                _logger.warning(null, "No realm named " + qopConfig.realms[j] + "found.Invalid ServerQopConfig for POA" +
                                                ((IORInfoExt)info).full_poa_name());
                        } else {
                            realms.add(target);
                        }
                    }
                }

                short requiredIdentityType = qopConfig.requiredIdentityType;
                // The global property, or a POA listed under vbroker.security.requireUP.poas.,
                // forces identity type 1 whatever the QoP config says.
                if (_requireUP || poaHack.get(((IORInfoExt)info).full_poa_name()) != null)
                    requiredIdentityType = ServerQoPConfig.UP; // hack around...

                // add the username/password to the realm mechs if necessary
                ArrayList targetMechList = realms;
                if (requiredIdentityType == ServerQoPConfig.UP
                    || requiredIdentityType == ServerQoPConfig.UP_AND_PK) {
                    // add the user/pass component to all the target mechs
                    targetMechList = new ArrayList();

                    Iterator iter = realms.iterator();
                    while (iter.hasNext()) {
                        // Mechanisms are cloned so that setting the requires bit here does not
                        // change the shared contexts held by the identity provider.
                        MechanismImpl m = (ASMechImpl)((ASMechImpl) iter.next()).clone();
                        // add authentication (ie user/password) support
                        m.target_requires((short) (m.target_requires() | EstablishTrustInClient.value));
                        targetMechList.add(m);
                    }
                }

                // put together the sas mech list
                ArrayList sasMechList = new ArrayList();
                if (qopConfig.supportIdentityAssertion) {
                    sasMechList = new ArrayList();
                    Iterator iter = _sas.iterator();
                    while (iter.hasNext()) {
                        MechanismImpl m = (SASMechImpl)((SASMechImpl) iter.next()).clone(); // noone else needs to see we changed the supports
                        // add identity assertion support
                        m.target_supports((short) (m.target_supports() | IdentityAssertion.value));
                        sasMechList.add(m);
                    }
                } else {
                    // no identity assertion, use the empty SAS context
                    sasMechList.add(_idProvider.get_EmptySASContext());
                }

                secMechList = getSecMechList(secComps, targetMechList, sasMechList, qopConfig);
            }

            int extraComps = 0;
            if (secMechList != null)
                ++extraComps;
            if (insecComp != null)
                ++extraComps;

            // For example, 3 existing components plus both extras give length 5, with the insecure
            // component at index 4 and the mechanism list at index 3. With only one extra, that
            // extra takes index 3.
            ComponentValue[] content = new ComponentValue[prof_on_engine.components.length + extraComps]; // may have to extend the comps
            System.arraycopy(prof_on_engine.components, 0, content, 0, prof_on_engine.components.length);
            int diff = 1;
            if (insecComp != null)
                content[content.length - diff++ ] = insecComp;
            if (secMechList != null)
                content[content.length - diff] = secMechList;

            prof_on_engine.components = content;
        }

        ((IORInfoExt)info).add_server_request_interceptor(_serverint);
    }

    /**
     * Builds one compound mechanism per (realm mech, transport component, SAS mech) triple, with
     * realms in the outermost loop. For example, 2 realms, 2 components and 1 SAS mech give 4
     * mechanisms. Any empty input list yields an empty mechanism list.
     */
    public CSISecMechListValue getSecMechList(ArrayList secComps, ArrayList asMechs,
                                              ArrayList sasMechs, ServerQoPConfig qop) {
        // the actual mech wrt org.omg.CSIIOP means something different from what
        // is described in CSIv2. A Mech in CSIIOP is the protocol versions followed
        // by a componentId followed by a series of realmMechs.
        // The componentId describes the server (or part of the server, see 3.12.11-12)
        // The tls/ssl-sec-trans component describes the secure transport portion.
        // The csi sec info component describes csiv2 policy that will be exercised
        // once the TLS_SEC_TRANS components policies are met.
        // The realmMech describes the authentication and security attribute
        // mechanism used at a specific target.  Usually, these need only be enclosed
        // in a single SecMechListComponent, unless the attribute mechanisms change
        // on a per target basis.

        // FIXME - we only create one secmechlist here. If the authentication or
        // attrib mechanisms depend on a target, then split out the list.

        // FIXME - this method doesn't currently protect against sending impossible
        // secmech list...there is no way to signal how part will be used
        // i.e. (null, anon, user/pass) or (ssl, user/pass, dn)
        // The above will create anon, user/pass and dn realmmechs.

        // for now create the secmechs
        ArrayList secmech = new ArrayList();

        Iterator as_iter = asMechs.iterator();
        while (as_iter.hasNext()) {
            ASMechValue as = (ASMechValue) as_iter.next();
            Iterator comp_iter = secComps.iterator();
            while (comp_iter.hasNext()) {
                ComponentValue comp = (ComponentValue) comp_iter.next();
                Iterator sas_iter = sasMechs.iterator();
                while (sas_iter.hasNext()) {
                    SASMechValue sas = (SASMechValue) sas_iter.next();
                    Mechanism m = new CompoundSecMechImpl(_orb, comp, as, sas);
                    // if we need the authentication, add user/password to our requirement
                    if (qop.trustInClient)
                        m.target_requires((short) (m.target_requires() | EstablishTrustInClient.value));
                    secmech.add(m);
                }
            }
        }

        return new CSIV2ComponentValue(_orb, true, secmech);
    }

    public void components_established(IORInfo info){}
    public void adapter_manager_state_changed(int a,short b){}
    public void adapter_state_changed(ObjectReferenceTemplate[] a, short b){}
    public void destroy(){}

    public String name() {
        return "CSIV2IORInterceptor";
    }

    /**
     * Returns true whenever the gatekeeper support policy is present, even when it does not ask
     * for the interceptor or the helper cannot be resolved. Only a missing policy gives false. The
     * helper is resolved once and then reused.
     */
    private boolean isGatekeeperForwardingPOA(IORInfo info) {
        try {
            GatekeeperSupportPolicy p = (GatekeeperSupportPolicy)info.get_effective_policy(1447646099);
            if (p.install_server_request_interceptor()) {
                if (_gatekeeperHelper == null)
                    _gatekeeperHelper = (Manager)_orb.resolve_initial_references("VBGatekeeperCSI");

                ((IORInfoExt)info).add_server_request_interceptor(_gatekeeperHelper.getServerRequest());
            }
            return true;
        } catch (INV_POLICY e) {/*ok*/}
        catch (InvalidName e) {
            // the policy is present even though the helper could not be resolved
            return true;
        }

        return false;
    }

    private void alert(String message) {
        _logger.log(1, null, message, null, null);
    }
}
