/*
 * Converts between plain strings and the scoped "user@realm" name form used in GSSUP tokens.
 * escape puts a backslash before each '@' and '\', and unescape removes each backslash and keeps
 * the character after it. The two decode methods read UTF-8 bytes, split them at the single
 * unescaped '@' and unescape both halves. main runs sample strings through both paths and prints
 * whether each came back unchanged.
 */
package com.borland.security.provider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GSSNameFormUtil {
  public static String escape(String toEscape) {
      StringBuffer buf = new StringBuffer();
      char[] chars = toEscape.toCharArray();

      for (int i = 0; i < chars.length; i++) {
          switch (chars[i]) {
          case '@':
              buf.append("\\@");
              break;
          case '\\':
              buf.append("\\\\");
              break;
          default:
              buf.append(chars[i]);
              break;
          }
      }
      return buf.toString();
  }

  public static String unescape(String toUnescape) {
      StringBuffer buf = new StringBuffer();
      char[] chars = toUnescape.toCharArray();

      for (int i = 0; i < chars.length; i++) {
          switch (chars[i]) {
          case '\\':
              // The backslash itself is dropped and the following character is appended without
              // any check, so "\@" yields '@' and "\\" yields one backslash.
              i++; // Forces it to take the next char and escape it
              buf.append(chars[i]);
              break;
          default:
              buf.append(chars[i]);
              break;
          }
      }

      return buf.toString();
  }

  /**
   * Splits at the first unescaped '@': "bob@realm" gives user "bob" with a new
   * GSSUPTarget("realm"), and "bob" alone gives user "bob" with defaultTarget. A second unescaped
   * '@' throws IllegalArgumentException.
   */
  public static UserPrincipal decode(byte[] bytes, GSSUPTarget defaultTarget) {
    try {
      char[] chars = new String(bytes, "UTF-8").toCharArray();
      String user = null;
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < chars.length; i++) {
        switch (chars[i]) {
          case '\\':
            i++; // Forces it to take the next char and escape it
            buf.append(chars[i]);
            break;
          case '@':
            // user stays null until the first unescaped '@'; that '@' moves the text collected so
            // far into user and starts a fresh buffer for the realm.
            if (user == null) {
              user = buf.toString();
              buf = new StringBuffer();
            } else
              throw new IllegalArgumentException("Invalid scoped user name, too many @s");
            break;
          default:
            buf.append(chars[i]);
        }
      }
      GSSUPTarget target;
      if (user == null) {
        user = buf.toString();
        target = defaultTarget;
      }
      else {
        target = new GSSUPTarget(buf.toString());
      }
      return new UserPrincipal(user, target);
    }
    catch (UnsupportedEncodingException e) {
      return null;
    }
  }
  /**
   * Uses the same parsing but returns {user, realm}; names[1] stays null when there is no
   * unescaped '@'.
   */
  public static String [] decode(byte[] bytes) {
    String [] names = new String [2];
    try {
      char[] chars = new String(bytes, "UTF-8").toCharArray();
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < chars.length; i++) {
        switch (chars[i]) {
          case '\\':
            i++; // Forces it to take the next char and escape it
            buf.append(chars[i]);
            break;
          case '@':
            if (names[0] == null) {
              names[0] = buf.toString();
              buf = new StringBuffer();
            } else
              throw new IllegalArgumentException("Invalid scoped user name, too many @s");
            break;
          default:
            buf.append(chars[i]);
        }
      }
      if (names[0] == null) {
        names[0] = buf.toString();
      }
      else {
        names[1] = buf.toString();
      }
    }
    catch (UnsupportedEncodingException e) {
    }
    return names;
  }



  /**
   * The first loop checks that unescape(escape(s)) equals s. The second encodes a UserPrincipal
   * whose user and realm are both s, then checks that decoding those bytes gives the same name.
   */
  public static void main(String parms[]) {
      List list = new ArrayList();
      list.add("this@test");
      list.add("this\\test");
      list.add("this\\t@e\\@st");

      System.out.println("Testing escape and unescape");

      for (Iterator i = list.iterator(); i.hasNext(); ) {
        String next = (String) i.next();
        System.out.println("Case: " + next);
        System.out.println("escaped: " + escape(next));
        System.out.println("unescaped: " + unescape(escape(next)));
        System.out.println("Test " + ((unescape(escape(next)).equals(next))?"passed":"failed"));
      }

      for (Iterator i = list.iterator(); i.hasNext(); ) {
        String next = (String) i.next();
        System.out.println("Case: " + next);
        UserPrincipal p = new UserPrincipal(next, new GSSUPTarget(next));
        System.out.println("Original principal = " + p.getName());
        byte [] principalBytes = p.getEncoded();
        UserPrincipal decoded = decode(principalBytes, new GSSUPTarget("default"));
        System.out.println("Decoded principal = " + decoded.getName());
        System.out.println("Test " + ((decoded.getName().equals(p.getName()))?"passed":"failed"));
      }
      
  }
}
