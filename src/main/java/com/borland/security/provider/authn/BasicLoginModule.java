/*
 * Authenticates a user name and password against a password digest stored in a database table, and
 * reads that user's groups from a second table. initialize reads the options, picks the digest
 * algorithm and opens a JDBC connection, either through a JNDI DataSource or through
 * DriverManager. For a local embedded-database URL it first copies the database files to temporary
 * files and connects to the copy. moduleLogin and populateAttributes then use that shared
 * connection. Close and commit end it, and getUser and getAllUsers run their own initialize/Close
 * cycle.
 */
package com.borland.security.provider.authn;

import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

public class BasicLoginModule extends RootLoginModule {

    /**
     * URLs that start with this prefix name a local embedded database, which is opened from a
     * temporary copy rather than in place.
     */
    public static final String JDS_LOCAL_DRIVER_PREFIX = "jdbc:borland:dslocal:";
    public static final int JDS_LOCAL_DRIVER_LEN = JDS_LOCAL_DRIVER_PREFIX.length();
    /**
     * Maps each original local-database URL to the URL of its temporary copy, so all instances
     * share one copy per original database instead of making a new copy on each initialize.
     */
    private static Hashtable _urlPool = new Hashtable();

  public BasicLoginModule () {
  }

  /**
   * Initialize this <code>LoginModule</code>.
   * <p>
   *
   * @param subject the <code>Subject</code> to be authenticated.
   * <p>
   * @param callbackHandler A <code>CallbackHandler</code> for communicating
   *                      with the end user (prompting for username and
   *                      password, for example).
   * <p>
   * @param sharedState a <code>Map</code> shared between all configured
   *                  <code>LoginModule</code>s.
   * <p>
   * @param options a <code>Map</code> that hold the specified options
   *                  for this <code>LoginModule</code>.
   *
   */
  public void initialize(Subject subject, CallbackHandler callbackHandler,
                          Map sharedState, Map options) {
      // Option errors are caught here, so initialize does not throw; a failed setup leaves _con
      // null, and moduleLogin later reports that as a LoginException.
      super.initialize(subject, callbackHandler, sharedState, options);

      try {
          getOptions(options);
      } catch (Exception e) {
          _con=null;
          if (_debug)
              e.printStackTrace();
      }
  }


  // get all the configuration options and open the database connection
  private void getOptions(Map options) throws Exception {
    _URL=(String)options.get("url");
    _userTable=(String)options.get("usertable");
    if(_userTable==null)
        _userTable="BESUserTable";
    _usernameFld=(String)_options.get("usernamefieldinusertable");
    if(_usernameFld==null)
        _usernameFld="USERNAME";

    String digestType= (String)options.get("digesttype");
    if(digestType==null || digestType.equals("")){
        // With no digesttype option, the type option picks the algorithm: BASIC (any case) gives
        // SHA and anything else gives MD5.
        String backwards = (String)options.get("type"); 
        if (backwards != null && backwards.equalsIgnoreCase("BASIC")) digestType = "SHA";
        else digestType= "MD5";
		
	  	  // port option for local embedded database
	  	  String jds_port = (String)_options.get("port");
	  	  if(jds_port!=null)
	  		  _port = jds_port;
    }
    try{
      // If the algorithm is unknown and was not SHA, SHA is tried instead; when neither can be
      // made, _digest is null and moduleLogin refuses every login.
      _digest = MessageDigest.getInstance(digestType.toUpperCase());  // Retrieve default provider
    }catch (NoSuchAlgorithmException e){
        if(!digestType.equalsIgnoreCase("SHA")){ // use default
        try{
        _digest = MessageDigest.getInstance("SHA");
        }catch(Exception e1){
              _digest=null;
        }
        }
    }

    String datasource = (String) options.get("datasource");
          // A datasource option takes precedence, and the url, driver, login and port options are
          // then not used.
          if (datasource != null) {
              Properties env = new Properties();
              env.put(Context.INITIAL_CONTEXT_FACTORY, "com.mivotro.j2ee.jndi.CtxFactory");
              env.put(Context.URL_PKG_PREFIXES, "com.mivotro.j2ee.jndi");
              this._context = new InitialContext(env);

              DataSource ds = (DataSource) _context.lookup(datasource);
              _con = ds.getConnection();
          }
          else {

              String username = (String) options.get("loginuserid");
              String password = (String) options.get("loginpassword");

              // port option for local embedded database
              _port = (String)options.get("port");

              // read-only database
              String isReadOnly = (String)options.get("openreadonly");

              try {
              // Loads the JDBC driver class named by the driver option, so DriverManager can find
              // it for the URL.
              Class.forName((String)options.get("driver"));

              // fix for temp DB
              if (_URL != null && _URL.startsWith(JDS_LOCAL_DRIVER_PREFIX)) {
                  // Example: url jdbc:borland:dslocal:/data/users.jds is not yet in the pool, so
                  // /data/users.jds is copied to a temporary file, and later modules with the same
                  // url reuse the stored temporary URL.
                  String origDB = _URL;
                  _URL = (String) _urlPool.get(origDB);
                  if (_URL == null) {
                      _URL = JDS_LOCAL_DRIVER_PREFIX + createTempDB(origDB.substring(JDS_LOCAL_DRIVER_LEN));
                      _urlPool.put(origDB, _URL);
                  }
                  if (_debug)
                      System.err.println(" temporary URL " + _URL);
              }
              Properties info = new Properties();
              if (username!=null) info.setProperty("user", username);
              if (password!=null) info.setProperty("password", password);

              // options set read-only database
              if (isReadOnly!=null) info.setProperty("readonly",("true".equalsIgnoreCase(isReadOnly))?"true":"false");

              // port option for local embedded database
              if (_port!=null) info.setProperty("port", _port);

              // Any failure in this branch is printed but not rethrown, so _con keeps its previous
              // value.
              _con = DriverManager.getConnection(_URL, info);
              }catch(Exception e){
                  e.printStackTrace();
              }
          }
  }

  /**
   * Copies the whole file in one read sized by available() and marks the copy for deletion when
   * the JVM exits; any failure is swallowed, so callers cannot tell whether the copy exists.
   */
  private void createDBFile(String origURL, String tempURL) {
      try {
          FileInputStream is = new FileInputStream(origURL);
          byte buf[] = new byte[is.available()];
          is.read(buf);
          FileOutputStream os = new FileOutputStream(tempURL);
          os.write(buf);
          os.close();
          os = null;
          is.close();
          is = null;
          File dfile = new File(tempURL);
          dfile.deleteOnExit();
          dfile = null;
      } catch (Exception e) {
          if (_debug)
              e.printStackTrace();
      }

  }

  /**
   * Returns the temporary .jds path for a local database path, or null if the path cannot be split
   * into a name and extension.
   */
  private String createTempDB(String dbUrl) {
      String rc = null;
      try {
          // Forward slashes are looked for first, then backslashes; a name with neither is taken
          // as relative to the current directory.
          int indx = dbUrl.lastIndexOf("/");
          if (indx < 0) indx = dbUrl.lastIndexOf("\\");
          String origDirName = null;
          String dbName = null;
          if (indx >= 0) {
              origDirName = dbUrl.substring(0, indx);
              dbName = dbUrl.substring(indx + 1, dbUrl.length());
          } else {
              origDirName = ".";
              dbName = dbUrl;
          }

          // Example: users.jds gives users, so users.jds, users_LOGA_0000000000 and
          // users_LOGA_ANCHOR are copied beside a temporary base name; a name with no dot throws
          // here and the method returns null.
          String namePart = dbName.substring(0, dbName.indexOf("."));
          File tmpFile = File.createTempFile(namePart, "cached");
          // createTempFile is used only to get a unique base path; the empty file is deleted, and
          // the copies take its name plus their own suffixes.
          tmpFile.delete();

          String tmpDirName = tmpFile.getAbsolutePath();
          String origDBURL = origDirName + File.separator + namePart + ".jds";
          String tempDBURL = tmpDirName + ".jds";

          if (_debug) {
              System.err.println(" Temp database " + tempDBURL);
          }
          createDBFile(origDBURL, tempDBURL);
          // The path is returned even if a copy failed, because createDBFile does not report
          // errors.
          rc = tempDBURL;

          String sysFile = origDirName + File.separator + namePart + "_LOGA_0000000000";
          String wdsFile = tmpDirName + "_LOGA_0000000000";
          createDBFile(sysFile, wdsFile);

          sysFile = origDirName + File.separator + namePart + "_LOGA_ANCHOR";
          wdsFile = tmpDirName + "_LOGA_ANCHOR";
          createDBFile(sysFile, wdsFile);

      } catch (Exception e) {
          if (_debug)
              e.printStackTrace();
      }
      return rc;
  }

  // authenticate user against the stored password digest
  protected Principal moduleLogin(PasswordCredential pc) throws LoginException {
      if (pc == null)
          throw new LoginException("Only supports U/P based authentication");
      Principal user = null;

      int rc=0;
      String request=null;
      try{
          if(_con==null)
            throw new LoginException("Unable to make connection to database");
          String passwordFld=(String)_options.get("passwordfield");
          if(passwordFld==null)
            passwordFld="PASSWORD"; // default password fieldname
          // Only the user name is bound as a parameter; the table and column names come from the
          // options and are placed directly into the SQL text.
          StringBuffer blr = new StringBuffer();
          blr.append("select ").append(passwordFld);
          blr.append(" from ").append(_userTable);
          blr.append(" where ").append(_usernameFld);
          blr.append(" = ?");
          request = blr.toString();
          PreparedStatement ps= _con.prepareStatement(request);
          ps.setString(1, pc.username());
          ResultSet rset=ps.executeQuery();
          byte[] stored=null;
          if (rset.next()){
              // The password column must hold the raw digest bytes; when no row matches, stored
              // stays null and the comparison below fails.
              stored=(byte[])rset.getObject(passwordFld);
          }
          rset.close();
          ps.close();

          if(_digest==null)
              throw new LoginException("Unknown Message Digest type");
          // The stored bytes are compared with a fresh digest of the supplied password, so a
          // missing user and a wrong password both return null without an exception.
          if(Arrays.equals(stored,_digest.digest(pc.password())))
              user = createUserPrincipal(pc);
      }catch(Exception e){
          // Any failure, including the LoginExceptions thrown above, closes the connection and
          // resets the table settings, so the module must be initialized again before another
          // login.
          e.printStackTrace();
        Close();
        throw new LoginException(e.getMessage());
      }
      return user;
  }


  protected void populateAttributes(Principal user){
     if (user == null)
            return  ;
        // Groups are read only for a UserPrincipal; other principal types get no groups.
        if (user instanceof UserPrincipal) {
            getGroups((UserPrincipal) user);
        }
    }


  // get the groups under which the user belongs to
    private void getGroups(UserPrincipal up)  {
      ResultSet rset=null;
      PreparedStatement ps=null;
      try{
    HashSet groups =new HashSet();
    String groupNameFld=(String) _options.get("groupnamefield");
      if(groupNameFld==null)
        groupNameFld="groupName";
    String groupTable=(String)_options.get("grouptable");
      if(groupTable==null)
        groupTable="BESUserGroupTable";
    String userNameFld=(String)_options.get("usernamefieldingrouptable");
      if(userNameFld==null)
        userNameFld="userName";
      String select="select {0} from {1} where {2} = ";
      // Fills the placeholders in order, giving for example select groupName from
      // BESUserGroupTable where userName = with the defaults.
      select =MessageFormat.format(select ,new String[]{groupNameFld,groupTable,userNameFld});
    String request= select;
    request+="?";
      ps= _con.prepareStatement(request);
      ps.setString(1, up.getUserName());
      rset=ps.executeQuery();
      String gName=null;
      while(rset.next()){
        gName=rset.getString(groupNameFld);
        groups.add(gName);
    }
      rset.close();
      ps.close();
    // add the groups from the resultset to the
    // UserPrincipal...
    if (groups.size() > 0) {
        setGroups(groups);
    }
    return ;
      }catch(Exception e){
          // On a query failure the connection is closed and the table settings cleared, and no
          // groups are set.
          Close();
          if (_debug)
              e.printStackTrace();
      }

  }


  /**
   * The user if the user table holds him, else null.
   */
  public Principal getUser(String userName, Map options, String realm) throws Exception {
      // A user exists when a query filtered on that exact name returns at least one row.
      return listUsers(options, userName).isEmpty() ? null : new UserPrincipal(userName, new GSSUPTarget(realm));
  }

  /**
   * The names in the user table.
   */
  public List getAllUsers(Map options) throws Exception {
      return listUsers(options, null);
  }

  // the names in the user table, or only userName if it is there
  private List listUsers(Map options, String userName) throws Exception {
      // Re-runs initialize with a new Subject and empty shared state, which reads the options
      // again and opens a fresh connection, replacing any connection and settings this module
      // already held.
      initialize(new Subject(), null, new HashMap(), options);
      try {
          String request = "select " + _usernameFld + " from " + _userTable;
          PreparedStatement ps = _con.prepareStatement(userName == null ? request : request + " where " + _usernameFld + " = ?");
          if (userName != null)
              ps.setString(1, userName);
          ResultSet rset = ps.executeQuery();
          List users = new ArrayList();
          while (rset.next())
              users.add(rset.getString(1));
          ps.close();
          return users;
      } finally {
          // Always closes, so after a lookup this module has no connection and no table names
          // until initialize runs again.
          Close();
      }
  }

  protected void Close(){
      try{
        if(_con!=null)
            _con.close();
      }catch(SQLException e){
          if (_debug)
              e.printStackTrace();
      }finally{
        try{
          if(_con!=null)
              _con.close();
        }catch(SQLException e){}
      }
        // Clearing _con makes later calls to moduleLogin fail with a LoginException instead of
        // using a closed connection.
        _con = null;
      cleanup();
  }

  protected void cleanup(){
    _userTable=null;
    _usernameFld=null;
     _context = null;
  }

  public boolean commit() throws LoginException {
    boolean ret= super.commit();
    // Only local embedded-database connections are closed after commit; for these URLs dslocal
    // follows jdbc:borland:, so the index is above zero, while other connections stay open.
    if (_URL != null && _URL.indexOf("dslocal") > 0) {
        Close();
    }
    return ret;
  }

    /**
     * Set by getOptions and cleared by Close; null means no usable database.
     */
    private Connection _con = null;
    private String _URL = null;
    private String _userTable = null;
    private String _usernameFld = null;
    private MessageDigest _digest = null ;
    private Context _context = null;
    /**
     * Sent to the driver as the port property when set; only the DriverManager branch uses it.
     */
    private String _port; // port option for local embedded database

}
