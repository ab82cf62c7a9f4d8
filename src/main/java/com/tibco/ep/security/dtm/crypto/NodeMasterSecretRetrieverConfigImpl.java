package com.tibco.ep.security.dtm.crypto;

import com.tibco.ep.security.crypto.FileMasterSecretRetrieverConfig;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 * The default DTM master secret retriever, which stores the secret in a <b>ms.bin</b> file in the DTM node install directory. The class simply identifies the location of 
 * the master secret using the configured node install directory (property: {@code com.tibco.ep.dtm.nodeInstallDirectory}).
 * 
 */
public class NodeMasterSecretRetrieverConfigImpl implements FileMasterSecretRetrieverConfig {

	/**
	 * This is not final. It is read only when an instance is built, so reassigning it affects only
	 * later instances.
	 */
	static String MASTER_SECRET_FILE = "ms.bin";

	private final Path secretFile;

	/**
	 * Create an instance of the configuration manager.
	 */
	public NodeMasterSecretRetrieverConfigImpl() {

		final String nodeInstallDir = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
		assert nodeInstallDir != null :  MessageFormat.format(DTMMessageBundle.DEFAULT_MS_RET_NO_INSTALL_DIR, "com.tibco.ep.dtm.nodeInstallDirectory");
		// The path is fixed at construction. For example, an install directory of /opt/node gives
		// /opt/node/ms.bin.
		secretFile = Paths.get(nodeInstallDir, MASTER_SECRET_FILE);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Path getMasterSecretFile() {
		return secretFile;
	}
}
