/*
 * Answers group and listing queries from a snapshot taken once in init, while authenticate passes
 * every call through to the wrapped back end. init must run before any query, because the user and
 * group arrays and the membership map stay null until then. Later changes in the wrapped back end
 * are not seen until init runs again. The snapshot maps each group name to the set of its users,
 * so isUserInGroup is one hash lookup instead of a call to the back end.
 */
package com.mivotro.security.passwordbe;

import com.mivotro.security.CORBAsec.IdentityHolder;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.ORB;

/**
 * Servant that keeps the users and groups of another back end (local or remote) in memory.
 * init loads them, after initializing the wrapped back end if it is a local one; authenticate
 * always asks the wrapped back end, since passwords are not kept.
 */
public class PasswordBECached extends PasswordBackEndPOA implements IPasswordBackEnd {

  private PasswordBackEndOperations _backend;
  private SimpleLogger _logger;
  private int _logLevel;

  private String[] _users;
  private String[] _groups;
  private Map _members;

  public PasswordBECached(PasswordBackEndOperations backend, SimpleLogger logger, int logLevel) {
    _backend = backend;
    _logger = logger;
    _logLevel = logLevel;
  }

  public void init(ORB orb, Properties properties) throws InitializationException {
    // Only a back end that also implements IPasswordBackEnd is initialized, with the same ORB and
    // properties. A _PasswordBackEndStub does not implement it, so a remote back end is used as it
    // is.
    if (_backend instanceof IPasswordBackEnd)
      ((IPasswordBackEnd) _backend).init(orb, properties);
    try {
      _users = _backend.getAllUsers();
      _groups = _backend.getAllGroups();
      _members = new HashMap();
      for (int i = 0; i < _groups.length; i++) {
        Set users = new HashSet();
        String[] u = _backend.getUsers(_groups[i]);
        // A null member list from the back end counts as an empty group. A user listed twice is
        // kept once in the set.
        for (int j = 0; u != null && j < u.length; j++)
          users.add(u[j]);
        _members.put(_groups[i], users);
      }
    } catch (RuntimeException e) {
      // Runtime failures while loading, such as CORBA system exceptions from a remote back end,
      // are turned into the checked InitializationException that init declares.
      throw new InitializationException("Cannot load the password back end cache: " + e);
    }
    // The summary is logged only at level 6 or higher, and only when a logger was given.
    if (_logLevel >= 6 && _logger != null)
      _logger.info(this, "Password back end cache holds " + _users.length + " users and "
          + _groups.length + " groups");
  }

  public void destroy() {
    // A local back end is shut down with this wrapper. The cached arrays are kept, but the
    // membership map is dropped.
    if (_backend instanceof IPasswordBackEnd)
      ((IPasswordBackEnd) _backend).destroy();
    _members = null;
  }

  public boolean authenticate(IdentityHolder identity) {
    return _backend.authenticate(identity);
  }

  public boolean isUserInGroup(String user, String group) {
    Set users = (Set) _members.get(group);
    return users != null && users.contains(user);
  }

  public String[] getAllUsers() {
    // Returns a copy, so a caller cannot change the cached array.
    return (String[]) _users.clone();
  }

  public String[] getAllGroups() {
    return (String[]) _groups.clone();
  }

  public String[] getUsers(String group) {
    Set users = (Set) _members.get(group);
    // A group that is not cached gives an empty array, not null. The order of the users follows
    // the HashSet, not the order the back end gave.
    return users == null ? new String[0] : (String[]) users.toArray(new String[users.size()]);
  }
}
