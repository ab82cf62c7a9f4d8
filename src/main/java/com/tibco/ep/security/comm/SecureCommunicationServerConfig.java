package com.tibco.ep.security.comm;

import java.util.Map;

/**
 * The TLS settings of the server side of a connection, with how a user name is taken from a
 * client certificate.
 */
public interface SecureCommunicationServerConfig extends SecureCommunicationConfig
{
    /** @return the subject name elements tried in order ("DN", or attribute OIDs) */
    String[] getUserNameObjectIdentifierSearchPath();

    /** @return user names by subject name element value, may be empty */
    Map<String, String> getSubjectNameElementToUserNameMapping();
}
