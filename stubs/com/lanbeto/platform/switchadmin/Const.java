// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchadmin;

/** Names the administration service uses to find the authenticator. */
public final class Const {
    private Const() {
    }

    public static String AuthenticatorName() {
        return "DTMAdminAuthenticator";
    }

    public static String AuthenticatorNameFieldName() {
        return "name";
    }

    public static String AuthenticatorKeyName() {
        return "ByName";
    }
}
