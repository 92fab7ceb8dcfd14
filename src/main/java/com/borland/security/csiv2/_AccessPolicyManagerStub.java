/*
 * Client-side stub for the AccessPolicyManager CORBA interface, exposing the domain attribute and
 * the getAccessPolicy operation. Each method first asks _is_local: if the target is remote it
 * marshals the arguments into a request, invokes it and unmarshals the reply; if colocated it
 * obtains the servant with _servant_preinvoke and calls it directly, or through its InvokeHandler
 * with in-memory streams when the servant is not typed as AccessPolicyManager. In the colocated
 * path every exit reports completion to a ServantObjectExt and then calls _servant_postinvoke,
 * which pairs with the preinvoke.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.CORBA.portable.ObjectImpl;
import com.mivotro.vbroker.orb.VBResponseHandler;

import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.ServantObjectExt;
import org.omg.PortableServer.ObjectIdHelper;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantHelper;

public class _AccessPolicyManagerStub extends ObjectImpl
	implements AccessPolicyManager
{

	public _AccessPolicyManagerStub()
    {
    }

    public String[] _ids()
    {
        return __ids;
    }

    public String domain()
    {
        if(!_is_local())
        {
            InputStream in = null;
            try
            {
                // The attribute is read through the operation name _get_domain; true requests a
                // response, which _invoke returns as the reply stream.
                org.omg.CORBA.portable.OutputStream out =_request("_get_domain", true);
                in = (InputStream)_invoke(out);
                // The reply carries only the string value.
                return in.read_string();
            }
            catch(ApplicationException ex)
            {
                // The attribute declares no user exceptions, so any ApplicationException is turned
                // into the system exception UNKNOWN carrying the exception's repository id.
                throw new UNKNOWN("Unexpected User Exception: " + ex.getId());
            }
            catch(NO_RESPONSE e)
            {
            	// Only a NO_RESPONSE with exactly this minor code becomes a null result; any other
            	// minor code is rethrown unchanged.
            	if (e.minor == 0x4f4d0063){
            		return null;
            	}
            	else{
            		throw e;
            	}
            }
            catch(RemarshalException e)
            {
				// A RemarshalException means the request must be sent again; the method retries by
				// calling itself, which starts over from the _is_local check.
				return domain();
            }
            finally
            {
                // The reply stream is released on every exit, including when in is still null
                // because _invoke never returned.
                _releaseReply(in);
            }
        }
        else
        {
            // _opsClass asks the ORB for a servant implementing AccessPolicyManager.
            ServantObject _so = _servant_preinvoke("_get_domain", _opsClass);
            if(_so == null)
            {                
				// No servant object was handed out, so the call starts over and may then take the
				// remote path.
				return domain();	
            }
            else
            {
                com.borland.security.csiv2.AccessPolicyManager _servant;
                try
                {
                    // A failed cast falls into the catch below; on success control continues after
                    // the catch to the typed call.
                    _servant = (com.borland.security.csiv2.AccessPolicyManager)_so.servant;
                }
                catch(ClassCastException cce)
                {
                    // servant is not typed; marshal the call through its InvokeHandler
                    InputStream in = null;
                    try
                    {
                        OutputStream out =_orb().create_output_stream();
                        // The response handler is given two fresh output streams that the
                        // servant's InvokeHandler writes its reply into.
                        VBResponseHandler _rh = VBResponseHandler.getResponseHandler(_orb().create_output_stream(), _orb().create_output_stream());
                        in = (InputStream)((InvokeHandler)_so.servant)._invoke("_get_domain", out.create_input_stream(), _rh).create_input_stream();
                        // The reply written by the servant is read back as a string, just as in
                        // the remote path.
                        String result = in.read_string();
                        // Completion is reported only after the result has been unmarshalled, so
                        // an unmarshalling failure goes through the exceptional branch instead.
                        if(_so instanceof ServantObjectExt)
                            ((ServantObjectExt)_so).normalCompletion();
                        return result;
                    }
                    catch(RuntimeException exception)
                    {
                        if(_so instanceof ServantObjectExt)
                            ((ServantObjectExt)_so).exceptionalCompletion(exception);
                        throw exception;
                    }
                    catch(Error err)
                    {
                        if(_so instanceof ServantObjectExt)
                            ((ServantObjectExt)_so).exceptionalCompletion(err);
                        throw err;
                    }
					finally
                    {
                        // Postinvoke runs on every exit, after the completion callback, and the
                        // reply stream is then released.
                        _servant_postinvoke(_so);
                        _releaseReply(in);
                    }
                }
                try
                {
                    // Typed servant: the method is called directly without any marshalling.
                    String result = _servant.domain();
                    if(_so instanceof ServantObjectExt)
                        ((ServantObjectExt)_so).normalCompletion();
                    return result;
                }
                catch(RuntimeException exception)
                {
                    if(_so instanceof ServantObjectExt)
                        ((ServantObjectExt)_so).exceptionalCompletion(exception);
                    throw exception;
                }
                catch(Error err)
                {
                    if(_so instanceof ServantObjectExt)
                        ((ServantObjectExt)_so).exceptionalCompletion(err);
                    throw err;
                }
                finally
                {
                    _servant_postinvoke(_so);
                }
            }
        }
    }

    public com.borland.security.csiv2.ObjectAccessPolicy getAccessPolicy(Servant poa, byte oid[], byte client_name[])
    {
        if(!_is_local())
        {
            InputStream in = null;
            try
            {
                org.omg.CORBA.portable.OutputStream out =_request("getAccessPolicy", true);
                // Arguments are written in the order poa, oid, client_name; the receiving side
                // must read them in this same order.
                ServantHelper.write(out, poa);
                ObjectIdHelper.write(out, oid);
                OctetSeqHelper.write(out, client_name);
                in = (InputStream)_invoke(out);
                return com.borland.security.csiv2.ObjectAccessPolicyHelper.read(in);
            }
            catch(ApplicationException ex)
            {
                throw new UNKNOWN("Unexpected User Exception: " + ex.getId());
            }
            catch(NO_RESPONSE e)
            {
            	if (e.minor == 0x4f4d0063){
            		return null;
            	}
            	else{
            		throw e;
            	}
            }
            catch(RemarshalException e)
            {
				// Same retry by recursion as in domain, reusing the original arguments.
				return getAccessPolicy(poa, oid, client_name);
            }
            finally
            {
                _releaseReply(in);
            }
        }
        else
        {
            ServantObject _so = _servant_preinvoke("getAccessPolicy", _opsClass);
            if(_so == null)
            {                
				return getAccessPolicy(poa, oid, client_name);
            }
            else
            {
                com.borland.security.csiv2.AccessPolicyManager _servant;
                try
                {
                    _servant = (com.borland.security.csiv2.AccessPolicyManager)_so.servant;
                }
                catch(ClassCastException cce)
                {
                    // servant is not typed; marshal the call through its InvokeHandler
                    InputStream in = null;
                    try
                    {
                        OutputStream out =_orb().create_output_stream();
                        VBResponseHandler _rh = VBResponseHandler.getResponseHandler(_orb().create_output_stream(), _orb().create_output_stream());
                        // Same argument order as the remote request, so the InvokeHandler
                        // unmarshals them identically.
                        ServantHelper.write(out, poa);
                        ObjectIdHelper.write(out, oid);
                        OctetSeqHelper.write(out, client_name);
                        in = (InputStream)((InvokeHandler)_so.servant)._invoke("getAccessPolicy", out.create_input_stream(), _rh).create_input_stream();
                        ObjectAccessPolicy result = com.borland.security.csiv2.ObjectAccessPolicyHelper.read(in);
                        if(_so instanceof ServantObjectExt)
                            ((ServantObjectExt)_so).normalCompletion();
                        return result;
                    }
                    catch(RuntimeException exception)
                    {
                        if(_so instanceof ServantObjectExt)
                            ((ServantObjectExt)_so).exceptionalCompletion(exception);
                        throw exception;
                    }
                    catch(Error err)
                    {
                        if(_so instanceof ServantObjectExt)
                            ((ServantObjectExt)_so).exceptionalCompletion(err);
                        throw err;
                    }
					finally
                    {
                        _servant_postinvoke(_so);
                        _releaseReply(in);
                    }
                }
                try
                {
                    ObjectAccessPolicy result = _servant.getAccessPolicy(poa, oid, client_name);
                    if(_so instanceof ServantObjectExt)
                        ((ServantObjectExt)_so).normalCompletion();
                    return result;
                }
                catch(RuntimeException exception)
                {
                    if(_so instanceof ServantObjectExt)
                        ((ServantObjectExt)_so).exceptionalCompletion(exception);
                    throw exception;
                }
                catch(Error err)
                {
                    if(_so instanceof ServantObjectExt)
                        ((ServantObjectExt)_so).exceptionalCompletion(err);
                    throw err;
                }
                finally
                {
                    _servant_postinvoke(_so);
                }
            }
        }
    }

    /**
     * Passed to _servant_preinvoke so that only a servant of this interface type is used in the
     * colocated path.
     */
    public static final Class _opsClass = AccessPolicyManager.class;
    /**
     * The repository id list returned by _ids.
     */
    private static String __ids[] = {
        "IDL:borland.com/csiv2/AccessPolicyManager:1.0"
    };

}
