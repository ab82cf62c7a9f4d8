/*
 * Checks the master-secret cipher from start to finish. The secret file is pointed into a new
 * temporary directory before the manager is obtained. Values are then enciphered and read back
 * through both decryption methods, and damaged or unprefixed input is expected to fail with
 * SecurityRuntimeException.
 */
package com.tibco.ep.security.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityRuntimeException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Values enciphered with the node's master secret read back; plain values pass through; damaged
 * or unprefixed values are refused.
 */
class MasterSecretManagerTest
{
    @Test
    void enciphersAndDeciphersWithTheMasterSecret() throws Exception
    {
        Path dir = Files.createTempDirectory("ms");
        // Must be set before getInstance below so that the manager is obtained with the secret
        // file in this temporary directory.
        System.setProperty(MasterSecretManager.MASTER_SECRET_FILE_PROPERTY, dir.resolve("ms.bin").toString());
        MasterSecretManager m = MasterSecretManager.getInstance();

        String enciphered = m.encrypt("p@ss word");
        assertTrue(enciphered.startsWith(MasterSecretManager.CURRENT_PREFIX), enciphered);
        assertNotEquals(enciphered, m.encrypt("p@ss word"), "each encipherment uses a fresh nonce");
        assertEquals("p@ss word", m.decryptIfNeeded(enciphered));
        assertEquals("p@ss word", m.decryptKnownCurrentOrLegacy(enciphered));
        assertEquals("plain", m.decryptIfNeeded("plain"));

        // a character inside the Base64 text: near the end, padding can make a change drop out
        char[] c = enciphered.toCharArray();
        int i = c.length / 2;
        // Swapping between 'A' and 'B' always changes the character and keeps it a Base64 letter,
        // so this case tests damaged content rather than text that fails to decode, unlike the
        // '#!' input below.
        c[i] = c[i] == 'A' ? 'B' : 'A';
        assertThrows(SecurityRuntimeException.class, () -> m.decryptIfNeeded(new String(c)));
        // decryptIfNeeded returned "plain" unchanged, but this method is expected to refuse a
        // value without a recognised prefix.
        assertThrows(SecurityRuntimeException.class, () -> m.decryptKnownCurrentOrLegacy("plain"));
        assertThrows(SecurityRuntimeException.class, () -> m.decryptIfNeeded("#!not base64"));
    }
}
