package com.tibco.ep.security.dtm.token;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *    The KeyManager is responsible for generating and managing the public and
 * private keys for the node as well as managing the public keys of other nodes.
 *
 *    For its own key pair, the KeyManager keeps both the public and private key.
 * For the other nodes in the cluster, the KeyManager only keeps the public key.
 *
 *    The KeyManager also stores all other nodes' public keys into the cache and uses
 * a timer to rotate its own key pair at regular intervals.
 *
 */
@com.lanbeto.platform.annotation.Managed
@com.lanbeto.platform.annotation.Key(name="ByName",fields="keyManagerName")
public class KeyManager
{
  /**
   * KeyInfo holds its state in static fields, so every KeyManager object in this JVM shares one
   * private key, one cache, one browse and one rotation timer.
   */
  static final class KeyInfo
  {
    /**
     * This is volatile because the timer thread writes it and signing threads read it. It stays
     * null until the first rotation has run.
     */
    private static volatile java.security.PrivateKey privateKey;
    /**
     * The cache is keyed by node name and holds this node's own public key as well as those of
     * remote nodes.
     */
    private static final ConcurrentMap<String,NodePublicKeys> NODE_PUBLIC_KEY_CACHE = new ConcurrentHashMap<>();
    private static Browse browse;
    private static final Timer KEY_ROTATION_TIMER = new Timer();

    /**
     * For a node that is already known, only its current key is replaced through the existing
     * NodePublicKeys entry. An unknown node gets a new entry.
     */
    static void addPublicKey(PublicKey publicKey) {
      String nodename=publicKey.getNodename();
      if(NODE_PUBLIC_KEY_CACHE.containsKey(nodename)) {
        NODE_PUBLIC_KEY_CACHE.get(nodename).setCurrentPublicKey(publicKey);
      } else {
        NODE_PUBLIC_KEY_CACHE.put(nodename, new NodePublicKeys(publicKey));
      }
    }
    static void removeNodePublicKeys(String nodeName) {
      NODE_PUBLIC_KEY_CACHE.remove(nodeName);
    }
    static Optional<NodePublicKeys> getNodePublicKeys(String nodeName) {
      return Optional.ofNullable(NODE_PUBLIC_KEY_CACHE.get(nodeName));
    }

  }

  private static final Logger LOGGER = LoggerFactory.getLogger(KeyManager.class);
  /**
   * The Managed Object that has a name attribute that is the name of this Node.
   */
  private final String keyManagerName;

  /**
   * Constructor to create a key manager.
   *
   * @param name Name of the KeyManager to uniquely identify it.<p>
   */
  public KeyManager(@com.lanbeto.platform.annotation.KeyField(fieldName="keyManagerName") String name)
  {
    keyManagerName=name;
  }

  /**
   * Return the KeyManager that service token-based authentication
   * @param lockMode Lock mode
   * @return The KeyManager
   */
  public static KeyManager getKeyManager(final LockMode lockMode) {
    // Construct a Key Manager based on this name
    com.lanbeto.platform.KeyManager<KeyManager> km=new com.lanbeto.platform.KeyManager<>();

    // Construct the query based on this name
    KeyQuery<KeyManager> kq=km.createKeyQuery(KeyManager.class,"ByName");
    KeyFieldValueList keyFields=new KeyFieldValueList();
    // The key field is this node's name, so all callers on a node reach the same single KeyManager
    // object.
    keyFields.add("keyManagerName", System.getProperty("com.lanbeto.platform.node.name"));
    kq.defineQuery(keyFields);

    // Do the query
    // Return the Managed Object, creating it if it does not exist
    return kq.getOrCreateSingleResult(lockMode, null);
  }

  /**
   * Start the key rotation timer to update keys at the token
   * expiration time and kicks off the public key lookup process.
   */
  public void initiate(){
    // set keypair and update into service discovery
    KeyInfo.KEY_ROTATION_TIMER.schedule(new KeyRotation(), 0L, TokenUtils.TOKEN_EXPIRATION_MILLISECONDS);
    // A lookup failure is only logged, so key rotation, which is already scheduled, keeps running
    // without discovery.
    try {
      startRemotePublicKeyLookUp();
    } catch (TokenException e) {
      LOGGER.warn(e.getMessage());
    }
  }

  /**
   * Cancel the scheduled key rotation and stop the
   * remote public key lookup process.
   */
  public void cleanup(){
    // Timer.cancel is permanent and the timer is static, so calling initiate again in this JVM
    // after cleanup throws IllegalStateException.
    KeyInfo.KEY_ROTATION_TIMER.cancel();
    stopRemotePublicKeyLookUp();
  }

  /**
   * Create and save the key pair and update it in the node discovery service.
   */
  @com.lanbeto.internal.Pinned
  void setKeyPair() {
    // The order matters. The new public key goes into the local cache before the private key is
    // swapped, so a token signed with the new key on this node can already be verified locally.
    KeyPair keyPair=createKeyPair();
    long creationTime = System.currentTimeMillis();
    // The same creationTime is used for the cached key and the published value.
    PublicKey publicKey = new PublicKey(TokenUtils.NODE_NAME, creationTime, keyPair.getPublic().getEncoded());
    KeyInfo.addPublicKey(publicKey);
    KeyInfo.privateKey=keyPair.getPrivate();
    // Publishing comes last. If it fails, this node signs with the new key while discovery still
    // holds the old value.
    updatePublicKeyInNodeDiscoveryService(creationTime, keyPair.getPublic().getEncoded());
  }

  /**
   * Creates a new key pair.
   * @return The key pair
   */
  private KeyPair createKeyPair() {
    try {
      KeyPairGenerator keyPairGenerator=KeyPairGenerator.getInstance("RSA");
      keyPairGenerator.initialize(2048);
      return keyPairGenerator.generateKeyPair();
    } catch (NoSuchAlgorithmException e) {
      // Shouldn't be possible
      throw new IllegalStateException("should not reach here",e);
    }
  }

  /**
   * Updates its public key in the node discovery service. The public key's format
   * is 'key creation time' + ":" + "public key"
   * @param creationTime The time when the key was created
   * @param publicKey The public key
   */
  void updatePublicKeyInNodeDiscoveryService(long creationTime, byte[] publicKey) {
    // The value looks like "<millis>:<base64 of encoded key>", the same text that remote nodes
    // parse through PublicKey(String, String).
    String encodedPublicKey = creationTime + ":" + Base64.getEncoder().encodeToString(publicKey);
    try {
      new Publish().setProperty(TokenUtils.NODE_NAME, "Public Key", encodedPublicKey);
    } catch (DiscoveryException e) {
      LOGGER.error(e.getMessage());
    }
  }

  /**
   * Get the private key
   * @return the private key
   */
  @com.lanbeto.internal.Pinned
  PrivateKey getPrivateKey() {
    // A new wrapper is built from the current static value on each call. Before the first rotation
    // it wraps null.
    return new PrivateKey(KeyInfo.privateKey);
  }

  /**
   * Get the current and previous public keys of a node.
   * @param nodeName the node name for which public keys are to be retrieved
   * @return The public keys of the node, if cached
   */
  public Optional<NodePublicKeys> getNodePublicKeys(String nodeName) {
    // This is checked only when assertions are enabled.
    assert (System.getProperty("com.lanbeto.platform.engine.name").equals("System::administration")) :
      System.getProperty("com.lanbeto.platform.engine.name");
    return KeyInfo.getNodePublicKeys(nodeName);
  }

  /**
   * Get the current public key of a node.
   * @param nodeName the node name whose public key is to be retrieved
   * @return currentPublicKey The current public key indexed by nodeName
   */
  @com.lanbeto.internal.Pinned
  PublicKey getNodeCurrentPublicKey(String nodeName) {
    Optional<NodePublicKeys> nodePublicKeys =KeyInfo.getNodePublicKeys(nodeName);
    // This returns null, not an empty Optional, when the node is not cached.
    return nodePublicKeys.map(NodePublicKeys::getCurrentPublicKey).orElse(null);
  }

  /**
   * Get the previous public key of a node.
   * @param nodeName the node name whose public key is to be retrieved
   * @return previousPublicKey The previous public key indexed by nodeName
   */
  @com.lanbeto.internal.Pinned
  PublicKey getNodePreviousPublicKey(String nodeName) {
    Optional<NodePublicKeys> nodePublicKeys = KeyInfo.getNodePublicKeys(nodeName);
    // This returns null both when the node is unknown and when it has no previous key.
    if(nodePublicKeys.isPresent() && nodePublicKeys.get().getPreviousPublicKey().isPresent()) {
      return nodePublicKeys.get().getPreviousPublicKey().get();
    }
    return null;
  }

  /**
   * Save the other nodes' public key to the cache
   * @param publicKey The public key be added to cache
   */
  @com.lanbeto.internal.Pinned
  void savePublicKey(PublicKey publicKey){
    KeyInfo.addPublicKey(publicKey);
  }

  /**
   * Reset the keys for this node
   */
  @com.lanbeto.internal.Pinned
  public void resetKeys(){
    LOGGER.debug("Resetting keys for {}", TokenUtils.NODE_NAME);
    // The whole entry is dropped before the new pair is set, so no previous key survives. Tokens
    // signed before the reset no longer verify from the cache.
    KeyInfo.removeNodePublicKeys(TokenUtils.NODE_NAME);
    setKeyPair();
  }

  /**
   * Remove the cached public keys of the given node
   */
  @com.lanbeto.internal.Pinned
  void removeNodePublicKeys(String nodename) {
    KeyInfo.removeNodePublicKeys(nodename);
  }

  /**
   * Start remote public key look up
   */
  private void startRemotePublicKeyLookUp() throws TokenException {
    try{
      // Lookup calls made by this browse time out after one second.
      Lookup lookup= ContextFactory.createLookup(TimeUnit.SECONDS.toMillis(1L));
      BrowserMonitor browseMonitor = new BrowserMonitor(TokenUtils.NODE_NAME);
      Map<String,String> filters = new HashMap<>();
      filters.put("type", "node");
      // Only node services whose name matches this node's cluster name are browsed, and only the
      // "Public Key" property is watched.
      filters.put("name", TokenUtils.getClusterName(TokenUtils.NODE_NAME));
      List<String> watchedProperties = new ArrayList<>();
      watchedProperties.add("Public Key");
      // The browse is stored so cleanup can stop it. The field is assigned before start, so a
      // failed start still leaves it set.
      KeyInfo.browse = new Browse(lookup, browseMonitor);
      KeyInfo.browse.start(Optional.of(filters), Optional.of(watchedProperties));
    } catch (DiscoveryException e) {
      throw new TokenException(MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_BROWSE_NOT_STARTED_ERROR, e.getMessage()), e);
    }
    LOGGER.debug(TokenUtils.NODE_NAME + " startRemotePublicKeyLookUp");
  }

  /**
   * Stop remote public key look up
   */
  private void stopRemotePublicKeyLookUp(){
    // The browse is null when lookup never started.
    if(KeyInfo.browse!=null) {
      KeyInfo.browse.stop();
    }
  }

  /**
   * Internal class used to handle the service browse callbacks.
   * When we see a service that is of interest, we'll try to read the public
   * key property out of it and save it for future reference
   */
  private static class BrowserMonitor implements IBrowseMonitor {
    private final String name;
    BrowserMonitor(String name) { this.name=name; }

    @Override
    public void serviceAdded(IService service, Map<String, String> watchedProperties) {
      LOGGER.debug(name + " " + service.getName() + " serviceAdded");
      updateNodePublicKeyInPublicKeyCache(service.getName(), watchedProperties);
    }

    @Override
    public void serviceRemoved(IService service) {
      LOGGER.debug(name + " " + service.getName() + " serviceRemoved");
      // Both keys of the removed node are dropped. Later tokens from that node are verified
      // through a discovery lookup.
      KeyInfo.removeNodePublicKeys(service.getName());
    }

    @Override
    public void serviceChanged(IService service, Map<String, String> newValues,Map<String, String> previousValues) {
      LOGGER.debug(name + " " + service.getName() + " serviceChanged");
      updateNodePublicKeyInPublicKeyCache(service.getName(), newValues);
    }

    @Override
    public void error(DiscoveryException cause) {
      LOGGER.error(cause.getMessage());
    }

    private void updateNodePublicKeyInPublicKeyCache(String servicename, Map<String, String> watchedProperties){
      // Callbacks without a "Public Key" property are ignored. A value that fails to parse is
      // logged and leaves the cache unchanged.
      if(watchedProperties.containsKey("Public Key")){
        try {
          KeyInfo.addPublicKey(new PublicKey(servicename, watchedProperties.get("Public Key")));
        } catch (TokenException e) {
          LOGGER.error(e.getMessage());
        }
      }
    }
  }

  @Override
  public String toString() {
    return String.format("KeyManager{keyManagerName='%s'}",keyManagerName);
  }
}
