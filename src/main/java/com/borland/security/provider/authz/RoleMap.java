package com.borland.security.provider.authz;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The roles of an authorization domain, as read from a rolemap file in the form Role.write
 * writes:
 * <pre>
 * # comment
 * Staff {
 *     group=staff, dept!=sales
 *     Manager
 *     run-as: use-caller-identity
 * }
 * </pre>
 * Each line in a role is a rule (assertions joined by commas, all of which must hold), the name
 * of a role whose rules it includes, or its run-as alias. Role names are looked up ignoring case.
 */
public class RoleMap {
    Map _roles = new HashMap();

    /**
     * Returns the role of that name, or null.
     */
    public Role get(String name) {
        return (Role) _roles.get(name.toUpperCase());
    }

    private Role role(String name) {
        Role r = get(name);
        if (r == null) {
            r = new Role(name);
            _roles.put(name.toUpperCase(), r);
        }
        return r;
    }

    /**
     * Parses a rolemap and finishes every role.
     * @exception IllegalRuleException if a line cannot be parsed, a rule, reference or alias is
     * repeated, or references form a cycle
     */
    public static RoleMap read(BufferedReader in) throws IOException, IllegalRuleException {
        RoleMap map = new RoleMap();
        StringBuffer text = new StringBuffer();
        Role role = null;
        String line;
        for (int n = 1; (line = in.readLine()) != null; n++) {
            String l = line.trim();
            if (l.length() == 0 || l.startsWith("#")) {
                if (role == null)
                    text.append(line).append(System.lineSeparator());
            } else if (role == null) {
                if (!l.endsWith("{") || l.length() == 1)
                    throw new IllegalRuleException("Line " + n + ": role header \"name {\" expected");
                role = map.role(l.substring(0, l.length() - 1).trim());
                role._text = (text.length() == 0) ? null : text.toString();
                text.setLength(0);
            } else if (l.equals("}")) {
                role = null;
            } else if (l.startsWith(RunAsAlias.KEYWORD)) {
                role.add(new RunAsAlias(l.substring(RunAsAlias.KEYWORD.length()).trim()));
            } else if (l.indexOf('=') >= 0) {
                role.add(parseRule(l, n));
            } else {
                role.add(new RoleRef(map.role(l)));
            }
        }
        if (role != null)
            throw new IllegalRuleException("Role " + role._name + " is not closed with \"}\"");
        for (Iterator i = map._roles.values().iterator(); i.hasNext(); )
            ((Role) i.next()).finish();
        return map;
    }

    private static Rule parseRule(String l, int n) throws IllegalRuleException {
        String[] parts = l.split(",");
        List as = new ArrayList();
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int eq = p.indexOf('=');
            if (eq <= 0)
                throw new IllegalRuleException("Line " + n + ": assertion \"attr=value\" expected in " + l);
            String value = p.substring(eq + 1).trim();
            if (p.charAt(eq - 1) == '!')
                as.add(new NotAssertion(p.substring(0, eq - 1).trim(), value));
            else
                as.add(new Assertion(p.substring(0, eq).trim(), value));
        }
        return new Rule((Assertion[]) as.toArray(new Assertion[as.size()]));
    }
}
