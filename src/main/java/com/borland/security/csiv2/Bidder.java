package com.borland.security.csiv2;

import com.borland.security.shared.Current;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.Target;
import com.borland.security.support.gatekeeper.Manager;
import com.borland.security.support.gatekeeper.PeerInfo;
import com.mivotro.security.CORBAsec.PeerAuthenticationPolicy;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.IOP.ProfileValue;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.ProtocolEngine.ClientConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.ClientEngine;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidFactory;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidPortfolio;
import com.mivotro.vbroker.ProtocolEngine.EngineManager;
import com.mivotro.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.mivotro.vbroker.ProtocolEngine.NameValuePair;
import com.mivotro.vbroker.QoSExt.SecurityPolicy;
import com.mivotro.vbroker.orb.DelegateImpl;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.qos.PolicyHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.security.auth.callback.CallbackHandler;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SetOverrideType;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.EstablishTrustInTarget;
import org.omg.CSIIOP.Integrity;
import org.omg.CSIIOP.TransportAddress;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TAG_NULL_TAG;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;


/**
 * <br>
 * Bidder is part of the CSIv2.SSL engine; Bidder is
 * a ClientEngineBidFactory. It creates and configures Bids according
 * to user security policies and ccm types and support.
 */

public class Bidder implements ClientEngine, ClientEngineBidFactory, SSLTransport {
    private int defaultBid = 0;
    private int defaultNullTagBid = 0;
    private int defaultSSLBid = 0;
    private SimpleLogger _logger;
    private int _logLevel;
    private ORB _orb;
    private ClientConnectionManager _manager;
    private Current _current;
    private IdentityServicesProvider _provider;
    private Manager _gatekeeperHelper;

  /**
   * Construct an Bidder for use by SSL.
   *
   * @param SecServices and SSL provider used for security services
   */
    public Bidder(ORB orb, EngineManager eManager, SecurityServiceProvider SecServices) {
        _orb = orb;

        try {
            // If either name is unresolved, the exception is swallowed. A failure on the first
            // name also leaves _logger unset.
            _current = (Current)orb.resolve_initial_references("VBSharedSecurityCurrent");
            _logger = (SimpleLogger)orb.resolve_initial_references("VBLogger");
        }
        catch (InvalidName exc) {
        }

        _provider = SecServices.getIdentityServicesProvider();
        PropertyManager props = orb.getPropertyManager();
        String prefix = "vbroker.ce.iiop.ccm.";
        String key = prefix + "type";
        String clientMgr = props.getString(key);
        _logLevel =
            LogUtil.StringToNumber(props.getString("vbroker.security.logLevel",
                                                   "WARNING"));
        // The connection manager type comes from vbroker.ce.iiop.ccm.type and is created with the
        // same prefix.
        _manager = eManager.getCCM(clientMgr).create(prefix);

        // This must come after _manager is set, because that manager is registered with this
        // engine under "ssl".
        _orb.listenpointTable().clientEngine("ssl", this, _manager);
    }

    public String transport() {
        return "ssl";
    }

    /**
     * Example: base 100 gives null-tag bid 101 and SSL bid 102.
     */
    public void setBidValue(int base) {
        defaultBid = base;
        defaultNullTagBid = defaultBid + 1;
        defaultSSLBid = defaultBid + 2;
    }

    public ManagedClientEngineBid create(ClientEngine engine,
                                         ProfileValue _profile) {
        ProfileBodyValue profile = (ProfileBodyValue)_profile;

        return new Bid(_orb, profile, _logger, _logLevel);
    }

    // converts an unsigned 16-bit port value to an int
    private static int unsignedPort(short port) {
        // Example: a raw short of -25536 gives port 40000. Non-negative values pass unchanged.
        if (port < 0)
            return port+65536;
        return port;
    }
   /**
    * when building bids, we require that the proposed qop is required
    * or supported, and if it is supported, we lower the bid.
    * This favors mechanisms that don't support, or require
    * the qop. Thus on the wire, we won't turn on
    * protection unless we have to.
    **/

    public void getBid(org.omg.CORBA.Object object, IORValue ior,
		       NameValuePair[] clientPolicies,
		       ClientEngineBidPortfolio portfolio) {
        if (predeterminedBid(object,ior,clientPolicies,portfolio)) return;

        final ClientQoPConfig config = getClientQoPConfig(object);

        // The fail bid depends only on the transport bits. Trust in target is OR'd in afterwards,
        // so on its own it never adds an ExclusiveFailBid.
        short required_qop, supported_qop = 0;

        /**
	 * initialize supports based on transport selection
	 */

         // privacy and integrity protection are support opts.
        if (config.transport == 1)
            supported_qop |= Integrity.value | Confidentiality.value;

        /**
	 * make support opts fail bids
	 */

        if (supported_qop > 0)
            portfolio.addBid(new ExclusiveFailBid());

       /**
        * add trust in target
        */

        if (config.trustInTarget)
            supported_qop |= EstablishTrustInTarget.value;

        required_qop = 0;

       /**
        * initialize mech requires bits such that by default
	* we allow trust in server to determine if necessary
	* if not, we set the bit and adjust the
	* comparison of target info mechs
        */

        short mech_required_opts = 0;
       /**
	* protection and trust in target are allowed if a transport is selected
	*/
        if (config.transport != 0) {
            // With no transport selected, required_qop stays 0. Only compound mechs whose
            // target_requires is 0 then pass the filter below. With a transport and an identity,
            // required_qop ends as 62 | 0x40 = 126.
            mech_required_opts = 62;
            required_qop = 62;
        }

       /**
        * now check for a client cert chain
        **/

        if (_provider.hasIdentity()) {
            required_qop |= EstablishTrustInClient.value;

            try {
		// 0x40 is added to the mechanism mask only when a transport is selected and a client
		// certificate subject exists. A NoCredentialsException leaves the mask unchanged.
		if (config.transport != 0
		    && _provider.getSubject("Certificate#CLIENT") != null)
		    mech_required_opts |= EstablishTrustInClient.value;
            }
		catch (NoCredentialsException ex)	{
	    }
	}

        TargetMechInfo lastTarget = null;

       /**
	* now initialize the hash table of targets used in call backs
	*/

        HashMap targetMechList = new HashMap();

       /**
        * create a list to hold target mech list that are not resolved
	*/

        ArrayList unresolvedList = new ArrayList();

        boolean hasIORCompoundElement = false;

       /**
        * bids for profiles without a csiv2 mech list
	*/

        List fallbackBids = null;

        /////////////////////////////////////////////////////////
        // Start building our client mechanism list.
        //

	for (int i = 0; i < ior.profiles.length; i++) {

            // Only profiles tagged 0 are bid on.
            if (ior.profiles[i].tag() != TAG_INTERNET_IOP.value)
                continue;

           /**
	    * Now start looking for the mech list.
	    */

            ProfileBodyValue profile = (ProfileBodyValue) ior.profiles[i];

            for (int j = 0; j < profile.components.length; j++) {
                // Components other than 33 are either tag-20 fallback mechanisms or ignored.
                if (profile.components[j].tag() != TAG_CSI_SEC_MECH_LIST.value) {

		  if (profile.components[j].tag() == TAG_SSL_SEC_TRANS.value) {

		    // The SSL bid, e.g. base 100 gives 102.
		    int mechBid = defaultSSLBid;

		    Mechanism mech = (Mechanism)profile.components[j];
		    boolean  validMech
		       = (mech_required_opts & mech.target_requires()) == mech.target_requires();
	            if (!validMech)
		 	continue;

		    // Unlike the compound path, this proposes everything the client supports plus
		    // everything the mechanism requires.
		    short proposed_qop = (short) (supported_qop |mech.target_requires());
		    if (proposed_qop > 0)
		        mechBid -= 2147482647;
		    // Created lazily, so this stays null when no tag-20 mechanism qualifies.
		    if ( fallbackBids == null)
			fallbackBids = new ArrayList();
		    fallbackBids.add (new Bid(
						_orb, ior, i, j,
						null,
						null,
						object,
						proposed_qop,
						mechBid,
						null,
						0,
						_manager,
						_logger,
						_logLevel
						));
		  }
                  continue;
		}

                // Set for any tag-33 component, even one that yields no bid. It suppresses all
                // tag-20 fallback bids later.
                hasIORCompoundElement = true;

                CSISecMechListValue mechList;
                mechList = (CSISecMechListValue)profile.components[j];

               /**
                * now start bidding for the ior components
		*/

                ListIterator iter
                    = Arrays.asList(mechList.getMechs()).listIterator();

                while( iter.hasNext()) {
                   /**
		    * reset the bids value for every component
		    */

                    int mechBid = defaultBid;

		    CompoundSecMechValue mech = (CompoundSecMechValue)iter.next();

		    // Tag-34 transports get the null-tag bid and, further down, a single address-less bid.
		    if (mech.transport_mech().tag() == TAG_NULL_TAG.value)
		        mechBid = defaultNullTagBid;

                    /**
                     * the part of the target's requirements that we only support
		     */

	            short ior_target_requires = mech.target_requires();
                    short proposed_qop = (short) (ior_target_requires & supported_qop);

                    if (proposed_qop > 0)
                       /**
			* lower the bid to favor non protection bids
			*/
                        mechBid -= 2147482647;

		   /**
		    * skip mechs whose requirements cannot be met
		    */

                    if ((ior_target_requires & required_qop)
                        != ior_target_requires)
                        continue;

                    // The target must support every bit the client supports. For example,
                    // supported 0x26 against target_supports 0x06 skips the mech.
                    if ((mech.target_supports() & supported_qop)
                        != supported_qop)
                        continue;

                    ComponentValue transport = mech.transport_mech();

                    if (!(transport instanceof Mechanism)) {
                        continue;
                    }

                    Mechanism m = (Mechanism) transport;

                    // The transport mechanism's own requirements must lie within
                    // mech_required_opts.
                    boolean  isDesired =
                        (mech_required_opts & m.target_requires()) ==
                        m.target_requires();

                    if (!isDesired)
                        continue;

                    /**
                     * get the usable authenticator, If we have ASMech
		     * information then create a context we check that we
		     * have the info, otherwise we say it's false
		     */

                    Object authObj = Boolean.FALSE;
                    Target target = null;
                    boolean unresolved = false;

                    // A target is imported only when the AS mech supports 0x40. A failed import
                    // drops the mech altogether.
                    if ((mech.as_mech().target_supports() & EstablishTrustInClient.value)
                        == EstablishTrustInClient.value) {
                        ASMechValue as = mech.as_mech();
                        target = _provider.gss_import_target(as);
                        if (target == null) {
                            continue;
                        }

                    /**
		     * ask for authenticator
		     */
                        authObj = _provider.get_usable_authenticator(target);
                        // target stays set only if the authenticator still has to be acquired
                        if (authObj != null) {
                            target = null;
                        }

                        // With no usable authenticator, the mech can bid later with an empty
                        // context, unless its AS mech requires 0x40. In that case it waits on
                        // acquire_authenticator.
                        if (authObj == null) {
                            if ((mech.as_mech().target_requires() & EstablishTrustInClient.value)
                                != EstablishTrustInClient.value) {
                                unresolved = true;
                            }
                        }
                    }

                   /**
		    * create a mechInfo instance.
		    */

                    TargetMechInfo targetMechInfo = new TargetMechInfo(target, mech, authObj);
                    // The first mech not tied to a target becomes the authentication info
                    // installed on the object.
                    if ((target == null) && (lastTarget == null))
                        lastTarget = targetMechInfo;

                   /**
		    * now build a bid off of it
		    */
                    ArrayList bids = new ArrayList();
                    // The list is shared by reference, so bids added below are seen through
                    // targetMechInfo later.
                    targetMechInfo.setBids(bids);

                    String host;
                    short port;

                    if (mech.transport_mech().tag() != TAG_NULL_TAG.value) {

                        TLSComponentValue transportmech
                            = (TLSComponentValue) mech.transport_mech();
                        TransportAddress[] addresses = transportmech.addresses();

                        // One bid per TLS address. An empty address array leaves this mech with no
                        // bids.
                        for (int k = 0; k < addresses.length; k++) {

                 	    // add the address and port based on one transport address
                            host = addresses[k].host_name;
                            port = addresses[k].port;
                            bids.add(new Bid(_orb, ior, i, j, mech, targetMechInfo, object,
                                             proposed_qop, mechBid, host, unsignedPort(port), _manager,
                                             _logger, _logLevel));
                        }

                    } else {
                        bids.add(new Bid(_orb, ior, i, j, mech, targetMechInfo,
                                         object, proposed_qop, mechBid, null, 0,
                                         _manager, _logger, _logLevel));
                    }
                   /**
		    * if the resource of this mech is not tied to
		    * some target, then the bids can be placed directly,
		    * else add to hash table
		    */
                    if (target != null) {
                        // Once a direct bid has nulled the table, later target-bound mechs are
                        // neither bid nor queued as unresolved.
                        if (targetMechList != null) {
                            ArrayList mechInfos
                                = (ArrayList) targetMechList.get(target);
                            if (mechInfos != null) {
                                mechInfos.add(targetMechInfo);
                            } else {
                                mechInfos = new ArrayList();
                                mechInfos.add(targetMechInfo);
                                targetMechList.put(target,mechInfos);
                            }
                            if (unresolved) {
                                unresolvedList.add(targetMechInfo);
                            }
                        }
                    } else {
                        for (Iterator itor=bids.iterator();itor.hasNext();) {
                             Bid b = (Bid) itor.next();
                             portfolio.addBid(b);
                        }

                        // a usable mech was found, so there is
                        // no need to acquire an authenticator later
                        targetMechList = null;
                    }
                } // mechs
            } // components
        } // profiles

       /**
	* we must have a handler set on the Current to acquire
	* an authenticator.
	*/
        CallbackHandler handler = _current.getCallbackHandler();

        // Acquisition runs only when target-bound mechs are pending, a callback handler exists and
        // the IOR had a compound element.
        if (targetMechList != null
	    && targetMechList.size() > 0
	    && handler != null
	    && hasIORCompoundElement) {

            Object authContext;
           // acquire the context
            authContext = _provider.acquire_authenticator(targetMechList, handler);

            if (authContext != null) {
                // Only the mechs of the target that the acquired context belongs to receive it and
                // bid.
                Target target = _provider.get_target(authContext);
                ArrayList targetMechInfos = (ArrayList) targetMechList.get(target);
                for (Iterator itor=targetMechInfos.iterator();itor.hasNext();) {
                    TargetMechInfo targetMechInfo = (TargetMechInfo) itor.next();
                    targetMechInfo.setAuthContext(authContext);
                    if (lastTarget == null)
                        lastTarget = targetMechInfo;
                    ArrayList bids = targetMechInfo.getBids();
                    for (Iterator itor2 = bids.iterator(); itor2.hasNext();) {
                        Bid b = (Bid) itor2.next();
                      portfolio.addBid(b);
                    }
                    // Removing them here keeps the unresolved pass from bidding them a second
                    // time.
                    unresolvedList.remove(targetMechInfo);
                }
            }
        }

        // mechs with no auth data still get their bids,
        // with an empty authentication context

        if (unresolvedList.size() > 0) {
            for (Iterator itor = unresolvedList.iterator(); itor.hasNext();) {
                TargetMechInfo targetMechInfo = (TargetMechInfo) itor.next();
                // Boolean.FALSE serves as the empty authentication context.
                targetMechInfo.setAuthContext(Boolean.FALSE);
                if (lastTarget == null)
                    lastTarget = targetMechInfo;
                ArrayList bids = targetMechInfo.getBids();
                for (Iterator itor2 = bids.iterator(); itor2.hasNext();) {
                    Bid b = (Bid) itor2.next();
                    portfolio.addBid(b);
                }
            }
        }

	// The tag-20 fallback bids are placed only when no profile had a compound element.
	if (!hasIORCompoundElement)
	{
	  if ( fallbackBids != null)
	    for (Iterator itor2 = fallbackBids.iterator(); itor2.hasNext();) {
                    Bid b = (Bid) itor2.next();
                    portfolio.addBid(b);
	     }
        }

	// A non-empty fallback list installs empty info even when its bids were suppressed above.
	if (lastTarget != null) {
            setAuthenticationInfo(object,lastTarget);
        }
        else if ((fallbackBids != null) && (fallbackBids.size() > 0)) {
            // Tell the Bid, that it will have an "empty" AuthenticationInfo policy.
            setAuthenticationInfo(object,null);
        }
    }

    public void shutdown() {
    }

    static {
        // Runs once per class load, under doPrivileged, because setAccessible needs that
        // permission. It finds DelegateImpl.policyHelper by reflection for the fallback in
        // setAuthenticationInfo. A NoSuchMethodException leaves getPolicyHelper null.
        AccessController.doPrivileged
        (new PrivilegedAction() {
            public Object run() {
                try {
                    getPolicyHelper = DelegateImpl.class.getDeclaredMethod("policyHelper");
                    getPolicyHelper.setAccessible(true);
                } catch (NoSuchMethodException e) {}
                return null;
            }
        });
    }
    /**
     * This field has no initializer, so the static block above keeps its value. Adding "= null"
     * here would run after that block and erase the method it found.
     */
    private static Method getPolicyHelper;

    /**
     * Updates the AuthenticationInfo policy already on the object. If there is none yet, it adds
     * one as an override, first directly and then by reflection. Reflection failures are
     * swallowed, so the info is silently not set.
     */
    static void setAuthenticationInfo(org.omg.CORBA.Object object, TargetMechInfo mechInfo) {
        try {
            ((AuthenticationInfo)object._get_policy(1447646100)).setAuthInfo(mechInfo);
        } catch (INV_POLICY ex) {
            // no AuthenticationInfo policy yet, so install one as an override
            try {
                ((DelegateImpl)((ObjectImpl)object)._get_delegate()).policyHelper().
                    set_policy_overrides(new Policy[]{new AuthenticationInfo(mechInfo)},
                                         SetOverrideType.ADD_OVERRIDE);
            }
            // If the DelegateImpl.policyHelper() method is not accessible,
            // a java.lang.IllegalAccessError is thrown.
            // In this case, we need to access that method by reflection.
            catch (IllegalAccessError e) {
                try {
                    ((PolicyHelper)getPolicyHelper
                     .invoke(((ObjectImpl)object)._get_delegate()))
                        .set_policy_overrides
                        (new Policy[]{new AuthenticationInfo(mechInfo)},
                         SetOverrideType.ADD_OVERRIDE);
                } catch (IllegalAccessException f) {
                } catch (InvocationTargetException f) {}
            }
        }
    }

    private ClientQoPConfig getClientQoPConfig(org.omg.CORBA.Object object) {
        ClientQoPConfig config = null;
        try {
            // When this policy is present, the peer authentication policy is not consulted.
            config = ((ClientQoPPolicy)object._get_policy(1447646097)).config();
        } catch (INV_POLICY ex) { // policy not present on object
        } catch (Exception ex) {
            throw new INTERNAL("Policies incorrectly installed:"          + ex);
        }
        if (config == null) {
            // With no policy, transport defaults to 1 and trust in target to false. A peer
            // authentication value of 0 keeps it false, and any other value turns it on.
            config = new ClientQoPConfigImpl((short)1,false);

            try {
                if (((PeerAuthenticationPolicy)object._get_policy(1447646096)).value() == 0) {
                    config.trustInTarget = false;
                } else {
                    config.trustInTarget = true;
                }
            }
            catch (INV_POLICY ex) {
                // Leave config.trustInTarget alone
            }
	    catch (Exception ex) {
		throw new INTERNAL("Policies incorrectly installed:"
                                   + ex);
            }
        }

        try {
            // A security level of 1 forces transport 1, even over a configured ClientQoP policy.
            // Any exception other than INV_POLICY becomes INTERNAL.
            if (((SecurityPolicy)object._get_policy(1447645970)).security_level() == 1) {
                config.transport = 1;
            }
        }
        catch (INV_POLICY ex) {
            // Leave config.transport alone
        }
        catch (Exception ex) {
            throw new INTERNAL("Policies incorrectly installed:"
                               + ex);
        }

        return config;
    }

    private boolean predeterminedBid(org.omg.CORBA.Object object,
                                       IORValue ior,
                                       NameValuePair[] clientPolicies,
                                       ClientEngineBidPortfolio portfolio) {

	// The helper is looked up on every call until it resolves. Until then there is no
	// predetermined bid.
	if (_gatekeeperHelper == null) {
	    /**
	     * get the gatekeeper helper
	     * this may be run before or after gatekeeperClient has run
	     * so check everytime, until it has been loaded
	     */
	    try {
		_gatekeeperHelper = (Manager)_orb.resolve_initial_references("VBGatekeeperCSI");
	    }
	    catch (InvalidName exc) {
	       /**
		* gatekeeper not available, so just return
		*/
		return false;
	    }
	}

	PeerInfo peerInfo = _gatekeeperHelper.getCurrentPeerInfo();

	// A negative mechanism index means the peer made no fixed choice, so normal bidding runs.
	if (peerInfo == null || peerInfo.mechanism_index < 0)
	    return false;
        CompoundSecMechValue transport_data = null;
        int bid;
        // Any bad index or unexpected component type falls back to normal bidding.
        try {
            transport_data =  ((CSISecMechListValue)((ProfileBodyValue)ior.profiles[peerInfo.profile_index]).
                                                        components[peerInfo.component_index]).getMechs()[peerInfo.mechanism_index];
        } catch (Throwable  ignore) {
            return false;
        }
        ComponentValue transport_mech_data = transport_data.transport_mech();
        // No transport gives the SSL bid, TLS gives the base bid and a null component gives the
        // null-tag bid. Any other type is not predetermined.
        if (transport_mech_data == null) bid = defaultSSLBid;
        else if (transport_mech_data instanceof TLSComponentValue) {
            bid = defaultBid;
        }else if (transport_mech_data instanceof NullComponentValue) bid = defaultNullTagBid;
        else return false;

        // This is one bid using the peer's host, port and required_qop, with no TargetMechInfo.
        portfolio.addBid(
            new Bid(_orb, ior,
                    peerInfo.profile_index,
                    peerInfo.component_index,
                    transport_data,
                    null, object,peerInfo.required_qop,
                    bid,
                    peerInfo.host,
                    peerInfo.port,
                    _manager, _logger, _logLevel)
            );

        return true;
    }

    public ClientConnectionManager ccm() {
        return _manager;
    }
}
