/*
 * Describes one local user (name, password, password expiration period in days, lock flag and
 * roles) and returns these through the PrincipalConfig getters. equals compares every field,
 * treating two nulls as equal and comparing roles element by element, while hashCode combines the
 * field hashes with XOR.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import java.util.Arrays;

final class Principal
        extends
        Configuration
        implements
        PrincipalConfig {
    @Mandatory
    String userName;

    @Mandatory
    String password;

    int passwordExpirationPeriodDays = 0;

    boolean locked = false;

    @Mandatory
    String[] roles;

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public int getPasswordExpirationPeriodDays() {
        return passwordExpirationPeriodDays;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public String[] getRoles() {
        // Returns the array itself, so a caller that changes its elements changes this principal's
        // roles.
        return roles;
    }

    @Override
    public boolean equals(
            Object principal) {
        // Check reference equality.
        if (principal == this) {
            return true;
        }

        // Make sure the other object exists and is of the correct type.
        if (!(principal instanceof Principal)) {
            return false;
        }

        // OK, we can cast and examine for equality.
        Principal principalObj = (Principal) principal;
        // This first check rejects the case where only one side is null. The next check compares
        // values only when both sides are non-null, and password and roles follow the same
        // two-step pattern.
        if ((principalObj.userName != null) != (userName != null)) {
            return false;
        }
        if ((principalObj.userName != null) && (!principalObj.userName.equals(userName))) {
            return false;
        }
        if ((principalObj.password != null) != (password != null)) {
            return false;
        }
        if ((principalObj.password != null) && (!principalObj.password.equals(password))) {
            return false;
        }
        if (principalObj.passwordExpirationPeriodDays != passwordExpirationPeriodDays) {
            return false;
        }
        if (principalObj.locked != locked) {
            return false;
        }
        if ((principalObj.roles != null) != (roles != null)) {
            return false;
        }
        // Arrays.equals is order-sensitive, so {"a","b"} and {"b","a"} are unequal here.
        if ((principalObj.roles != null) && (!Arrays.equals(principalObj.roles, roles))) {
            return false;
        }

        // If here, they are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Just use the hash code of each of the attributes.
        int roleHashCode;
        // XOR ignores order and cancels duplicates. For example, roles {"a","a"} hash to 0, the
        // same as null roles, which is allowed because unequal objects may share a hash.
        if (roles == null) {
            roleHashCode = 0;
        } else {
            roleHashCode = 0;
            for (int i = 0; i < roles.length; ++i) {
                roleHashCode ^= roles[i].hashCode();
            }
        }
        // Boolean.hashCode gives 1231 for true and 1237 for false, and Integer.hashCode returns
        // the day count itself.
        return (userName != null ? userName.hashCode() : 0) ^ (password != null ? password.hashCode() : 0) ^
                Boolean.hashCode(locked) ^ Integer.hashCode(passwordExpirationPeriodDays) ^ roleHashCode;
    }
}
