package com.tibco.ep.security.dtm.token;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ResourceUnavailableException;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TokenManager signs and verifies tokens based on JWT tokens and asymmetric key pairs.
 *
 * <p>When signing a token, it uses the current key pair to sign the token.
 *
 * <p>When verifying a token, it checks all cached public keys of the issuer of the token.
 * If a public key cannot be found or the token cannot be verified by a given public key,
 * it will pull the latest public key from the service discovery and use it to verify the token.
 *
 * When verifying a token fails, a TokenException will be thrown.
 */
public final class TokenManager
{
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);
  static final String TEST_METHOD_WITH_SYSTEM_TOKEN_MANAGER_ERROR = "%s cannot be used with the node's TokenManager";
  /**
   * The counter is static, so token IDs from different TokenManager instances in the same
   * millisecond still differ.
   */
  private static final AtomicInteger m_requestCounter=new AtomicInteger(0);
  /** The node name of the current node. */
  private final String nodeName;

  /** The expiration time of this token in milliseconds. */
  private final long tokenExpirationMilliSeconds;
  private final JWTHelper jwtHelper;

  /**
   * Creates a new {@link TokenManager} for the node in which this code is running.
   */
  public TokenManager() {
    nodeName=System.getProperty("com.lanbeto.platform.node.name");
    tokenExpirationMilliSeconds=TokenUtils.TOKEN_EXPIRATION_MILLISECONDS;
    jwtHelper=new JWTHelper(nodeName, tokenExpirationMilliSeconds);
  }

  /**
   * Creates a new {@link TokenManager} with the specified parameters.
   * @param nodeName The name of the node
   * @param tokenExpirationMilliSeconds The expiration time of tokens in milliseconds
   */
  TokenManager(String nodeName, long tokenExpirationMilliSeconds)
  {
    // The test constructor is refused in the administration engine, but only when assertions are
    // enabled.
    assert !TokenUtils.ENGINE_NAME.equals("System::administration") :
      String.format(TEST_METHOD_WITH_SYSTEM_TOKEN_MANAGER_ERROR, "Constructor");
    this.nodeName = nodeName;
    this.tokenExpirationMilliSeconds = tokenExpirationMilliSeconds;
    jwtHelper = new JWTHelper(nodeName, tokenExpirationMilliSeconds);
  }

  /**
   * Generate unique ID for a JWT token.
   * Currently, we're generating it as 'node name' + ":" + 'current time stamp in millisecond' + ":" + 'sequence number'.
   * @return The unique token ID.
   */
  private String generateTokenId() {
    // A token ID looks like "<node>:<millis>:<n>", where n rises by one per ID in this JVM.
    return nodeName + ":" + System.currentTimeMillis() + ":" + m_requestCounter.incrementAndGet();
  }

  /**
   * Create a token using the specified subject and audience.
   *
   * @param subject The subject of the token
   * @param audience The audience of the token
   * @return The created token
   */
  String createToken(
    final String subject,
    final String audience
  ) throws TokenException {
    return createToken(nodeName, subject, audience);
  }

  /**
   * Create a token using the specified the issuer, subject and audience.
   * @param issuer The issuer of the token.
   * @param subject The subject of the token.
   * @param audience The audience of the token.
   * @return The created token.
   * @throws TokenException
   */
  String createToken(
    final String issuer,
    final String subject,
    final String audience
  ) throws TokenException {
    assert (issuer != null):this;
    assert (subject != null):this;
    assert (audience != null):this;
    LOGGER.debug("Creating token for user {}", subject);
    final JwtClaims jwtClaims = new JwtClaims();
    jwtClaims.setIssuer(issuer);
    jwtClaims.setSubject(subject);
    jwtClaims.setAudience(audience);
    jwtClaims.setJwtId(generateTokenId());
    jwtClaims.setIssuedAt(NumericDate.fromMilliseconds(System.currentTimeMillis()));
    // The lifetime equals the key rotation period. A token signed just before a rotation therefore
    // stays verifiable through the issuer's previous key.
    jwtClaims.setExpirationTime(NumericDate.fromMilliseconds(System.currentTimeMillis() + tokenExpirationMilliSeconds));
    // The signature always uses this node's private key, whatever the issuer. Verification picks
    // keys by the issuer claim.
    return jwtHelper.createToken(
            jwtClaims.toJson(),
            KeyManager.getKeyManager(LockMode.READLOCK).getPrivateKey().getPrivateKey());
  }

  /**
   * Verify a token and get its subject.
   * @param token The token to be verified.
   * @return The subject of the token
   * @throws TokenException If the token cannot be verified.
   */
  public String verifyToken(String token) throws TokenException {
    try {
      return verify(token).getSubject();
    }
    catch (MalformedClaimException e){
      // A subject that cannot be read from verified claims is turned into an unchecked exception.
      throw new IllegalStateException("should not happen, " + e.getMessage());
    }
  }

  /**
   * Verify this token and get a JWT claim.
   * @param token The JWT claim to be verified.
   * @return The JWT claim object for the given token
   * @throws TokenException If the token cannot be verified
   */
  JwtClaims verify(String token) throws TokenException {
    try {
      // The claims are decoded before any signature check, only to learn the issuer whose keys to
      // try. Only claims from a successful verification are returned.
      JwtClaims jwtClaims = jwtHelper.decodeToken(token);
      String subject = jwtClaims.getSubject();
      String issuer = jwtClaims.getIssuer();
      Optional<JwtClaims> verifiedTokenData = verifyTokenByCachedPublicKey(token, jwtClaims.getIssuer());
      if(verifiedTokenData.isPresent()) {
        return verifiedTokenData.get();
      }
      // This path runs when the issuer is not cached or no cached key verifies. The lookup also
      // refreshes the cache.
      verifiedTokenData = verifyTokenByLookupPublicKey(token, jwtClaims.getSubject(), jwtClaims.getIssuer());
      if(!verifiedTokenData.isPresent()) {
        throw new TokenException(MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_NOT_FOUND_ERROR, subject, issuer));
      }
      return verifiedTokenData.get();
    }
    catch (MalformedClaimException e){
      throw new IllegalStateException("should not happen, " + e.getMessage());
    }
  }

  /**
   * Verify the token by the cached public keys.
   * @param token The token to be verified.
   * @param issuer The issuer of the token.
   * @return The JWTClaims contained in the token.
   */
  private Optional<JwtClaims> verifyTokenByCachedPublicKey(String token, String issuer) {
    Optional<JwtClaims> jwtClaims;
    KeyManager keyManager = KeyManager.getKeyManager(LockMode.READLOCK);
    PublicKey publicKey = keyManager.getNodeCurrentPublicKey(issuer);
    if(publicKey!=null) {
      jwtClaims = verifyTokenByPublicKey(token, publicKey.getPublicKey());
      if(jwtClaims.isPresent()){
        return jwtClaims;
      } else { // use previous public key to verify token
        // The previous key is tried only after the current one fails. It covers tokens signed
        // before the issuer's last rotation.
        publicKey = keyManager.getNodePreviousPublicKey(issuer);
        if(publicKey!=null) {
          return verifyTokenByPublicKey(token, publicKey.getPublicKey());
        }
      }
    }
    // An issuer missing from the cache yields empty here without any check.
    return Optional.empty();
  }

  /**
   * If the cached public key fails to verify the token, the latest public key
   * will be pulled from the service discovery and used to verify the token.
   * @param token The token to be verified.
   * @param subject The subject of the token.
   * @param issuer The issuer of the token.
   * @return Return the JWTClaims contained in the token, none if it cannot be verified.
   * @throws TokenException If the public key cannot be retrieved.
   */
  Optional<JwtClaims> verifyTokenByLookupPublicKey(String token, String subject, String issuer) throws TokenException {
    try {
      // check whether this token has a valid signature from the issuer of this token
      Lookup lookup = ContextFactory.createLookup();
      HashMap<String, String> filters = new HashMap<>();
      filters.put("name", issuer);
      filters.put("type", "node");
      Optional<IService> lookupResult = lookup.discoverService(Optional.of(filters));
      if ( ! lookupResult.isPresent()) {
        // A missing service yields empty, which verify turns into a TokenException. Discovery
        // errors are thrown directly.
        return Optional.empty();
      }

      IService nodeService = lookupResult.get();
      Optional<String> publicKeyProperty = nodeService.getProperty("Public Key");
      if (publicKeyProperty.isPresent()) {
        // verify token with the public key.
        PublicKey publicKeyFromServiceDiscovery = new PublicKey(issuer, publicKeyProperty.get());
        // The fetched key replaces the cached current key before verification, so the cache is
        // updated even if the token then fails.
        KeyManager.getKeyManager(LockMode.WRITELOCK).savePublicKey(publicKeyFromServiceDiscovery);
        return verifyTokenByPublicKey(token, publicKeyFromServiceDiscovery.getPublicKey());
      }
    } catch (ResourceUnavailableException | DiscoveryException e) {
      LOGGER.info("Unable to retrieve public key for {}", issuer, e);
      throw new TokenException(MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_NOT_FOUND_ERROR, subject, issuer), e);
    }
    return Optional.empty();
  }

  /**
   * Verify token with an RSA public key
   * @param token The token to be verified
   * @param publicKey The RSA public key
   * @return The JWTClaims object of the verified token, none if the token cannot be verified
   */
  private Optional<JwtClaims> verifyTokenByPublicKey(String token, java.security.PublicKey publicKey) {
    try {
      // A failed check yields empty so the caller can try the next key.
      return Optional.of(jwtHelper.verifyToken(token, publicKey));
    } catch (InvalidJwtException e) {
      LOGGER.info("verify token with publicKey {} fail: {}", publicKey, e.getMessage());
    }
    return Optional.empty();
  }

  @Override
  public String toString() {
    return "TokenManager{" +
      "nodeName='" + nodeName +
      ", tokenExpirationMilliSeconds=" + tokenExpirationMilliSeconds +
      '}';
  }
}
