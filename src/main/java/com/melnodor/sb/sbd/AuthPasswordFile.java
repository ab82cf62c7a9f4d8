/*
 * Authenticates users against a colon-separated password file and grants access when one of a
 * user's roles covers the role a command needs. The constructor reads the file path and the
 * optional admin credentials from the configuration, and it verifies that the admin pair may run
 * the shutdown command. Each check compares the file's modification time with the time of the last
 * load, and rereads the whole file into the shared entries map when they differ, so edits take
 * effect without a restart. Lookups key on "user:hexMD5(password)". A failed match is retried
 * after decrypting the password as cipher text.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.client.internal.Role;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.InternalProperties;
import com.melnodor.sb.xmlrpc.AuthenticationException;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthPasswordFile implements AuthService
{
    public final static String OLDNAME = "sb-password-file";
    private final File passwordFile;

    /**
     * One parsed line of the file: the "user:hash" lookup key and the roles it grants, in the
     * order the file lists them.
     */
    private class Entry
    {
        String namePassword;
        List<Role> roles = new ArrayList<Role>();
    }

    /**
     * Maps "user:hash" keys to entries, and is replaced wholesale on each reload. It is a
     * ConcurrentHashMap so that lookups in checkAuth can run while another thread reloads.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    /**
     * Modification time of the file at the last successful load. The value 0 means nothing has
     * been loaded yet, which forces a load on the next check as long as the file exists.
     */
    private long lastModificationTime = 0;
    private final String adminUser;
    private final String adminPassword;

    AuthPasswordFile(ConfFile confFile) throws StreamBaseException
    {
        // When there is no filepath setting, the default sbpasswd file under the installation's
        // etc directory is used.
        String fileName = confFile.getParameter((String)null, new String[] { "authentication", "filepath", });
        if (fileName == null)
        {
            passwordFile = new File(new File(InternalProperties.StreamBase.HOME, "etc"), "sbpasswd");
            Msg.debug("No auth password file setting, using default: {0}", passwordFile);
        }
        else
        {
            passwordFile = new File(fileName);
            Msg.debug("Using password file: {0}", passwordFile);
        }

        // Fails at construction if the file cannot be read, instead of failing later on the first
        // login.
        if (! passwordFile.canRead())
            throw new AuthenticationException(Msg.format("Unable to read password file \"{0}\"", passwordFile.getAbsolutePath()));

        adminUser = confFile.getParameter((String)null, new String[] { "authentication", "adminuser" });
        adminPassword = confFile.getParameter((String)null, new String[] { "authentication", "adminpassword" });
        
        // Admin credentials are verified only when both are present. That first hasPermission call
        // also performs the initial file load, so passwordFile must already be assigned at this
        // point.
        if (adminUser != null && adminPassword != null)
        {
           assert Role.SBAdmin.hasRole(XmlRpcCommands.SHUTDOWN.getRole());
           // The shutdown command serves as the probe, so the admin user needs a role that covers
           // that command's role, as the assertion above expects SBAdmin to do.
           if (! hasPermission(null, adminUser, adminPassword, XmlRpcCommands.SHUTDOWN, null))
               throw new AuthenticationException("Unable to authenticate adminuser/adminpassword supplied in config file");
        }

        Msg.notice("Basic Authentication is enabled");
    }

    /**
     * Parses into a fresh map and swaps it in only after the whole file has been read. An I/O
     * error therefore leaves the previous entries and timestamp in place, and the next check tries
     * again.
     */
    private void loadPasswordFile() throws AuthenticationException
    {
        // The timestamp is taken before reading, so a change made during the read will differ from
        // the stored value and trigger another reload later.
        long currentLastMod = passwordFile.lastModified();
        Map<String, Entry> newEntries = new HashMap<String, Entry>();
        FileReader freader = null;
        BufferedReader breader = null;
        try
        {
            freader = new FileReader(passwordFile);
            breader = new BufferedReader(freader);
            String row;
            int lineNum = 0;
            while ((row = breader.readLine()) != null)
            {
                // Each line must have exactly three fields, name:hash:roles, and lines with any
                // other count are logged and skipped. Because split drops trailing empty strings,
                // "bob:ab12:" has only two fields and is skipped. "bob:ab12:SBAdmin, X" gives key
                // "bob:ab12" with SBAdmin, and X is dropped with a warning if it is not a Role
                // name.
                String[] record = row.split(":");
                if (record.length == 3)
                {
                    Entry entry = new Entry();
                    entry.namePassword = record[0] + ":" + record[1];
                    // A repeated name:hash pair replaces the earlier entry, so only the roles on
                    // the last such line count.
                    newEntries.put(entry.namePassword, entry);
                    String[] roles = record[2].split(",");
                    for (String role : roles)
                    {
                        try
                        {
                            // Role names are trimmed, so spaces after the commas are allowed.
                            entry.roles.add(Role.valueOf(role.trim()));
                        }
                        catch (IllegalArgumentException e)
                        {
                            Msg.warn(Msg.format("ignoring unknown role: {0} at line: {1} in password file: {2}",
                                                role, lineNum, passwordFile));
                        }
                    }
                }
                else
                {
                    Msg.debug2(Msg.format("ignoring line: {0} in password file: {1}: {2}",
                                          lineNum, passwordFile, row));
                }
                lineNum++;
            }

            // The timestamp and the map contents are updated together while holding the map's
            // lock.
            synchronized (entries)
            {
                lastModificationTime = currentLastMod;
                entries.clear();
                entries.putAll(newEntries);
            }
        }
        catch (FileNotFoundException e)
        {
            throw new AuthenticationException(
                                                    Msg.format("Unable to open password file: {0}", passwordFile.getAbsolutePath()), e);
        }
        catch (IOException e)
        {
            throw new AuthenticationException(
                Msg.format("Error processing password file: {0}", passwordFile.getAbsolutePath()), e);
        }
        finally
        {
            Util.close(breader);
            Util.close(freader);
        }
    }

    /**
     * Reloads first if the file's modification time has changed. Access is granted when any listed
     * role either equals the required role or, through hasRole, covers it.
     */
    private boolean checkAuth(String usernamePassword, Role roleRequired) throws AuthenticationException
    {
        long currentLastMod = passwordFile.lastModified();
        if (currentLastMod != lastModificationTime)
            loadPasswordFile();

        Msg.debug2("looking up: {0}", usernamePassword);
        Entry entry = entries.get(usernamePassword);
        if (entry == null)
        {
            Msg.debug2("username/password: Not found");
            return false;
        }

        for (Role role : entry.roles)
        {
            Msg.debug2("checking role {0} for: required role {1}", role, roleRequired);
            if (roleRequired.equals(role)) return true;
            if (role.hasRole(roleRequired)) return true;
        }

        Msg.debug2("Role check failed");
        return false;
    }

    /**
     * A null username, password or command always denies access. The password is first hashed as
     * given. If that fails, it is decrypted by the master secret manager and hashed again. A
     * decryption failure denies access instead of throwing.
     */
    public boolean hasPermission(InetAddress remoteAddress, String username, String password, XmlRpcCommands command, List<String> additionalParams) throws AuthenticationException
    {
        Msg.debug2("hasPermission user: {0} password: {1} command {2}, params {3}", username,
                   password == null ? "null" : "********", command, additionalParams);
        if (username == null || password == null || command == null)
        {
            Msg.debug(Msg.format("Auth failing because of null value: username={0} password={1} command={2}",
                                 username == null ? "null" : username,
                                 password == null ? "null" : "********",
                                 command    == null ? "null" : command.getRole() ));
            return false;
        }

        if (checkAuth(username + ":" + Util.toHexString(getDigest(password)), command.getRole()))
        {
            return true;
        }

        // Failed with clear text version, so presumably here should be a cipher text version
        Msg.debug2( Msg.format("Auth failed clear text, trying cipher text for username={0}", username) );
        String clearText;
        try
        {
            clearText = MasterSecretManager.getInstance().decryptKnownCurrentOrLegacy(password);
        }
        catch(SecurityRuntimeException e)
        {
            Msg.debug(e);
            return false;
        }

        return checkAuth(username + ":" + Util.toHexString(getDigest(clearText)), command.getRole());
    }

    /**
     * Returns the MD5 digest of the password's bytes in the platform default charset. Stored
     * hashes for non-ASCII passwords must therefore have been made with that same encoding.
     */
    private byte[] getDigest(String password) throws AuthenticationException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new AuthenticationException(e);
        }
        md.update(password.getBytes());
        return md.digest();
    }

    public StreamBaseURI rewriteURI(StreamBaseURI baseURI) throws URIException
    {
	if(adminUser == null || adminPassword == null)
	{
	    return baseURI;
	}
	return new StreamBaseURI(Msg.format("{0};{1}={2};{3}={4}", baseURI.toString(), 
	                                     "user", 
	                                     adminUser, 
	                                     "password", 
	                                     adminPassword));
    }
    
    /**
     * Drops the cached entries but keeps the stored timestamp. No reload happens, so lookups fail,
     * until the file's modification time changes or reset is called.
     */
    public void close()
    {
        entries.clear();
    }

    /**
     * Zeroing the timestamp as well forces the next check to reread the file.
     */
    public void reset()
    {
        lastModificationTime = 0;
        entries.clear();
    }
}
