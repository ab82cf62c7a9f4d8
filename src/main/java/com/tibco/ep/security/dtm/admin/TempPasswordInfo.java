/*
 * Loads a user name and a password hash once, at construction, from a two-line file in the node
 * install directory. It uses them to authenticate and authorize that single user. exists reports
 * whether the file was read. authenticate compares the user name and then verifies the password
 * against the stored hash. isPermittedToExecute allows any command to that user name alone. All
 * fields are final, and a missing file leaves both credential fields null so every check returns
 * false.
 */
package com.tibco.ep.security.dtm.admin;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.dtm.realm.local.CredentialHasher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all temporary password file actions.
 * 
 */
final class TempPasswordInfo {
	
	/**
	 * Name of temporary password file.
	 */
	static final String TEMP_PASSWORD_FILE = "temp-passwd.txt";

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(TempPasswordInfo.class);

	/**
	 * Null only when the file is absent; set together with hashedPassword from the file's first
	 * and second lines.
	 */
	private final String userName;
	private final String hashedPassword;
	private final Path passwordFile;
	private final CredentialHasher credentialHasher = new CredentialHasher();

	TempPasswordInfo() throws SecurityRuntimeException {

		// The node install directory property must be set; the assert checks this only when
		// assertions are enabled.
		final String installDirStr = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
		assert installDirStr != null :  MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "com.tibco.ep.dtm.nodeInstallDirectory");
		passwordFile = Paths.get(installDirStr).resolve(TEMP_PASSWORD_FILE);
		// A missing file is not an error; it just leaves the user name and hash null.
		if (Files.exists(passwordFile)) {
			DEBUG_LOGGER.trace("loading temporary password file \"{}\"", passwordFile);

			try {
				List<String> lines = Files.readAllLines(passwordFile);
				// Exactly two lines are accepted; for example, a blank line after the hash gives
				// three lines and is rejected as malformed.
				if (lines.size() != 2) {
					throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.TEMP_PASSWORD_FILE_MALFORMED, passwordFile));
				}
				userName = lines.get(0);
				hashedPassword = lines.get(1);
			}
			catch (IOException e) {
				// Read failures are reported with the same malformed-file message, with the
				// IOException kept as the cause.
				throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.TEMP_PASSWORD_FILE_MALFORMED, passwordFile), e);
			}
		}
		else {
			userName = null;
			hashedPassword = null;
		}
	}

	boolean exists() {

		// True exactly when the file was loaded, since both fields are either set or null
		// together.
		return hashedPassword != null;
	}

	boolean authenticate(String userName, String password, String sourceAddr) {

		assert userName != null :  MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
		assert password != null :  MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

		DEBUG_LOGGER.trace("authenticating \"{}\" from \"{}\" with DTM admin authenticator using temporary password file \"{}\"", userName, sourceAddr, passwordFile);

		// check user name first
		if (this.userName == null) {
			DEBUG_LOGGER.debug("password file \"{}\" does not exist, authentication failed", passwordFile);
			return false;
		}
		// Exact, case-sensitive match against the file's single user name; any other user fails
		// before the hash is touched.
		if (!this.userName.equals(userName)) {
			DEBUG_LOGGER.debug("user name \"{}\" does not match temporary password file user name \"{}\", authentication failed", userName, this.userName);
			return false;
		}
		// check password
		try {
			// CredentialHasher checks the supplied password, as a char array, against the stored
			// hash.
			if (credentialHasher.verifyCredential(password.toCharArray(), hashedPassword)) {
				return true;
			}
			else {
				DEBUG_LOGGER.debug("password does not match temporary password, authentication failed");
				return false;
			}
		}
		catch (SecurityRuntimeException e) {
			// A verification error is logged and treated as a failed login instead of propagating
			// to the caller.
			DEBUG_LOGGER.debug("error verifying password: {}", LoggingHelpers.throwableToString(e, true, null));
			return false;
		}
	}

	/**
	 * Grants every command on every target to the file's user; targetName and commandName only
	 * appear in log messages.
	 */
	boolean isPermittedToExecute(String userName, String targetName, String commandName) {

		assert userName != null :  MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
		assert targetName != null :  MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "targetName");
		assert commandName != null :  MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "commandName");

		if (this.userName == null) {
			DEBUG_LOGGER.debug("password file \"{}\" does not exist, user \"{}\" is not permitted to execute command \"{} {}\"", passwordFile, userName, commandName, targetName);
			return false;
		}

		if (!this.userName.equals(userName)) {
			DEBUG_LOGGER.debug("user \"{}\" is not permitted by temp password file to execute command \"{} {}\"", userName, commandName, targetName);
			return false;
		}

		DEBUG_LOGGER.trace("admin authenticator returns success for temp password file based execute permission query of \"{}\" of \"{} {}\"", userName, commandName, targetName);

		return true;
	}

}
