/*
 * Turns a password into a salted PBKDF2-HMAC-SHA256 text for storage and checks a password by
 * deriving the key again from that text. New hashes always use the class constants, while
 * verification takes the iteration count and key length from the stored text, so hashes made with
 * other counts still verify. Both paths go through derive, which clears the key spec's copy of the
 * password when done.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashes passwords for storage and checks passwords against stored hashes. A hash is
 * {@code PBKDF2WithHmacSHA256:<iterations>:<Base64 salt>:<Base64 key>} with a random 16-byte salt.
 */
public class CredentialHasher
{
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    /**
     * Applies only to new hashes; changing it leaves existing hashes valid because verification
     * reads the count each one was made with.
     */
    private static final int ITERATIONS = 210000;
    private static final int SALT_LENGTH = 16;
    /**
     * 256 bits is a 32-byte key, which Base64 writes as 44 characters; the 16-byte salt takes 24.
     */
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param credential the password (left as is)
     * @return its hash, with a new salt
     * @throws SecurityRuntimeException if hashing is not available
     */
    public String hashCredential(char[] credential)
    {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        byte[] key = derive(credential, salt, ITERATIONS, KEY_BITS);
        Base64.Encoder b64 = Base64.getEncoder();
        return ALGORITHM + ":" + ITERATIONS + ":" + b64.encodeToString(salt) + ":" + b64.encodeToString(key);
    }

    /**
     * @param credential     a password
     * @param hashedCredential a hash made by {@link #hashCredential(char[])}
     * @return true if the password is the one hashed
     * @throws SecurityRuntimeException if the hash is malformed
     */
    public boolean verifyCredential(char[] credential, String hashedCredential)
    {
        // A null hash becomes an empty array and so fails the same four-part check as any
        // malformed text. Standard Base64 never contains ':', so exactly four parts are expected;
        // a text ending in ':' loses its empty last part in split and is rejected here too.
        String[] parts = hashedCredential == null ? new String[0] : hashedCredential.split(":");
        if (parts.length != 4 || !parts[0].equals(ALGORITHM))
        {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.CREDENTIAL_HASHER_MALFORMED_HASH, ALGORITHM));
        }
        try
        {
            // NumberFormatException from parseInt and the decoder's IllegalArgumentException are
            // both subclasses of IllegalArgumentException, so both are caught below and reported
            // as a malformed hash.
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            if (iterations < 1 || expected.length == 0)
            {
                throw new IllegalArgumentException(hashedCredential);
            }
            // The derived length follows the stored key: 32 stored bytes ask derive for 32 * 8 =
            // 256 bits. An empty decoded salt makes PBEKeySpec throw IllegalArgumentException,
            // which also ends in the malformed-hash error. MessageDigest.isEqual compares every
            // byte rather than stopping at the first difference.
            return MessageDigest.isEqual(expected, derive(credential, salt, iterations, expected.length * 8));
        }
        catch (IllegalArgumentException e)
        {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.CREDENTIAL_HASHER_MALFORMED_HASH, ALGORITHM), e);
        }
    }

    private static byte[] derive(char[] credential, byte[] salt, int iterations, int bits)
    {
        PBEKeySpec spec = new PBEKeySpec(credential, salt, iterations, bits);
        try
        {
            // The factory is looked up on every call; a GeneralSecurityException here means the
            // JDK cannot provide the algorithm, not that the password is wrong.
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new SecurityRuntimeException(e.getMessage(), e);
        }
        finally
        {
            // Runs on success and failure alike; the caller's array is not touched.
            spec.clearPassword();
        }
    }
}
