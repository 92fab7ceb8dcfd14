/*
 * Client-side proxy for a CORBA object answering two role queries, each keyed by an operation
 * name: the run-as role and the list of required roles. Each method first asks whether the target
 * is colocated; if not, it marshals the name into a request, invokes it and unmarshals the reply.
 * If colocated, it obtains the servant through _servant_preinvoke and either calls it directly or,
 * when the servant does not implement the interface, drives its InvokeHandler with streams built
 * locally. Every preinvoke is matched by _servant_postinvoke in a finally block, and reply streams
 * are released the same way.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.CORBA.portable.ObjectImpl;

import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.ServantObjectExt;

/**
 *	Client stub for the IDL interface <code>ObjectAccessPolicy</code> <br> Interface Repository ID: "<font face="Courier New,Arial,sans-serif"> <tt>
 *		IDL:borland.com/csiv2/ObjectAccessPolicy:1.0 </tt> </font>"
 */
public class _ObjectAccessPolicyStub extends ObjectImpl
		implements com.borland.security.csiv2.ObjectAccessPolicy {
	/**
	 * Passed to _servant_preinvoke so the ORB can check a colocated servant against the operations
	 * interface.
	 */
	public final static java.lang.Class _opsClass = com.borland.security.csiv2.ObjectAccessPolicy.class;
	/**
	 * Single repository id, returned by _ids as the shared array itself rather than a copy.
	 */
	private static String[] __ids = { "IDL:borland.com/csiv2/ObjectAccessPolicy:1.0" };

	public String[] _ids() {
		return __ids;
	}// _ids()



	public String getRunAsRole(final String opName) {

		// Remote path, taken whenever the object is not colocated with this ORB.
		if (!this._is_local()) {
			org.omg.CORBA.portable.InputStream _is = null;
			try {
				org.omg.CORBA.portable.OutputStream _os = null;
					_os = this._request("getRunAsRole", true);
					_os.write_string(opName);
				_is = this._invoke(_os);
				{
					String _result;
						_result = 
					_is.read_string();
					return _result;
				}
			}// try : remote
			catch (org.omg.CORBA.portable.ApplicationException _ex) {

				// The interface method declares no checked exceptions, so any user exception in
				// the reply is reported as UNKNOWN carrying its repository id.
				throw new org.omg.CORBA.UNKNOWN(
						"Unexpected User Exception: " + _ex.getId());
			}// catch : remote application exception
			catch (org.omg.CORBA.NO_RESPONSE _ex) {
				// Only this one minor code turns a missing response into a null result; any other
				// minor code is rethrown unchanged.
				if (_ex.minor != 1330446435) {
					throw _ex;
				}// if
				return null;
			}// catch : remote no response exception
			catch (org.omg.CORBA.portable.RemarshalException _ex) {
				// A remarshal request restarts the whole call, including the local check, with no
				// limit on retries.
				return getRunAsRole(opName);
			}// catch : remote remarshal exception
			finally {
				// Runs on success and failure alike; _is is still null if the request failed
				// before a reply arrived.
				_releaseReply(_is);
			}// finally
		}// if : remote
		org.omg.CORBA.portable.ServantObject _so = null;
			// A null servant object means the local servant cannot take the call now, so the
			// method restarts and may go remote instead.
			_so = _servant_preinvoke("getRunAsRole", _opsClass);
			if (_so == null) {
				return getRunAsRole(opName);
			}// if
		com.borland.security.csiv2.ObjectAccessPolicy _servant;
		try {
			_servant = (com.borland.security.csiv2.ObjectAccessPolicy) _so
					.servant;
		}// try : local
		catch (ClassCastException _ex) {
			// servant is not an ObjectAccessPolicy: dispatch through its InvokeHandler
			org.omg.CORBA.portable.InputStream _is = null;
			try {
				org.omg.CORBA.portable.OutputStream _os = null;
					// The argument is written to a fresh stream, which becomes the input of the
					// servant's _invoke, while the response handler gets its own two output
					// streams for the reply.
					_os = this._orb().create_output_stream();
						com.mivotro.vbroker.orb.VBResponseHandler _rh = com.mivotro.vbroker.orb.VBResponseHandler.getResponseHandler(
								this._orb().create_output_stream(), this._orb().create_output_stream());
					_os.write_string(opName);
				_is = ((org.omg.CORBA.portable.InvokeHandler) _so.servant)
						._invoke("getRunAsRole", _os.create_input_stream(),
								_rh).create_input_stream();
				{
					String _result;
						_result = 
					_is.read_string();
					// Completion is reported before the finally block calls postinvoke, so the ORB
					// sees the outcome first.
					if (_so instanceof ServantObjectExt) {
						((ServantObjectExt) _so).normalCompletion();
					}// if
					return _result;
				}
			} catch (RuntimeException _rex) {
				if (_so instanceof ServantObjectExt) {
					((ServantObjectExt) _so).exceptionalCompletion(_rex);
				}// if
				throw _rex;
			} catch (Error _err) {
				if (_so instanceof ServantObjectExt) {
					((ServantObjectExt) _so).exceptionalCompletion(_err);
				}// if
				throw _err;
			} finally {
				// Pairs with the preinvoke above and must run even when unmarshalling throws.
				_servant_postinvoke(_so);
				_releaseReply(_is);
			}// finally
		}// catch : local class cast exception
		try {
			// Direct call on the colocated servant; the argument is not marshalled, so the servant
			// receives the same String reference.
			String _result = _servant.getRunAsRole(opName);
			if (_so instanceof ServantObjectExt) {
				((ServantObjectExt) _so).normalCompletion();
			}// if
			return _result;
		}// try : local
		catch (RuntimeException _rex) {
			if (_so instanceof ServantObjectExt) {
				((ServantObjectExt) _so).exceptionalCompletion(_rex);
			}// if
			throw _rex;
		}// catch : local runtime exception
		catch (Error _err) {
			if (_so instanceof ServantObjectExt) {
				((ServantObjectExt) _so).exceptionalCompletion(_err);
			}// if
			throw _err;
		}// catch : local error
		finally {
			_servant_postinvoke(_so);
		}// finally

	}// _ Method getRunAsRole()	


	/**
	 * Same dispatch pattern as getRunAsRole, but the reply is a string sequence read by
	 * StringSeqHelper.
	 */
	public String[] getRequiredRoles(final String opName) {

		if (!this._is_local()) {
			org.omg.CORBA.portable.InputStream _is = null;
			try {
				org.omg.CORBA.portable.OutputStream _os = null;
					_os = this._request("getRequiredRoles", true);
					_os.write_string(opName);
				_is = this._invoke(_os);
				{
					String _result[];
						_result = 
					StringSeqHelper.read(_is);
					return _result;
				}
			}// try : remote
			catch (org.omg.CORBA.portable.ApplicationException _ex) {

				throw new org.omg.CORBA.UNKNOWN(
						"Unexpected User Exception: " + _ex.getId());
			}// catch : remote application exception
			catch (org.omg.CORBA.NO_RESPONSE _ex) {
				if (_ex.minor != 1330446435) {
					throw _ex;
				}// if
				// As in getRunAsRole, this minor code makes the method return null instead of an
				// array.
				return null;
			}// catch : remote no response exception
			catch (org.omg.CORBA.portable.RemarshalException _ex) {
				return getRequiredRoles(opName);
			}// catch : remote remarshal exception
			finally {
				_releaseReply(_is);
			}// finally
		}// if : remote
		org.omg.CORBA.portable.ServantObject _so = null;
			_so = _servant_preinvoke("getRequiredRoles", _opsClass);
			if (_so == null) {
				// Restart when no servant is available; the next attempt may take the remote path.
				return getRequiredRoles(opName);
			}// if
		com.borland.security.csiv2.ObjectAccessPolicy _servant;
		try {
			_servant = (com.borland.security.csiv2.ObjectAccessPolicy) _so
					.servant;
		}// try : local
		catch (ClassCastException _ex) {
			// servant is not an ObjectAccessPolicy: dispatch through its InvokeHandler
			org.omg.CORBA.portable.InputStream _is = null;
			try {
				org.omg.CORBA.portable.OutputStream _os = null;
					_os = this._orb().create_output_stream();
						com.mivotro.vbroker.orb.VBResponseHandler _rh = com.mivotro.vbroker.orb.VBResponseHandler.getResponseHandler(
								this._orb().create_output_stream(), this._orb().create_output_stream());
					_os.write_string(opName);
				// A servant that failed the cast is assumed to implement InvokeHandler; if it does
				// not, the ClassCastException is passed to exceptionalCompletion and rethrown.
				_is = ((org.omg.CORBA.portable.InvokeHandler) _so.servant)
						._invoke("getRequiredRoles", _os.create_input_stream(),
								_rh).create_input_stream();
				{
					String _result[];
						_result = 
					StringSeqHelper.read(_is);
					if (_so instanceof ServantObjectExt) {
						((ServantObjectExt) _so).normalCompletion();
					}// if
					return _result;
				}
			} catch (RuntimeException _rex) {
				if (_so instanceof ServantObjectExt) {
					((ServantObjectExt) _so).exceptionalCompletion(_rex);
				}// if
				throw _rex;
			} catch (Error _err) {
				if (_so instanceof ServantObjectExt) {
					((ServantObjectExt) _so).exceptionalCompletion(_err);
				}// if
				throw _err;
			} finally {
				_servant_postinvoke(_so);
				_releaseReply(_is);
			}// finally
		}// catch : local class cast exception
		try {
			String _result[] = _servant.getRequiredRoles(opName);
			if (_so instanceof ServantObjectExt) {
				((ServantObjectExt) _so).normalCompletion();
			}// if
			return _result;
		}// try : local
		catch (RuntimeException _rex) {
			if (_so instanceof ServantObjectExt) {
				((ServantObjectExt) _so).exceptionalCompletion(_rex);
			}// if
			throw _rex;
		}// catch : local runtime exception
		catch (Error _err) {
			if (_so instanceof ServantObjectExt) {
				((ServantObjectExt) _so).exceptionalCompletion(_err);
			}// if
			throw _err;
		}// catch : local error
		finally {
			// Releases the servant obtained by preinvoke whether the direct call returned or
			// threw.
			_servant_postinvoke(_so);
		}// finally

	}// _ Method getRequiredRoles()	

}// Class _ObjectAccessPolicyStub
