package com.borland.security.provider.authn;

import com.borland.security.provider.DNPrincipal;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.PasswordCredential;
import com.mivotro.vbroker.util.StringFunctions;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Implementation of a LDAPLoginModule.
 */
public class LDAPLoginModule extends RootLoginModule {


    public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options) {
        super.initialize(subject, handler, sharedState, options);
        try {
            getOptions();
        } catch (Exception ex) {
            if (_debug) ex.printStackTrace();
        }
    }

    private void getOptions() throws Exception {
        _contextFactory = (String) _options.get("initialcontextfactory");

        _providerUrl = (String) _options.get("providerurl");
        // As a work-around for the java.version 1.4.1 and below, need to remove the s from ldaps
        if (_providerUrl.toLowerCase().startsWith("ldaps") && System.getProperty("java.version").compareTo("1.4.2") < 0) {
            _providerUrl = new StringBuffer().append("ldap").append(_providerUrl.substring(5)).toString();
            _needSSLWorkAround = true;
        }
        _searchBase = (String) _options.get("searchbase");

        _userNameAttribute = (String) _options.get("usernameattribute");
        _userNameQuery = new MessageFormat(new StringBuffer().append("(").append(_userNameAttribute).append("={0})").toString());

        _userAttrs = StringFunctions.toStringArray(new StringBuffer().append((String) _options.get("userattributes")).append(", cn").toString(), " ,");
        HashSet set = new HashSet();
        for (int i = 0; i < _userAttrs.length; i++) {
            set.add(_userAttrs[i]);
        }
        _userAttrs = (String[]) set.toArray(new String[set.size()]);
        Set entrySet = _options.entrySet();
        for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
            Map.Entry curEntry = (Map.Entry) it.next();
            String curKey = (String) curEntry.getKey();
            if (curKey.startsWith("query")) {
                String value = (String) curEntry.getValue();
                int pos = value.indexOf('=');
                if (pos == -1) {
                    System.err.println(new StringBuffer().append("LDAPLoginModule: query [").append(value).append("format incorrect. It should be <attributename>=<value>").toString());
                    continue;
                }
                _attrsquery.put(value.substring(0, pos), value.substring(pos + 1));
            }

        }
    }

    protected Principal moduleLogin(PasswordCredential creds)
            throws LoginException {
        if (creds != null) {
            String dn = getDN(creds.username());
            _ctx = validateUP(_contextFactory, _providerUrl, dn, creds.toCharArray(), true);
            if (_ctx != null) {
                if (_debug) System.out.println("LDAPLoginModule: authentication succeeded");
                DNPrincipal p = null;
                try {
                    p = getAttributes(_ctx, creds, dn);
                    if (p == null) {
                        throw new LoginException("Unable to create principal");
                    }
                } catch (LoginException lex) {
                    if (_debug) lex.printStackTrace();
                    throw lex;
                } catch (Exception ex) {
                    if (_debug) ex.printStackTrace();
                    throw new LoginException(new StringBuffer().append("Failed to retrieve attributes[").append(ex.getMessage()).append("]").toString());
                }
                if (_debug) System.out.println("LDAPLoginModule: getAttributes succeeded");
                return p;
            } else {
                if (_debug) System.out.println("LDAPLoginModule: authentication failed");
            }
        }
        return null;
    }

    protected void populateAttributes(Principal p) {
        Close();
    }

    private String getDN(String usrName) throws LoginException {
        if (_userNameAttribute == null) {
            throw new LoginException("NULL value for userNameAttribute!");
        }
        if (_userNameAttribute.equalsIgnoreCase("DN")) {
            return usrName;
        }
        String dn = null;
        try {
            Hashtable env = new Hashtable(3);
            env.put(Context.INITIAL_CONTEXT_FACTORY, _contextFactory);
            env.put(Context.PROVIDER_URL, _providerUrl);
            // As a work-around for the java.version 1.4.1 and below, need to set the protocol as ssl
            if (_needSSLWorkAround) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }

            // create an initial directory context
            _ctx = new InitialDirContext(env);

            // do search
            NamingEnumeration answer = null;

            String query = _userNameQuery.format(new String[]{escapeFilterValue(usrName)});

            answer = _ctx.search(_searchBase, query, getSearchControls(SearchControls.SUBTREE_SCOPE, null));
            if (answer.hasMore()) {
                SearchResult sr = (SearchResult) answer.next();
                dn = new StringBuffer().append(sr.getName()).append(",").append(_searchBase).toString();
                answer.close();
                return dn;
            }
        } catch (Exception ex) {
            if (_debug) ex.printStackTrace();
            throw new LoginException(new StringBuffer().append("Error retrieving DN ").append(ex.getMessage()).toString());
        } finally {
            // the anonymous lookup context is closed; the user's bind opens its own
            Close();
        }
        throw new LoginException("Bad username or password");
    }


    private InitialDirContext validateUP(String contextFactory, String providerUrl, String principalDN, char[] password, boolean get_attrs) throws LoginException {
        try {
            Hashtable env = new Hashtable(5);
            if (password == null || password.length == 0 || new String(password).trim().equals("")) {
                throw new LoginException("Password is empty!");
            }
            env.put(Context.SECURITY_CREDENTIALS, new String(password));
            env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
            env.put(Context.PROVIDER_URL, providerUrl);
            // As a work-around for the java.version 1.4.1 and below, need to set the protocol as ssl
            if (_needSSLWorkAround) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }

            if (principalDN != null) {
                env.put(Context.SECURITY_PRINCIPAL, principalDN);
            }

            // create an initial directory context
            return new InitialDirContext(env);

        } catch (Exception ex) {
            if (_debug) ex.printStackTrace();
            throw new LoginException(new StringBuffer().append("User Authentication Failed [").append(ex.getMessage()).append("]").toString());
        }
    }

    private DNPrincipal getAttributes(InitialDirContext ctx, PasswordCredential creds, String dn) {
        try {
            NamingEnumeration answer = null;
            String query = _userNameQuery.format(new String[]{escapeFilterValue(creds.username())});

            answer = ctx.search(_searchBase, query, getSearchControls(SearchControls.SUBTREE_SCOPE, _userAttrs));
            if (answer == null) {
                return (DNPrincipal) createDNPrincipal(creds, dn);
            }

            Map properties = new HashMap();

            while (answer.hasMore()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();

                if (attrs != null && attrs.size() != 0) {
                    NamingEnumeration ne = attrs.getAll();
                    while (ne.hasMore()) {
                        Attribute a = (Attribute) ne.next();
                        String attName = a.getID().toLowerCase();
                        int size = a.size();
                        if (size > 1) {
                            NamingEnumeration ne2 = a.getAll();
                            Set v = new HashSet();
                            while (ne2.hasMore()) {
                                v.add(ne2.next());
                            }
                            ne2.close();
                            properties.put(attName, v);
                        } else {
                            properties.put(attName, a.get());
                        }
                    }
                    ne.close();
                }
            }
            answer.close();

            Set entrySet = _attrsquery.entrySet();
            for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
                Map.Entry curEntry = (Map.Entry) it.next();
                String curKey = ((String) curEntry.getKey()).toLowerCase();
                query = new MessageFormat((String) curEntry.getValue()).format(new String[]{escapeFilterValue(dn)});
                answer = ctx.search(_searchBase, query, getSearchControls(SearchControls.SUBTREE_SCOPE, new String[]{"cn"}));
                if (answer == null) {
                    continue;
                }

                Set v = new HashSet();
                while (answer.hasMore()) {
                    SearchResult sr = (SearchResult) answer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs == null || attrs.size() == 0) {
                        continue;
                    }
                    Attribute a = attrs.get("cn");
                    if (a == null) {
                        continue;
                    }
                    v.add(a.get());
                }
                answer.close();
                properties.put(curKey, v);
            }

            Map dnAttrs = DNPrincipal.parseDN(dn);
            DNPrincipal p = null;
            for (Iterator it = dnAttrs.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry curEntry = (Map.Entry) it.next();
                String attName = ((String) curEntry.getKey()).toLowerCase();
                if (!(attName.equals("cn") || attName.equals("l") || attName.equals("st") || attName.equals("o") || attName.equals("ou") || attName.equals("c") || attName.equals("street") || attName.equals("uid"))) {
                    properties.put(attName, curEntry.getValue());

                    // remove the entry
                    it.remove();
                }
            }
            Object v = properties.remove("cn");
            if (v != null) {
                dnAttrs.put("cn", v);
            }
            v = properties.get("role");
            if (v != null) {
                Set roleSet = null;
                if (v instanceof Set) {
                    roleSet = (Set) v;
                } else if (v instanceof String) {
                    roleSet = new HashSet();
                    roleSet.add(v);
                }
                if (roleSet != null) {
                    setRoles(roleSet, _subject);
                    properties.remove("role");
                }
            }


            p = (DNPrincipal) createDNPrincipal(creds, dnAttrs);
            _attributes.putAll(properties);

            return p;
        } catch (Exception ex) {
            Close();
            if (_debug) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The user found by usernameattribute under searchbase, with the attributes of his DN.
     */
    public Principal getUser(String userName, Map options, String realm) throws Exception {
        initialize(new Subject(), null, new HashMap(), options);
        try {
            return new DNPrincipal(userName, new GSSUPTarget(realm), DNPrincipal.parseDN(getDN(userName)));
        } finally {
            Close();
        }
    }

    /**
     * The usernameattribute values of the entries under searchbase that have one.
     */
    public List getAllUsers(Map options) throws Exception {
        initialize(new Subject(), null, new HashMap(), options);
        Hashtable env = new Hashtable(2);
        env.put(Context.INITIAL_CONTEXT_FACTORY, _contextFactory);
        env.put(Context.PROVIDER_URL, _providerUrl);
        _ctx = new InitialDirContext(env);
        try {
            NamingEnumeration answer = _ctx.search(_searchBase, _userNameQuery.format(new String[]{"*"}),
                    getSearchControls(SearchControls.SUBTREE_SCOPE, new String[]{_userNameAttribute}));
            List users = new ArrayList();
            while (answer.hasMore())
                users.add(((SearchResult) answer.next()).getAttributes().get(_userNameAttribute).get());
            return users;
        } finally {
            Close();
        }
    }

    protected void Close() {
        try {
            if (_ctx != null)
                _ctx.close();
            _ctx = null;
        } catch (NamingException ex) {
            if (_debug) ex.printStackTrace();
        }
    }

    private SearchControls getSearchControls(int scope, String[] attributes) {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(scope);
        sc.setReturningAttributes(attributes);
        return sc;
    }

    // Escapes characters that have a special meaning inside an LDAP search filter value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private InitialDirContext _ctx = null;
    private String _contextFactory = null;
    private String _providerUrl = null;
    private String _searchBase = null;
    private String _userNameAttribute = null;
    private String[] _userAttrs = null;
    private MessageFormat _userNameQuery = null;
    private HashMap _attrsquery = new HashMap();
    private boolean _needSSLWorkAround = false;
}
