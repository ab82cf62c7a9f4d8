/*
 * Periodically replaces this node's key pair: each timer run opens a transaction, fetches or
 * creates the node's KeyManager under a write lock, and calls setKeyPair to generate and publish
 * new keys.
 */
package com.tibco.ep.security.dtm.token;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.Transaction;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task to be run periodically to rotate the keys
 *
 */
class KeyRotation extends TimerTask {
  /**
   * Logs under the TokenManager category, not KeyRotation.
   */
  private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(TokenManager.class);

  @Override
  public void run() {
    DEBUG_LOGGER.debug("Rotating keys");
    new Transaction("update keyPair") {
      @Override
      protected void run() {
        // The write lock is taken because setKeyPair replaces the cached public key and the
        // private key.
        KeyManager.getKeyManager(LockMode.WRITELOCK).setKeyPair();
      }
    }.execute();
  }
}
