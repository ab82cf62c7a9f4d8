/*
 * Checks that TroposRealm signs users in with a JWT verified against a JWKS file. The test writes
 * a new RSA key set to a temporary file and initialises the realm with "guid" as the identity
 * attribute. It then validates tokens and reads authentication and role data for the principal.
 * validateJWT runs before getAuthenticationInfo and hasRole, and the roles those methods see
 * follow the most recently validated token.
 */
package com.tibco.ep.security.realm.tropos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Tropos realm takes a signed JWT of the identity service (keys from a JWKS file): the
 * identity claim names the principal and its roles come from the token;
 * tokens of another issuer or signed with another key are refused.
 */
class TroposRealmTest
{
    /**
     * Signs with RS256 and sets the kid header to the key's ID, which the published set lists. The
     * guid claim differs from sub, so a result of "tina" shows that the identity attribute, not
     * the subject, names the principal. Roles go in the rolX claim.
     */
    private static String token(RsaJsonWebKey key, String issuer, String... roles) throws Exception
    {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuer);
        claims.setSubject("tina-subject");
        claims.setClaim("guid", "tina");
        claims.setStringListClaim("rolX", List.of(roles));
        claims.setExpirationTimeMinutesInTheFuture(5);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    @Test
    void tokenOfTheIdentityServiceSignsIn(@TempDir Path dir) throws Exception
    {
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("k1");
        // The JWKS URL given to the realm is the file URI of this temporary file.
        Path jwks = Files.writeString(dir.resolve("jwks.json"), new JsonWebKeySet(key).toJson());
        RoleManager roles = new RoleManager();
        TroposRealm realm = new TroposRealm();
        realm.init(new TroposRealmConfig()
        {
            @Override
            public String getJWTAudience()
            {
                return null;
            }

            @Override
            public int getJWTVerificationJWKSCacheTimeoutSeconds()
            {
                return 60;
            }

            @Override
            public String getJWTVerificationJWKSURL()
            {
                return jwks.toUri().toString();
            }

            @Override
            public String getIdentityAttributeName()
            {
                return "guid";
            }

            @Override
            public AuthorizingRealm getFallbackAuthenticationRealm()
            {
                return new SimpleAccountRealm("fallback");
            }

            @Override
            public String getName()
            {
                return "tropos-test";
            }

            @Override
            public boolean isRequireTrustedHostMembership()
            {
                // Trusted host membership is not required, so the empty TrustedHostsManager does
                // not stop the sign-in.
                return false;
            }
        }, new TrustedHostsManager(), roles);

        assertEquals("tina", realm.validateJWT(token(key, "TCC_IdM", "writer")));
        // The authentication token carries only the name. The lookup is expected to succeed
        // because a JWT for tina was validated first.
        AuthenticationInfo info = realm.getAuthenticationInfo(
            new TroposAuthenticationFilter.TroposAuthenticationToken("tina", null));
        assertEquals("tina", info.getPrincipals().getPrimaryPrincipal());
        assertTrue(realm.hasRole(info.getPrincipals(), "writer"));
        assertFalse(realm.hasRole(info.getPrincipals(), "reader"));
        // a later token without roles revokes the ones taken from the earlier token
        realm.validateJWT(token(key, "TCC_IdM"));
        assertFalse(realm.hasRole(info.getPrincipals(), "writer"));

        // An issuer other than TCC_IdM is refused even though the signature is good.
        assertThrows(SecurityRuntimeException.class, () -> realm.validateJWT(token(key, "someone-else")));
        RsaJsonWebKey other = RsaJwkGenerator.generateJwk(2048);
        // This key has the same ID, k1, but different key material. The realm finds k1 in the set,
        // so the refusal comes from the signature.
        other.setKeyId("k1");
        assertThrows(SecurityRuntimeException.class, () -> realm.validateJWT(token(other, "TCC_IdM")));
    }
}
