package com.tibco.ep.security.crypto;

import java.nio.file.Path;

/**
 * Says where the master secret of this process is kept: a file of random bytes readable only by
 * the node's user. Implementations are found through {@link java.util.ServiceLoader}.
 */
public interface FileMasterSecretRetrieverConfig
{
    /** @return the master secret file */
    Path getMasterSecretFile();
}
