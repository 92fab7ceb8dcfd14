package com.borland.security.provider.authn;

import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.TargetBase;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Collects login data through a CallbackHandler.
 */
public class DataCollection {

    /**
     * The prompts, from DataCollection.properties beside this class.
     */
    public static ResourceBundle getResources() {
        return ResourceBundle.getBundle("com.borland.security.provider.authn.DataCollection");
    }

    /**
     * Asks the handler for a user name and password for the target.
     * @param defaultUser the user name offered first, or null
     * @return the credential, or null if no user name was given
     */
    public static PasswordCredential getCredentials(TargetBase target, CallbackHandler handler,
                                                    String defaultUser)
        throws IOException, UnsupportedCallbackException {
        ResourceBundle r = getResources();
        Object[] args = new Object[] {target.getName()};
        NameCallback name = defaultUser == null
            ? new NameCallback(MessageFormat.format(r.getString("callbacks.usernamePrompt"), args))
            : new NameCallback(MessageFormat.format(r.getString("callbacks.usernamePrompt"), args), defaultUser);
        PasswordCallback password = new PasswordCallback(
            MessageFormat.format(r.getString("callbacks.passwordPrompt"), args), false);
        handler.handle(new Callback[] {name, password});
        if (name.getName() == null)
            return null;
        char[] p = password.getPassword();
        PasswordCredential c = new PasswordCredential(name.getName(), p == null ? new char[0] : p, target);
        password.clearPassword();
        return c;
    }
}
