/*
 * Exercises node-to-node tokens. A JWTHelper signs claims with a node's RSA private key, and
 * PublicKey parses the "<creation time>:<Base64>" form that other nodes read. Verification is
 * expected to succeed only with the matching key and an audience the node accepts.
 * DTMCustomValidator gives that audience list, and NodePublicKeys keeps a current and a previous
 * key.
 */
package com.tibco.ep.security.dtm.token;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.junit.jupiter.api.Test;

/**
 * A JWT issued with a node's key and validated with the key the node publishes; tokens for
 * another audience, from another key, or published keys that are malformed are refused.
 */
class JWTTokenTest
{
    private static final String NODE = "a.cluster1.region";

    /**
     * Builds claims JSON issued by NODE for subject alice, with a random token ID and a one-minute
     * expiry. The audience is a parameter so that a token can also be made for a group the node is
     * not in.
     */
    private static String claims(String audience)
    {
        JwtClaims c = new JwtClaims();
        c.setIssuer(NODE);
        c.setSubject("alice");
        c.setAudience(audience);
        c.setJwtId(UUID.randomUUID().toString());
        c.setIssuedAt(NumericDate.now());
        c.setExpirationTimeMinutesInTheFuture(1);
        return c.toJson();
    }

    @Test
    void issuedTokenIsValidatedWithThePublishedKey() throws Exception
    {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        JWTHelper helper = new JWTHelper(NODE, 60_000);
        String token = helper.createToken(claims("cluster1.region"), new PrivateKey(keys.getPrivate()).getPrivateKey());

        // the public key as other nodes read it from discovery: "<creation time>:<Base64 X.509>"
        PublicKey published = new PublicKey(NODE, "42:" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        assertEquals(42, published.getCreationTime());
        assertEquals("alice", helper.verifyToken(token, published.getPublicKey()).getSubject());

        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        assertThrows(InvalidJwtException.class, () -> helper.verifyToken(token, other.getPublic()));
        // This token is signed with the right key, but "elsewhere" is not in the allowed audience
        // list, so the refusal comes from the audience alone.
        String foreign = helper.createToken(claims("elsewhere"), keys.getPrivate());
        assertThrows(InvalidJwtException.class, () -> helper.verifyToken(foreign, keys.getPublic()));
        assertThrows(TokenException.class, () -> new PublicKey(NODE, "no-creation-time"));
    }

    @Test
    void audienceIsTheNodeOrAnyOfItsGroups()
    {
        // The list holds the full node name, then each suffix left after dropping a leading label,
        // with and without its dot. For example, "a.cluster1.region" gives ".cluster1.region",
        // "cluster1.region", ".region" and "region". That is why the "cluster1.region" token above
        // verifies.
        assertArrayEquals(new String[] { NODE, ".cluster1.region", "cluster1.region", ".region", "region" },
            new DTMCustomValidator(NODE).getAllowedAudienceList());
    }

    @Test
    void nodeKeepsItsPreviousKeyAcrossARotation() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        PublicKey first = new PublicKey(NODE, 1, g.generateKeyPair().getPublic().getEncoded());
        PublicKey second = new PublicKey(NODE, 2, g.generateKeyPair().getPublic().getEncoded());
        NodePublicKeys keys = new NodePublicKeys(first);
        keys.setCurrentPublicKey(second);
        // Offering first again after second is expected to leave second as the current key and
        // first as the previous one.
        keys.setCurrentPublicKey(first);
        assertEquals(second, keys.getCurrentPublicKey());
        assertEquals(first, keys.getPreviousPublicKey().get());
    }
}
