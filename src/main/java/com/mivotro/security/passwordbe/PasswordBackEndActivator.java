/*
 * Builds and activates the password back-end servant for a POA from vbroker.security properties.
 * The constructor picks the back-end kind, collects its sub-properties, creates or resolves the
 * back end, optionally wraps it in PasswordBECached, calls init and stores the result in _backend.
 * incarnate then hands that object to the POA or forwards to a remote reference, and etherealize
 * destroys a local back end once no activations remain.
 */
package com.mivotro.security.passwordbe;

import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.Enumeration;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;

public class PasswordBackEndActivator extends LocalObject implements ServantActivator
{
  private static final int UnknownType = -1;
  private static final int CustomDB	= 0;
  private static final int RemoteDB	= 1;

  private final String keys[] = { "CustomDB", "RemoteDB" };

  private int type = UnknownType;
  /**
   * Non-null after construction only for an uncached RemoteDB back end; incarnate relies on that
   * to decide whether to forward.
   */
  private PasswordBackEnd remote	= null;
  private PasswordBackEndOperations _backend	= null;

  private SimpleLogger _logger;
  private int _logLevel;

  public PasswordBackEndActivator(ORB orb, PropertyManager props, int log_level, SimpleLogger logger)
  {
    _logger = logger;
    _logLevel = log_level;
    String be = null;
    String prefix = null;
    Properties properties = new Properties();
    try
    {
      be = props.getString("vbroker.security.passwordBackEnd").trim();
      // Only an upper-case first letter C or R reaches a name comparison; any other value,
      // including an empty string whose charAt throws, leaves type at UnknownType.
      switch( be.charAt(0) )
      {
      case 'C':
        if (be.equalsIgnoreCase(keys[CustomDB]) )
          type = CustomDB;
        break;
      case 'R':
        if (be.equalsIgnoreCase(keys[RemoteDB]) )
          type = RemoteDB;
        break;
      default:
        break;
      }

      // With type still -1, keys[type] throws and the empty catch skips property loading, so the
      // switch below reports the unknown type.
      prefix = new StringBuffer("vbroker.security.")
        .append(keys[type]).toString();

      // Strips the prefix and its following dot: for CustomDB the prefix is 25 characters, so
      // vbroker.security.CustomDB.type is stored as type.
      int offset = prefix.length()+1;

      // lets get all the properties
      for (Enumeration e = props.propertyNames(prefix);
             e.hasMoreElements();)
      {
        String property = (String)e.nextElement();
        String value = props.getString(property);
        if ( value == null )
          continue;

        property = property.substring(offset);
        properties.put(property, value);
      }
    }
    catch ( Exception ex )
    {
    }

    // lets set the properties and init the pbe
    switch( type )
    {
    // The class named by the type property is loaded and built with its no-argument constructor;
    // it must implement both PasswordBackEndOperations and IPasswordBackEnd.
    case CustomDB:
      try
      {
        _backend = (PasswordBackEndOperations) Class
                   .forName(properties.getProperty("type"))
                   .newInstance();
      }
      catch ( ClassCastException ccex )
      {
        throw new OBJ_ADAPTER("Custom password backend " +
                                properties.getProperty("type") +
                                " does not implement PasswordBackEndOperations");
      }
      catch ( Exception ex )
      {
        throw new OBJ_ADAPTER("Failed to initialize Password backend [" + ex + "]");
      }
      if ( !(_backend instanceof IPasswordBackEnd) )
        throw new OBJ_ADAPTER("Custom password backend "
            + properties.getProperty("type") +
            " does not implement IPasswordBackEnd");
      break;
    case RemoteDB:
      try
      {
        remote = PasswordBackEndHelper.narrow(orb.string_to_object(
              properties.getProperty("ior")));
      }
      catch(BAD_PARAM bad_param)
      {
          throw new OBJ_ADAPTER("Remote Password Backend is not an instance of PasswordBackEnd");
      }
      catch ( Exception ex )
      {
        throw new OBJ_ADAPTER("Failed to initialize Password backend [" + ex + "]");
      }
      break;
    default:
      throw new OBJ_ADAPTER("Unknown or unsupported PBE Type");
    }

    // Caching wraps either kind of back end in PasswordBECached and initialises the wrapper with
    // the collected properties; clearing remote afterwards makes incarnate return the cache rather
    // than forward.
    if ( properties.getProperty("enableCache", "false").trim().equalsIgnoreCase("true") )
    {
      // we want to use caching
      if ( remote != null )
      {
        _backend = new PasswordBECached(remote, _logger, _logLevel);
        remote = null;
      }
      else
      {
        _backend = new PasswordBECached(_backend, _logger, _logLevel);
      }
      try
      {
        ((IPasswordBackEnd)_backend).init(orb, properties);
      }
      catch ( InitializationException ex )
      {
        throw new OBJ_ADAPTER("Failed to initialize Password backend [" + ex + "]");
      }
    }
    else
    {
      // we don't use caching
      if ( remote == null )
      {
        try
        {
          ((IPasswordBackEnd)_backend).init(orb, properties);
        }
        catch ( InitializationException ex )
        {
          throw new OBJ_ADAPTER("Failed to initialize Password backend [" + ex + "]");
        }
        // Without caching, a local back end is initialised first and then tied to a POA servant so
        // incarnate can return it.
        _backend = new PasswordBackEndPOATie(_backend);
      }
      else
      {
        _backend = remote;
      }
    }

    if ( _backend == null )
      throw new OBJ_ADAPTER("Failed to initialize Password backend");
  }


  //
  // incarnate()
  //
  public Servant incarnate( byte[] id, POA poa )
    throws ForwardRequest
  {
    // For an uncached remote back end no local servant exists, so the POA is told to forward
    // requests to the remote reference.
    if ( type == RemoteDB && remote != null )
      throw new ForwardRequest(remote);

    return (Servant)_backend;
  }


  //
  // etherealize()
  //
  public void etherealize(byte[] id, POA poa, Servant servant, boolean cleanup_in_progress,
                          boolean remaining_activations)
  {
    // A remote back end is only forgotten; a local one is destroyed once no activations remain,
    // reaching through a tie to its delegate.
    if ( type == RemoteDB )
    {
      remote = null;
    }
    else if ( !remaining_activations )
    {
      // destroy only if there are no remaining activations; a tie holds the back end
      Object backend = servant instanceof PasswordBackEndPOATie
          ? ((PasswordBackEndPOATie)servant)._delegate() : (Object)servant;
      ((IPasswordBackEnd)backend).destroy();
    }
  }

}
