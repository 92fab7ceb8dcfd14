/*
 * Checks a user's name and password by opening a database connection with them, so a successful
 * connect counts as a successful login. The connection comes from a DataSource found through a
 * JNDI context with a fixed factory when either datasource option is set, and otherwise from
 * DriverManager using the driver and url options. populateAttributes then uses that same open
 * connection to read role names and hands them to setRoles before closing it. Role names come from
 * a built-in catalog query for the oracle, sybase or SQLServer dbtype, or else from a query built
 * from the role table options. moduleLogin must therefore run before populateAttributes.
 */
package com.borland.security.provider.authn;

import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Implementation of a JDBCLoginModule.
 */
public class JDBCLoginModule extends RootLoginModule {


    /**
     * Any failure while reading options is swallowed and only printed in debug mode, so fields can
     * stay null and the failure only shows up at login.
     */
    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        super.initialize(subject, handler, sharedState, options);
        try {
            getOptions();
        } catch (Exception ex) {
            if (_debug) ex.printStackTrace();
        }
    }

    private void getOptions() throws Exception {
        _URL = (String) _options.get("url");
        _driver = (String) _options.get("driver");
        _dbType = (String) _options.get("dbtype");
        _userDSStr = (String) _options.get("userdatasource");
        _systemDSStr = (String) _options.get("systemdatasource");
        _userGroupTable = (String) _options.get("roletable");
        _usernameFld = (String) _options.get("usernamefield");
        _roleFld = (String) _options.get("rolenamefield");
        _userTable = (String) _options.get("usertable");
        _usernameFldInGroupTable = (String) _options.get("usernamefieldinroletable");

        // The JNDI context is built only here, and whether it is non-null later picks the
        // DataSource path in validateUP.
        if (_userDSStr != null || _systemDSStr != null) {
			Properties prop = new Properties();
			prop.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.mivotro.j2ee.jndi.CtxFactory");
			prop.put(javax.naming.Context.URL_PKG_PREFIXES, "com.mivotro.j2ee.jndi");

			_context = new javax.naming.InitialContext(prop);
        }
    }

    /**
     * Returns null for rejected credentials so the caller treats the login as failed. Other errors
     * become a LoginException that keeps only the message.
     */
    protected Principal moduleLogin(PasswordCredential creds)
            throws LoginException {
        try {
            if (validateUP(creds.username(), new String(creds.password(), "UTF8"))) {
                return createUserPrincipal(creds);
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new LoginException(ex.getMessage());
        }
    }

    /**
     * Role lookup errors are ignored, so login stands with no roles. Close always runs and
     * releases the connection from validateUP.
     */
    protected void populateAttributes(Principal p) {
        try {
            getGroups((UserPrincipal)p);
        } catch (Exception ex) {
            //ignore
        }
        Close();
    }

    /**
     * Any SQLException while connecting is read as wrong credentials and gives false. A missing
     * driver class or a failed JNDI lookup is raised as an error instead.
     */
    private boolean validateUP(String usr, String pwd) throws LoginException {
        boolean ret = true;
        try {
        	if (_context != null){
				_userDS = (javax.sql.DataSource)_context.lookup(_userDSStr);
				_con = _userDS.getConnection(usr, pwd);
        	} else {
	            // Loading the class registers the driver with DriverManager before the connect.
	            Class.forName(_driver);
	            _con = DriverManager.getConnection(_URL, usr, pwd);
        	}
        } catch (SQLException sqex) {
            if (_debug) sqex.printStackTrace();
            ret = false;
        } catch (Exception ex) {
            if (_debug) ex.printStackTrace();
            throw new LoginException(ex.getMessage());
        }
        return ret;
    }


    /**
     * Binds the user as the only parameter and collects column 1, so duplicate role names
     * collapse. On error it closes the connection and returns null, and that null is then passed
     * to setRoles.
     */
    private Set getUserGroups(String searchStr, String usr) {
        try {
            PreparedStatement stmt = _con.prepareStatement(searchStr);
            stmt.setString(1, usr);
            ResultSet rs = stmt.executeQuery();
            Set groups = new HashSet();
            while (rs.next()) {
                groups.add(rs.getString(1));
            }
            rs.close();
            stmt.close();
            return groups;
        }catch(Exception ex){
            Close();
            if(_debug) ex.printStackTrace();
        }
        return null;
    }

    private Set getOraGroups(String usr) {
        String oraGroupsStr = "select granted_role from dba_role_privs where " +
                "grantee = ?";
        // Upper-cased because Oracle stores unquoted user names in upper case by default.
        return getUserGroups(oraGroupsStr, usr.toUpperCase());
    }

    private Set getSybGroups(String usr) {
        String sybGroupsStr = " select  C.name from sysloginroles A, syslogins B, " +
                "syssrvroles C  where A.suid = B.suid and A.srid = C.srid " +
                "and B.name = ?";
        return getUserGroups(sybGroupsStr, usr);
    }

    private Set getSQLGroups(String usr) {
        String searchStr = " select C.name from sysusers A,sysmembers B, sysusers C " +
                "where A.name = ?" +
                " and A.uid = B.memberuid" +
                " and B.groupuid = C.uid";
        return getUserGroups(searchStr, usr);
    }

    private void getIntrGroups(String usr) {
    }

    private void getGroups(UserPrincipal up) throws Exception {
        String usr;
        Set roles;
        usr = up.getUserName();
        ResultSet rs = null;
        PreparedStatement stmt;
        // dbType is matched ignoring case. A null or unrecognised value falls through to the query
        // built from options.
        if (_dbType != null){
            if(_dbType.equalsIgnoreCase("oracle")){
                setRoles(getOraGroups(usr), _subject);
                return;
            }else if(_dbType.equalsIgnoreCase("sybase")){
                setRoles(getSybGroups(usr), _subject);
                return;
            }else if(_dbType.equalsIgnoreCase("SQLServer")){
                setRoles(getSQLGroups(usr), _subject);
                return;
            }
        }
        try {
            // For example, roletable USER_ROLES, rolenamefield ROLE and usernamefieldinroletable
            // NAME give "select ROLE from USER_ROLES where NAME = ? or NAME = ?".
            String sqlQuery = new StringBuffer().append(
                    "select ").append(_roleFld).append(" from ").append(
                            _userGroupTable).append(" where ").append(
                                    _usernameFldInGroupTable).append(" = ?").append(
                                                    " or ").append(_usernameFldInGroupTable).append(
                                                            " = ?").toString();
            stmt = _con.prepareStatement(sqlQuery);
            stmt.setString(1, usr);
            // Binding the name as given and upper-cased means "jsmith" matches rows holding jsmith
            // or JSMITH, but not JSmith.
            stmt.setString(2, usr.toUpperCase());
            rs = stmt.executeQuery();
            roles = new HashSet();
            while (rs.next()) {
                // Reads the role by the rolenamefield column name, whereas getUserGroups reads
                // column index 1.
                roles.add(rs.getString(_roleFld));
            }
            rs.close();
            stmt.close();
            setRoles(roles, _subject);
        } catch (Exception ex) {
            Close();
            if (_debug) ex.printStackTrace();
        }
    }

    /**
     * _con is nulled and the fields cleared only when close does not throw.
     */
    protected void Close() {
        try {
            if (_con != null)
                _con.close();
            _con = null;
            cleanup();
        } catch (SQLException sqex) {
            if (_debug) sqex.printStackTrace();
        }
    }

    /**
     * Clears only the role table and DriverManager settings, so initialize must run again before
     * another DriverManager login.
     */
    protected void cleanup() {
        _userGroupTable = null;
        _usernameFld = null;
        _roleFld = null;
        _URL = null;
        _driver = null;
    }

    private String _usernameFldInGroupTable = null;
    private String _userGroupTable = null;
    private String _usernameFld = null;
    private String _roleFld = null;
    private String _URL = null;
    private String _driver = null;
    /**
     * One connection per instance: opened by validateUP, read by getGroups, released by Close.
     */
    private Connection _con = null;
    private String _userTable = null;
    private String _dbType = null;
    private String _userDSStr = null;
    private String _systemDSStr = null;
    private javax.naming.Context _context = null;
    private javax.sql.DataSource _userDS;
    private javax.sql.DataSource _systemDS;
}
