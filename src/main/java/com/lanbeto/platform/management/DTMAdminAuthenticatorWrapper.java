/*
 * Authenticates a user name and password, given directly or taken from a JAAS Subject, against the
 * switchadmin Authenticator found by a key query on its configured name. When a transaction is
 * already active the lookup and check run inline and a failure is thrown at once. Otherwise the
 * same steps run inside a new Transaction, and a failure is carried out through a one-element
 * array and thrown after execute returns. If no Authenticator record matches, authenticate returns
 * without error.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.switchadmin.Const;

import java.security.Principal;
import java.text.MessageFormat;

import javax.security.auth.Subject;

/**
 * This class represents an authenticator which wraps the authentication
 * performed for JMX.
 */
final class DTMAdminAuthenticatorWrapper
{
    /** user name to authenticate */
    private final String userName;
    /** password of the user to authenticate */
    private final String password;

    /** create using a user name and password argument */
    DTMAdminAuthenticatorWrapper(String userName, String password)
    {
        this.userName = userName;
        this.password = password;
    }

    /** create using a Subject argument. */
    DTMAdminAuthenticatorWrapper(Subject subject)
    {
        // Only the first principal's name is used; an empty principal set makes next() throw
        // NoSuchElementException.
        this.userName = subject.getPrincipals().iterator().next().getName();
        // The first public credential must be a String, or the cast throws ClassCastException; an
        // empty credential set makes next() throw NoSuchElementException.
        this.password = (String)(subject.getPublicCredentials().iterator().next());
    }

    /**
     *  Authenticate the userName and password using the configured Authenticator.
     *  Runs in the current transaction if one is active, otherwise in a new one.
     */
     void authenticate()
         throws SecurityException
     {
        // A one-element array lets the anonymous Transaction subclass below, which can only
        // capture effectively final locals, hand a failure back to this method.
        final SecurityException[] returnedEx = new SecurityException[1];

        // When a transaction is already active, the query and check run in it directly; otherwise
        // a new Transaction is started in the else branch.
        if (Transaction.isActive())
        {
            com.lanbeto.platform.KeyManager<com.lanbeto.platform.switchadmin.Authenticator > keyManager =
                new com.lanbeto.platform.KeyManager<com.lanbeto.platform.switchadmin.Authenticator>();
            KeyQuery<com.lanbeto.platform.switchadmin.Authenticator> keyQuery =
                keyManager.createKeyQuery(com.lanbeto.platform.switchadmin.Authenticator.class,
                                      Const.AuthenticatorKeyName());
            KeyFieldValueList keyFieldValueList =
                new KeyFieldValueList();
            keyFieldValueList.add(Const.AuthenticatorNameFieldName(),
                                  Const.AuthenticatorName());
            keyQuery.defineQuery(keyFieldValueList);
            com.lanbeto.platform.switchadmin.Authenticator auth =
                keyQuery.getSingleResult(LockMode.READLOCK);

            // A null result means no Authenticator matched the configured name, so the check is
            // skipped and the call succeeds.
            if (auth != null)
            {
                if (!auth.authenticate(this.userName, this.password, null))
                {
                    throw new SecurityException(MessageFormat.format("ERROR: authentication of [{0}] failed.", this.userName));
                }
            }
        }
        else
        {
            new Transaction("JMX authentication of \"" + this.userName + "\"")
            {
                protected void run()
                    throws Rollback
                {
                    com.lanbeto.platform.KeyManager<com.lanbeto.platform.switchadmin.Authenticator > keyManager =
                        new com.lanbeto.platform.KeyManager<com.lanbeto.platform.switchadmin.Authenticator>();
                    KeyQuery<com.lanbeto.platform.switchadmin.Authenticator> keyQuery =
                        keyManager.createKeyQuery(com.lanbeto.platform.switchadmin.Authenticator.class,
                                              Const.AuthenticatorKeyName());
                    KeyFieldValueList keyFieldValueList =
                        new KeyFieldValueList();
                    keyFieldValueList.add(Const.AuthenticatorNameFieldName(),
                                          Const.AuthenticatorName());
                    keyQuery.defineQuery(keyFieldValueList);
                    com.lanbeto.platform.switchadmin.Authenticator auth =
                        keyQuery.getSingleResult(LockMode.READLOCK);

                    if (auth != null)
                    {
                        if (!auth.authenticate(DTMAdminAuthenticatorWrapper.this.userName,
                                DTMAdminAuthenticatorWrapper.this.password, null))
                        {
                            // The failure is recorded rather than thrown inside run(), and is
                            // thrown only after execute() has returned.
                            returnedEx[0] = new SecurityException(MessageFormat.format("ERROR: authentication of [{0}] failed.", DTMAdminAuthenticatorWrapper.this.userName));
                        }
                    }
                }
            }.execute();

            // Stays null both when the credentials were accepted and when no Authenticator was
            // found.
            if (returnedEx[0] != null)
            {
                throw returnedEx[0];
            }
        }
    }
}
