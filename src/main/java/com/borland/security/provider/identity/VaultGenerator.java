package com.borland.security.provider.identity;

import com.borland.security.util.PKCS5;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 *
 * <p>Title: VaultGenerator</p>
 * <p>Description: creates and accesses a vault.  The vault is encrypted with a
 * key derived from the supplied key material and a 64-bit salt.  The salt is
 * generated randomly at vault creation.  When the vault is created, the salt
 * must be persisted so the vault can be decrypted at a later time.</p>
 */

public class VaultGenerator {
    /**
     * Default key size handed to PKCS5 when none is given; the first constructor also draws this
     * many seed bytes for the PRNG.
     */
    private static final int COUNT = 20;
    private static final int KEYSIZE = 20;
    /**
     * Salt length in bytes (8 bytes = 64 bits). The public constructor rejects any other length,
     * so a persisted salt must be exactly this long.
     */
    static final int SALTSIZE = 8;

    // this is the workhorse class doing all of our key generation
    private PKCS5 _pkcs5 = null;

    // creates a vault generator object.  Generates a random salt and
    // initializes our instance of the PKCS5 class with it and the default
    // specified at the top of this file.  The salt is accessible via the
    // getSalt() method of this class.
    VaultGenerator() throws NoSuchAlgorithmException {
        // create our PRNG
        SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");

        // create the salt...
        byte[] salt = new byte[SALTSIZE];
        // ...seed our PRNG with good random bytes
        prng.setSeed(prng.generateSeed(KEYSIZE));

        // generate the salt bits
        prng.nextBytes(salt);

        // Always uses KEYSIZE, so a vault made here is reopened by passing its salt with keysize 0
        // or 20.
        _pkcs5 = new PKCS5(salt, KEYSIZE);
    }

    // creates a vault generator object using the existing salt specified by the
    // salt parameter and key size specified by the keysize parameter
    public VaultGenerator(byte[] salt, int keysize) throws NoSuchAlgorithmException {
        // sanity check inputs
        if (salt == null || salt.length != SALTSIZE)
            throw new IllegalArgumentException("illegal parameter values");

        // if the passed keysize is '0', we make up our own default below
        _pkcs5 = new PKCS5(salt, keysize == 0 ? KEYSIZE : keysize);
    }

    // returns the salt value used to encrypt this vault
    public byte[] getSalt() {
        // Must be stored after creation; without it the vault cannot be opened again.
        return _pkcs5.getSalt();
    }

    // returns the iteration count used to encrypt this vault
    public int getIterations() {
        return _pkcs5.getIterations();
    }

    // encrypts the data in input with the key derived from key and returns the
    // encrypted data.  This will perform the PBE encryption for the specified
    // data
    public synchronized byte[] encrypt(byte[] key, byte[] input) throws InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidKeySpecException, InvalidKeyException {
        // PKCS5 takes the data first and the key second, the reverse of this method's parameters.
        // Calls on one instance are serialized around the shared PKCS5 object.
        return _pkcs5.encrypt(input, key);
    }

    // decrypts the data in src with the key derived from key, and returns the
    // decrypted data. This will perform the PBE decryption for the specified data
    public synchronized byte[] decrypt(byte[] key, byte[] src) throws InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidKeySpecException, InvalidKeyException {
        return _pkcs5.decrypt(src, key);
    }
}
