/*
 * Loads the package's message bundle once, when the class is initialized, and looks up keys in it.
 * A missing bundle makes class initialization fail, while a missing key yields the key between
 * exclamation marks.
 */
package com.melnodor.sb.expr.functions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible messages of this package, from messages.properties beside it.
 */
public final class Messages {
    private static final String BUNDLE_NAME = "com.melnodor.sb.expr.functions.messages"; //$NON-NLS-1$
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /** @return the message, or "!key!" when the bundle lacks it */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /** @return the message formatted with the arguments (see {@link MessageFormat}) */
    public static String getString(String key, Object... args) {
        // The text goes through MessageFormat, so {0}, {1} and so on take the arguments and a
        // single quote starts quoted text. When the key is missing, the marked key is what gets
        // formatted.
        return MessageFormat.format(getString(key), args);
    }
}
