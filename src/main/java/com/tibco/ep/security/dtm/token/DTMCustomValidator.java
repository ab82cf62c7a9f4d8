package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.jwt.consumer.Validator;

/**
 * A verifier for an issued JWT. Responsible for checking that the subject, issuer
 * and JWT ID claims are present and not empty.
 *
 */
class DTMCustomValidator implements Validator {

	private final String m_nodeName;
	private final String [] m_audienceList;

	/**
	 * @param nodeName Name of the Node that the validator will run on.
	 */
	DTMCustomValidator( String nodeName){
		// The node name needs a dot that is neither its first nor its last character, as in "a.b".
		// These assertions enforce that only when assertions are enabled.
		m_nodeName = nodeName;
		
		int lastDotIndex = m_nodeName.lastIndexOf(".");
		assert lastDotIndex > 0 : m_nodeName;
		assert lastDotIndex < (m_nodeName.length() - 1) : m_nodeName;
		
		m_audienceList = setAllowedAudienceList();
	}
	
	/**
	 * Generate a list of accepted 'audience' values for this node.
	 * 
	 * A valid audience claim will be either the name of this node or
	 * the name of any of the groups that this node belongs to, each group
	 * both with and without its leading dot.
	 * 
	 * @return A generated list of values to use to match the audience value.
	 */
	private String [] setAllowedAudienceList() {		
		// Each suffix that starts at a dot is added both with and without that dot. For example,
		// "n.g1.g2" gives "n.g1.g2", ".g1.g2", "g1.g2", ".g2" and "g2".
		List<String> audienceList = new ArrayList<String>();
		audienceList.add(m_nodeName);
		
		int dotIndex = m_nodeName.indexOf(".");
		assert dotIndex > 0 : m_nodeName;
		
		String nodeGroup = m_nodeName.substring(dotIndex);
		while (true) {
			assert nodeGroup.startsWith("."); 
			audienceList.add(nodeGroup);
			nodeGroup = nodeGroup.substring(1); // remove '.'
			audienceList.add(nodeGroup);
			dotIndex = nodeGroup.indexOf(".");
			if (dotIndex < 0) {
				break;
			}			
			nodeGroup = nodeGroup.substring(dotIndex);
		}
		
		return audienceList.toArray(new String[0]);
	}
	
	/**
	 * Helper to access list of allowed audience values for JWTs.
	 * 
	 * @return List of values to use to match the audience value.
	 */
	String [] getAllowedAudienceList() {
		// The internal array itself is returned, not a copy, so callers must not modify it.
		return m_audienceList;
	}
	
	/**
	 * Custom verification on an issued JWT. Responsible for checking that the
	 * subject, issuer and JWT ID claims are present and not empty.
	 * <p>
	 * Throws an exception if any of them is missing or empty.
	 *
	 * @param jwtContext The JWT context, for this purpose only the JWT claims are used.
	 * @return null -- means no error.
	 * @throws MalformedClaimException when one of the claims is invalid or missing.
	 */
	@Override
	public String validate(JwtContext jwtContext) throws MalformedClaimException {

		JwtClaims claims = jwtContext.getJwtClaims();

		// An absent subject is treated like an empty one, and both produce the empty-claim error.
		String subject = "";
		if (claims.hasClaim("sub")) {
			subject = claims.getSubject();
		}
		if (0 == subject.length()) {
			throwEmptyClaim(JWTHelper.SUBJECT_CLAIM_DESCRIPTION, "sub");
		}
		
		// Unlike sub and jti, an absent issuer has its own missing-claim message, checked before
		// the empty check.
		if (!claims.hasClaim("iss")) {
			throw new MalformedClaimException(
					MessageFormat.format(DTMMessageBundle.TOKEN_MISSING_HEADER_ERROR, 
							JWTHelper.ISSUER_CLAIM_DESCRIPTION, 
							"iss"));
		}
		// isn't required to match to this node
		if (0 == claims.getClaimValueAsString("iss").length()) {
			throwEmptyClaim(JWTHelper.ISSUER_CLAIM_DESCRIPTION, "iss");
		}
		
		// An absent JWT ID is treated like an empty one.
		String tokenId = "";
		if (claims.hasClaim("jti")) {
			tokenId = claims.getClaimValueAsString("jti");
		}
		if (0 == tokenId.length()) {
			throwEmptyClaim(JWTHelper.TOKEN_ID_CLAIM_DESCRIPTION, "jti");
		}
		
		// null means no error, see interface.
		return null; 
	}
	
	private void throwEmptyClaim(String claimDescription, String claimName) throws MalformedClaimException {
		throw new MalformedClaimException(MessageFormat.format(DTMMessageBundle.TOKEN_EMPTY_CLAIM_ERROR, claimDescription,claimName));
	}
}
