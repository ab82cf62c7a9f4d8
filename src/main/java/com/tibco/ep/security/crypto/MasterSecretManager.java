/*
 * Keeps one lazily loaded master secret per process and uses it to encipher new configuration
 * values and decipher stored ones. encrypt always writes the current form and may create the
 * secret file. The decipher path tells the form from the prefix and never creates a file, so
 * deciphering before any secret exists fails. getSecret loads and caches the secret under the
 * instance lock, and getSecretFile decides where it lives.
 */
package com.tibco.ep.security.crypto;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enciphers and deciphers configuration values (passwords and other secrets) with the master
 * secret of the node: {@value #CURRENT_PREFIX} followed by Base64 of a 12-byte nonce and the
 * AES-256/GCM cipher text. Values of the older form {@value #LEGACY_PREFIX} (Base64 of a 16-byte
 * IV and AES-128/CBC cipher text under the first half of the SHA-256 of the secret) are still read.
 * The master secret is 32 random bytes in the file named by the
 * {@link FileMasterSecretRetrieverConfig} found through {@link ServiceLoader}, or by the system
 * property {@value #MASTER_SECRET_FILE_PROPERTY}.
 */
public final class MasterSecretManager
{
    /** Prefix of values enciphered in the current form. */
    public static final String CURRENT_PREFIX = "#!!";

    /** Prefix of values enciphered in the older form. */
    public static final String LEGACY_PREFIX = "#!";

    /** System property naming the master secret file, overriding the service. */
    public static final String MASTER_SECRET_FILE_PROPERTY = "com.tibco.ep.security.masterSecretFile";

    /**
     * Only the first 32 bytes of the file are used, giving an AES-256 key for the current form.
     */
    private static final int SECRET_LENGTH = 32;
    private static final int GCM_NONCE_LENGTH = 12;
    /**
     * The GCM tag is 16 bytes and is appended to the cipher text by doFinal, so every current
     * value holds at least 12 + 16 = 28 bytes.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final int CBC_IV_LENGTH = 16;

    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static MasterSecretManager instance;

    private final SecureRandom random = new SecureRandom();
    /**
     * Cached after the first successful load; it stays null while loading fails, so each call
     * tries again.
     */
    private byte[] secret;

    private MasterSecretManager()
    {
    }

    /** @return the manager of this process */
    public static synchronized MasterSecretManager getInstance()
    {
        if (instance == null)
        {
            instance = new MasterSecretManager();
        }
        return instance;
    }

    /**
     * @param value a value, enciphered or not (may be null)
     * @return the clear text of an enciphered value, or the value itself
     * @throws SecurityRuntimeException if an enciphered value cannot be deciphered
     */
    public String decryptIfNeeded(String value)
    {
        // CURRENT_PREFIX begins with LEGACY_PREFIX, so this one test lets both forms through to
        // deciphering; anything else is returned as plain text.
        if (value == null || !value.startsWith(LEGACY_PREFIX))
        {
            return value;
        }
        return decryptKnownCurrentOrLegacy(value);
    }

    /**
     * @param value a value enciphered in the current or the older form
     * @return its clear text
     * @throws SecurityRuntimeException if the value is not enciphered or cannot be deciphered
     */
    public String decryptKnownCurrentOrLegacy(String value)
    {
        if (value == null || !value.startsWith(LEGACY_PREFIX))
        {
            throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_NOT_ENCIPHERED);
        }
        // Base64 never produces '!', so a legacy value cannot start with CURRENT_PREFIX, and this
        // test tells the two forms apart.
        boolean current = value.startsWith(CURRENT_PREFIX);
        byte[] data;
        try
        {
            data = Base64.getDecoder().decode(value.substring(current ? CURRENT_PREFIX.length() : LEGACY_PREFIX.length()));
        }
        catch (IllegalArgumentException e)
        {
            throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_MALFORMED_VALUE, e);
        }
        // Read without creating: a missing secret file is an error here rather than a reason to
        // make a new key, which could decipher nothing.
        byte[] key = getSecret(false);
        try
        {
            byte[] clear;
            if (current)
            {
                // Fewer than 28 bytes cannot hold the nonce and the tag; exactly 28 bytes is an
                // empty clear text.
                if (data.length < GCM_NONCE_LENGTH + GCM_TAG_BITS / 8)
                {
                    throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_MALFORMED_VALUE);
                }
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_NONCE_LENGTH));
                // The first 12 bytes are the nonce and the rest is cipher text plus tag; doFinal
                // checks the tag and fails with a GeneralSecurityException on a wrong key or an
                // altered value.
                clear = c.doFinal(data, GCM_NONCE_LENGTH, data.length - GCM_NONCE_LENGTH);
            }
            else
            {
                // At least one 16-byte block must follow the IV.
                if (data.length <= CBC_IV_LENGTH)
                {
                    throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_MALFORMED_VALUE);
                }
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(legacyKey(key), "AES"),
                    new IvParameterSpec(data, 0, CBC_IV_LENGTH));
                clear = c.doFinal(data, CBC_IV_LENGTH, data.length - CBC_IV_LENGTH);
            }
            return new String(clear, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_DECIPHER_FAILED, e);
        }
    }

    /**
     * Enciphers a value in the current form, creating the master secret file if there is none.
     *
     * @param clearText the value
     * @return {@value #CURRENT_PREFIX} and the Base64 cipher text
     */
    public String encrypt(String clearText)
    {
        byte[] key = getSecret(true);
        byte[] nonce = new byte[GCM_NONCE_LENGTH];
        // A fresh random nonce for each value, so enciphering the same text twice gives different
        // results.
        random.nextBytes(nonce);
        try
        {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
            byte[] cipherText = c.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            ByteBuffer bb = ByteBuffer.allocate(nonce.length + cipherText.length);
            bb.put(nonce).put(cipherText);
            // Example: 5 bytes of clear text give 5 + 16 tag bytes; with the 12-byte nonce that is
            // 33 bytes, which Base64 turns into 44 characters after the prefix.
            return CURRENT_PREFIX + Base64.getEncoder().encodeToString(bb.array());
        }
        catch (GeneralSecurityException e)
        {
            throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_ENCIPHER_FAILED, e);
        }
    }

    private static byte[] legacyKey(byte[] secret) throws GeneralSecurityException
    {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
    }

    /**
     * Synchronized, so concurrent first calls load or create the file only once.
     */
    private synchronized byte[] getSecret(boolean create)
    {
        if (secret != null)
        {
            return secret;
        }
        Path file = getSecretFile();
        try
        {
            if (Files.isRegularFile(file))
            {
                byte[] bytes = Files.readAllBytes(file);
                // A file shorter than 32 bytes is rejected; a longer file is cut to its first 32
                // bytes.
                if (bytes.length < SECRET_LENGTH)
                {
                    throw new SecurityRuntimeException(MessageFormat.format(
                        SecurityMessageBundle.MASTER_SECRET_FILE_INVALID, file));
                }
                secret = Arrays.copyOf(bytes, SECRET_LENGTH);
            }
            else if (create)
            {
                byte[] bytes = new byte[SECRET_LENGTH];
                random.nextBytes(bytes);
                // Parent directories are made first, so a path that does not exist yet can still
                // receive the file.
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.write(file, bytes);
                try
                {
                    // Owner read and write only; on file systems without POSIX permissions the
                    // file keeps the permissions it was created with.
                    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
                }
                catch (UnsupportedOperationException e)
                {
                    // not a POSIX file system
                }
                secret = bytes;
            }
            else
            {
                throw new SecurityRuntimeException(MessageFormat.format(
                    SecurityMessageBundle.MASTER_SECRET_FILE_NOT_FOUND, file));
            }
            return secret;
        }
        catch (IOException e)
        {
            // Read and write failures on the file are reported as an invalid secret file.
            throw new SecurityRuntimeException(MessageFormat.format(
                SecurityMessageBundle.MASTER_SECRET_FILE_INVALID, file), e);
        }
    }

    private static Path getSecretFile()
    {
        String property = System.getProperty(MASTER_SECRET_FILE_PROPERTY);
        if (property != null)
        {
            return Path.of(property);
        }
        Iterator<FileMasterSecretRetrieverConfig> it =
            ServiceLoader.load(FileMasterSecretRetrieverConfig.class).iterator();
        // Providers are tried in ServiceLoader order; the first that returns a path wins, and one
        // that throws is skipped.
        while (it.hasNext())
        {
            try
            {
                return it.next().getMasterSecretFile();
            }
            catch (RuntimeException | java.util.ServiceConfigurationError | AssertionError e)
            {
                // this retriever cannot say (e.g. no node install directory); try the next
            }
        }
        // Reached when there are no providers or every provider failed.
        throw new SecurityRuntimeException(SecurityMessageBundle.MASTER_SECRET_NO_RETRIEVER);
    }
}
