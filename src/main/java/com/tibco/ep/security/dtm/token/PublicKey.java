/*
 * Pairs a node's RSA verification key with the node name and the key's creation time, built from
 * raw X.509 bytes or from the published text. Both constructors decode through decode, which turns
 * JDK key errors into IllegalArgumentException; the text constructor maps every such failure to a
 * TokenException naming the node, while the byte constructor lets it propagate. Instances are
 * immutable, and NodePublicKeys orders them by creation time.
 */
package com.tibco.ep.security.dtm.token;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Base64;

import com.tibco.ep.security.dtm.DTMMessageBundle;

/**
 * The public key with which a node's tokens are verified, as published by the node: its RSA key,
 * the node, and when the key was made.
 */
final class PublicKey
{
    private final String nodename;
    private final long creationTime;
    private final java.security.PublicKey publicKey;

    /**
     * @param nodename     the node
     * @param creationTime when the key was made
     * @param encoded      the X.509 encoding of the RSA key
     */
    PublicKey(String nodename, long creationTime, byte[] encoded)
    {
        this.nodename = nodename;
        this.creationTime = creationTime;
        this.publicKey = decode(encoded);
    }

    /**
     * @param nodename  the node
     * @param published the published form {@code <creation time>:<Base64 X.509 key>}
     * @throws TokenException if the published form is malformed
     */
    PublicKey(String nodename, String published) throws TokenException
    {
        // A null text gets -1 and takes the same malformed path as a text with no colon.
        int colon = published == null ? -1 : published.indexOf(':');
        this.nodename = nodename;
        try
        {
            if (colon < 0)
            {
                throw new IllegalArgumentException(published);
            }
            // Splits at the first colon: "42:<Base64>" gives creation time 42; a non-numeric
            // prefix throws NumberFormatException, a subclass of IllegalArgumentException, so it
            // is caught below.
            this.creationTime = Long.parseLong(published.substring(0, colon));
            // Bad Base64 throws IllegalArgumentException from the decoder, and bytes that are not
            // an X.509 RSA key fail in decode the same way.
            this.publicKey = decode(Base64.getDecoder().decode(published.substring(colon + 1)));
        }
        catch (IllegalArgumentException e)
        {
            throw new TokenException(MessageFormat.format(DTMMessageBundle.TOKEN_PUBLIC_KEY_MALFORMED, nodename), e);
        }
    }

    private static java.security.PublicKey decode(byte[] encoded)
    {
        try
        {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        }
        catch (GeneralSecurityException e)
        {
            // Making the error unchecked lets both constructors treat a bad key as bad input.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    String getNodename()
    {
        return nodename;
    }

    long getCreationTime()
    {
        return creationTime;
    }

    java.security.PublicKey getPublicKey()
    {
        return publicKey;
    }

    @Override
    public String toString()
    {
        // Shows the node and creation time only, never the key itself.
        return "public key of " + nodename + " made " + creationTime;
    }
}
