// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;

/**
 * Checks the users and commands of the administration service. The service uses the one
 * authenticator named {@link Const#AuthenticatorName()}: {@link #check} authenticates and then
 * checks the permission to run a command.
 */
@Managed
@Key(name = "ByName", fields = {"name"}, unique = true)
public abstract class Authenticator {
    /** Authenticator name. */
    protected final String name;
    /** Realm that authenticates administration users. */
    protected String adminRealmName;
    /** When false the authenticator does not check users; starts enforced. */
    protected boolean enabled = true;

    protected Authenticator(String name) {
        this.name = name;
        StandIn.register(this);
    }

    public abstract boolean authenticate(String userName, String password, String sourceAddr);

    public abstract boolean authenticateToken(String token, String sourceAddr);

    public abstract boolean isPermittedToExecute(String userName, String targetName, String commandName);

    public abstract boolean roleHasResourceWithExecute(String targetName, String commandName);

    public abstract String getCurrentAuthenticatedPrincipal();

    /** @return true when the user authenticates and may run the command of the target */
    public static boolean check(String userName, String password, String sourceAddr, String targetName,
            String commandName) {
        for (Authenticator a : ManagedObject.extent(Authenticator.class)) {
            if (a.name.equals(Const.AuthenticatorName())) {
                return a.authenticate(userName, password, sourceAddr)
                    && a.isPermittedToExecute(userName, targetName, commandName);
            }
        }
        return false;
    }
}
