/*
 * A test password back end that reads everything from the Properties given to init: user.NAME
 * holds a password and group.NAME a comma-separated member list. authenticate compares the
 * password and then rewrites the identity with the user's groups filled in, converting it with the
 * ORB saved by init. destroy only counts calls in a static field that tests read.
 */
package com.mivotro.security.passwordbe;

import com.mivotro.security.CORBAsec.IdentityHolder;
import com.mivotro.security.CORBAsec.UPUtil;
import com.mivotro.security.CORBAsec.UPident;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.ORB;

/** A CustomDB back end over its properties: user.NAME=password, group.NAME=user,user. */
public class MapBackEnd implements PasswordBackEndOperations, IPasswordBackEnd {

    /**
     * Counts destroy calls across all instances and is never reset, so tests see a running total.
     */
    static int destroyed;
    Properties _props;
    ORB _orb;

    public void init(ORB orb, Properties properties) {
        _orb = orb;
        _props = properties;
    }

    public void destroy() {
        destroyed++;
    }

    public boolean authenticate(IdentityHolder identity) {
        UPident up = UPUtil.convert(identity.value);
        String user = new String(up.username);
        // An unknown user has no property, so the comparison with null is false and authentication
        // fails.
        if (!new String(up.password).equals(_props.getProperty("user." + user)))
            return false;
        List groups = new ArrayList();
        for (String g : getAllGroups())
            if (isUserInGroup(user, g))
                groups.add(g);
        // The user's groups are those whose member list contains the user, in sorted group-name
        // order.
        up.primaryGroups = (String[]) groups.toArray(new String[0]);
        // The holder's value is replaced, so the caller sees the filled-in groups through the same
        // holder.
        identity.value = UPUtil.convert(up, _orb);
        return true;
    }

    public boolean isUserInGroup(String user, String group) {
        return Arrays.asList(getUsers(group)).contains(user);
    }

    public String[] getAllUsers() {
        return names("user.");
    }

    public String[] getAllGroups() {
        return names("group.");
    }

    public String[] getUsers(String group) {
        // A missing group splits the empty default into [""], which matches no real user. Entries
        // are not trimmed, so "a, b" yields " b".
        return _props.getProperty("group." + group, "").split(",");
    }

    private String[] names(String prefix) {
        // Sorting makes the order independent of the Properties hash order.
        return _props.stringPropertyNames().stream().filter(n -> n.startsWith(prefix))
                .map(n -> n.substring(prefix.length())).sorted().toArray(String[]::new);
    }
}
