/*
 * Exception for a refused command. Two constructors build a standard message from a command and a
 * user name; the rest pass a message or cause straight through.
 */
package com.melnodor.sb.xmlrpc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.util.Msg;

/**
 * A user was refused a command, or the authentication service could not decide.
 */
public class AuthenticationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    /** The user may not run the handler's command. */
    public AuthenticationException(XmlRpcManager.XmlRpcHandler handler, String user) {
        // The handler must not be null; its getMethod supplies the command.
        this(handler.getMethod(), user);
    }

    /** The user may not run the command. */
    public AuthenticationException(XmlRpcCommands command, String user) {
        // A null user shows as "(none)" and a null command as "(unknown command)". For example,
        // user "u1" gives: Authentication failed: user "u1" is not allowed to run, followed by the
        // command's description.
        super(Msg.format("Authentication failed: user \"{0}\" is not allowed to run {1}",
                         user == null ? "(none)" : user, command == null ? "(unknown command)" : command.getDescription()));
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
