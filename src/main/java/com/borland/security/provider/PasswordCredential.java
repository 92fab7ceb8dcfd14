/*
 * Keeps a user name, a target and a private copy of the password bytes; a char password is encoded
 * to UTF-8 first. destroy zeroes the stored bytes and sets the flag that isDestroyed reports.
 */
package com.borland.security.provider;

import com.borland.security.spi.Target;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.security.auth.Destroyable;

/**
 * A user name and password for a target, kept as a private credential. The password is held as
 * UTF-8 bytes.
 */
public class PasswordCredential implements Destroyable {

    private String _user;
    private byte[] _password;
    private Target _target;
    private boolean _destroyed = false;

    public PasswordCredential(String user, byte[] password, Target target) {
        _user = user;
        // Cloned so that destroy zeroes only this copy and not the caller's array.
        _password = (byte[]) password.clone();
        _target = target;
    }

    public PasswordCredential(String user, char[] password, Target target) {
        // The encoder's buffer can be larger than its content, so only limit bytes are copied and
        // then the whole backing array is zeroed. For example, "héllo" gives 6 bytes, since é
        // takes two.
        ByteBuffer b = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        _user = user;
        _password = Arrays.copyOf(b.array(), b.limit());
        Arrays.fill(b.array(), (byte) 0);
        _target = target;
    }

    public String username() {
        return _user;
    }

    /**
     * The password as UTF-8 bytes.
     */
    public byte[] password() {
        // Returns the stored array itself, so changes a caller makes, and a later destroy, show
        // through.
        return _password;
    }

    public char[] toCharArray() {
        // Decodes a fresh char copy, then zeroes the decoder's buffer after copying its limit
        // chars.
        CharBuffer c = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(_password));
        char[] chars = Arrays.copyOf(c.array(), c.limit());
        Arrays.fill(c.array(), '\0');
        return chars;
    }

    public Target target() {
        return _target;
    }

    /**
     * Zeroes the password.
     */
    public void destroy() {
        Arrays.fill(_password, (byte) 0);
        _destroyed = true;
    }

    public boolean isDestroyed() {
        return _destroyed;
    }
}
