package com.borland.security.provider.authn;

import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;
import com.mivotro.security.CORBAsec.IdentityHolder;
import com.mivotro.security.CORBAsec.UPUtil;
import com.mivotro.security.CORBAsec.UPident;
import com.mivotro.security.passwordbe.PasswordBackEndOperations;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.omg.CORBA.BAD_PARAM;

public class BackCompatLoginModule extends RootLoginModule {
  private PasswordBackEndOperations                  _pbe;

  public BackCompatLoginModule() {
    _pbe = null;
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
                         Map sharedState,  Map options){
    super.initialize(subject, callbackHandler, sharedState, options);
    Iterator iter = _subject.getPrivateCredentials(PasswordBackEndOperations.class).iterator();
    if (iter.hasNext()){
      try{
        _pbe = (PasswordBackEndOperations)iter.next();
      }catch(BAD_PARAM param){}
    }
    if (_pbe == null)
      throw new IllegalArgumentException("Missing PasswordBackEnd");
  }

  public void setPBE(PasswordBackEndOperations pbe){
    _pbe = pbe;
  }

  public Principal moduleLogin(PasswordCredential pc)
    throws LoginException{
    Principal user = null;
    IdentityHolder holder = new IdentityHolder();
    holder.value = UPUtil.convert(new UPident(pc.username().toCharArray(), pc.toCharArray(), null), null);
    boolean authenticated = _pbe.authenticate(holder);
    if (authenticated){
      user = createUserPrincipal(pc);
      UPident upio = UPUtil.convert(holder.value);
      if (upio.primaryGroups != null){
        HashSet groups = new HashSet();
        for (int i = 0; i < upio.primaryGroups.length; i++)
          groups.add(upio.primaryGroups[i]);
        setGroups(groups);
      }
    }
    return user;
  }

  public void populateAttributes(Principal user){
  }

  /**
   * The user if the password back end lists him, else null.
   */
  public Principal getUser(String userName, Map options, String realm){
    return getAllUsers(options).contains(userName) ? new UserPrincipal(userName, new GSSUPTarget(realm)) : null;
  }

  /**
   * The names of the password back end's users.
   */
  public List getAllUsers(Map options){
    return Arrays.asList(_pbe.getAllUsers());
  }
}
