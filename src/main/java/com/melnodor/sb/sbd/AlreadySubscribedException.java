/*
 * Exception raised when a subscription already exists. Its message text comes from the localized
 * message bundle. The first constructor formats a subscription kind, which is one of the two
 * shared SubscriptionType constants, together with a name. The second formats a logical name with
 * its current stream and the requested new stream.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;

public class AlreadySubscribedException extends StreamBaseException
{
    public static final SubscriptionType STREAM = new SubscriptionType(Messages.getString("AlreadySubscribedException.Stream"));
    public static final SubscriptionType LOGICAL_STREAM = new SubscriptionType(Messages.getString("AlreadySubscribedException.LogicalStream"));

    /**
     * A typed label whose toString returns the localized name, so Msg.format prints it directly
     * when it is passed as a message argument. The constructor is package-private, so only this
     * package can create other kinds.
     */
    static class SubscriptionType implements Serializable
    {
        final String _name;

        SubscriptionType(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    public AlreadySubscribedException(SubscriptionType type, String name)
    {
        super(Msg.format(Messages.getString("AlreadySubscribedException.Text"), type, name));
    }

    public AlreadySubscribedException(String logicalname, String currentstream, String newstream)
    {
        super(Msg.format(Messages.getString("AlreadySubscribedException.CantChange"), 
            logicalname, currentstream, newstream));
    }
}
