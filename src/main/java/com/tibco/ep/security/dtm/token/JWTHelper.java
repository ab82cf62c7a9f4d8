package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Helper class that uses jose4j to create, decode and verify Json Web Tokens.
 *
 */
class JWTHelper {
		
	/**
	 * Description of the 'iss' claim used in error messages.
	 */
	static final String ISSUER_CLAIM_DESCRIPTION = "Issuer";
	
	/**
	 * Description of the 'sub' claim used in error messages.
	 */
	static final String SUBJECT_CLAIM_DESCRIPTION = "Subject";
	
	/**
	 * Description of the 'jti' claim used in error messages.
	 */
	static final String TOKEN_ID_CLAIM_DESCRIPTION = "JWT ID";
	
	/**
	 * Validator used when decoding and verifying JWTs.
	 */
	private final DTMCustomValidator validator;
	
	/**
	 * This holds whole seconds, because the millisecond input is truncated. For example, 90500 ms
	 * gives 90 s.
	 */
	private final int tokenExpirationSeconds;

	JWTHelper(String nodeName, long tokenExpirationMillis) {
		validator = new DTMCustomValidator(nodeName);
		// Casting to int wraps for lifetimes beyond Integer.MAX_VALUE seconds.
		this.tokenExpirationSeconds = (int)TimeUnit.MILLISECONDS.toSeconds(tokenExpirationMillis);
	}
	/**
	 * Create a JWT token from the claims passed in and signed with the private key passed in using the RS256 algorithm.
	 * <p>
	 * Returns a compact serialised form of the JWT token. 
	 * If the signing fails a TokenException is thrown.
	 * 
	 * @param jwtClaims Claims to add to the token.
	 * @param privateKey Private RSA key to sign the token with.
	 * @return A signed JWT token in serialized form.
	 * @throws TokenException If an error is found during serialization.
	 */
	String createToken(String jwtClaims, PrivateKey privateKey) throws TokenException { 
		
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(jwtClaims);
		jws.setKey(privateKey);
		// RS256 = RSA SHA-256
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		
		try {
			return jws.getCompactSerialization();
		} 
		catch (JoseException jose) {
			throw new TokenException(MessageFormat.format(DTMMessageBundle.TOKEN_CREATION_ERROR, jose.getMessage()), jose);
		}		
	}

	/**
	 * Decode token without verifying its signature -- internal use when checking/looking for a token by string value.
	 * 
	 * @param token The serialized JWT.
	 * @return The claims contained in the token if it can be decoded correctly.
	 * @throws TokenException if there is a failure decoding the claims.
	 */
	JwtClaims decodeToken(String token) throws TokenException {
								
		try {
            // The returned claims are not authenticated, because no signature is required or
            // checked. The time, required-claim, audience and custom validator checks still apply.
            JwtConsumerBuilder jwtConsumerBuilder = getPartiallyConfiguredConsumerBuilder();
            jwtConsumerBuilder.setDisableRequireSignature();
            jwtConsumerBuilder.setSkipSignatureVerification();  
            JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
            return jwtConsumer.processToClaims(token);            
        } 
		catch (InvalidJwtException invalidJWTException) {
        	// thrown when expectations of the token are not met
        	throw new TokenException(
					MessageFormat.format(DTMMessageBundle.TOKEN_VERIFICATION_FOR_USER_ERROR, 
							getSubjectFromToken(token), invalidJWTException.getMessage()), 
					invalidJWTException);
        }
	}
	
	/**
	 * Verify a serialized token's signature and claims.
	 * <p> 
	 * The token must be signed with RS256 using the private key matching the given public key.
	 * 
	 * @param token The serialized JWT.
	 * @param publicKey The matching public key for the private key used to sign the token.
	 * @return The validated claims
	 * @throws InvalidJwtException If we are unable to validate the token.
	 */
	JwtClaims verifyToken(String token, PublicKey publicKey) throws InvalidJwtException {

		// Only RS256 is accepted. A token with any other algorithm header, including none, is
		// rejected.
		JwtConsumerBuilder jwtConsumerBuilder = getPartiallyConfiguredConsumerBuilder();
	    jwtConsumerBuilder.setVerificationKey(publicKey);
	    jwtConsumerBuilder.setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, AlgorithmIdentifiers.RSA_USING_SHA256);
		JwtConsumer jwtConsumer = jwtConsumerBuilder.build();
		
		return jwtConsumer.processToClaims(token);
	}
	
    private JwtConsumerBuilder getPartiallyConfiguredConsumerBuilder() {
    	JwtConsumerBuilder jwtConsumerBuilder = new JwtConsumerBuilder();
        // iat may be up to one lifetime in the future and up to two lifetimes in the past. For
        // example, 3600 s allows an iat up to 3600 s ahead and 7200 s old.
        jwtConsumerBuilder.setIssuedAtRestrictions(tokenExpirationSeconds, 2 * tokenExpirationSeconds);
        // Expiry may lie at most two lifetimes ahead, rounded down to whole minutes. For example,
        // 3600 s gives 120 minutes, and any lifetime under 30 s gives 0.
        jwtConsumerBuilder.setMaxFutureValidityInMinutes((int)TimeUnit.SECONDS.toMinutes(2 * tokenExpirationSeconds));
        jwtConsumerBuilder.setRequireSubject();
        jwtConsumerBuilder.setRequireIssuedAt();
        jwtConsumerBuilder.setRequireExpirationTime();
        jwtConsumerBuilder.setRequireJwtId();
        // The aud claim must match one of the node or group names built by DTMCustomValidator.
        jwtConsumerBuilder.setExpectedAudience(validator.getAllowedAudienceList());
    	jwtConsumerBuilder.registerValidator(validator);
    	return jwtConsumerBuilder;
    }
	
	String getSubjectFromToken(String token) {
		
        String user = "";
        try {
	        // we ignore any verification failures in this case
	        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
	        		.setSkipAllValidators()
	        		.setDisableRequireSignature()
	        		.setSkipSignatureVerification()
	        		.build();
	        JwtClaims claims = jwtConsumer.processToClaims(token);
	        
	        if (claims.hasClaim("sub")) {
	        	user = claims.getSubject();
	        }
        } 
        catch (InvalidJwtException | MalformedClaimException jwtException) {
        	// Ignore
        }
        
        return user;		
	}
}
