package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.token.IToken;

/**
 * A JSON Web Token held in its serialized form, together with a revocation flag.
 *
 */
final class JWTToken implements IToken {
	
	private final String m_token;
	/**
	 * Revocation is a flag on this instance only. The externalized string is the same before and
	 * after revoke().
	 */
	private boolean m_revoked;
	
	JWTToken(String token){
		m_token = token;
		m_revoked = false;
	}

	@Override
	public String externalize(){
		return m_token;
	}

	/**
	 * Marks this token as revoked.
	 */
	@Override
	public void revoke() {
		m_revoked = true;
	}

	@Override
	public boolean isRevoked() {
		return m_revoked;
	}
}
