/*
 * Holds an application's text and the name of the file it came from, and tells whether that text
 * is a deployment file. The file constructors chain through read, which decodes the whole file as
 * UTF-8. read turns an IOException into a StreamBaseException that carries the path and the
 * cause's message. The CharSequence constructor stores null text as an empty string, so getText
 * and getBytes never return null. isDeploy tests the name's suffix first and matches the
 * root-element pattern against the text only when the name does not decide.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * The text of an application (EventFlow XML, StreamSQL, or a deployment file) together with the
 * name of the file it came from (null when it came from no file).
 */
public class RunnableText {
    /** The root element of a deployment file, after an optional XML declaration and comments. */
    private static final Pattern DEPLOY_ROOT =
        Pattern.compile("^\\s*(<\\?xml[^>]*\\?>\\s*)?(<!--.*?-->\\s*)*<deploy[\\s>/]", Pattern.DOTALL);

    private final String text;
    private final String filename;

    public RunnableText(CharSequence text, String filename) {
        // Only the text is normalised; the filename may stay null, and toString covers that case.
        this.text = text == null ? "" : text.toString();
        this.filename = filename;
    }

    /** Reads the file; the file name is its path. */
    public RunnableText(File file) throws StreamBaseException {
        this(file, file.getPath());
    }

    /** Reads the file, naming the text filename. */
    public RunnableText(File file, String filename) throws StreamBaseException {
        this(read(file), filename);
    }

    private static String read(File file) throws StreamBaseException {
        try {
            // The bytes are always decoded as UTF-8, whatever the platform's default charset is.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Cannot read {0}: {1}", file.getPath(), e.getMessage()), e);
        }
    }

    public String getText() {
        return text;
    }

    /** @return the text encoded in UTF-8 */
    public byte[] getBytes() {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public String getFilename() {
        return filename;
    }

    /** @return whether the text is a deployment file (see {@link #isDeploy(String, String)}) */
    public boolean isDeploy() {
        return isDeploy(filename, text);
    }

    /**
     * @param path the file name, may be null
     * @param text the file's text, may be null
     * @return whether the file is a deployment file: its name ends in .sbdeploy, or its root
     * element is {@code <deploy>}
     */
    public static boolean isDeploy(String path, String text) {
        // The name is lowercased before the suffix test, so a name like "App.SBDEPLOY" also
        // counts.
        if (path != null && path.toLowerCase().endsWith(".sbdeploy")) {
            return true;
        }
        // lookingAt anchors the pattern at the start but does not need the rest of the text to
        // match. "<?xml ...?><!-- c --><deploy>" matches, but "<deployment>" does not, because the
        // character after "deploy" must be whitespace, '>' or '/'.
        return text != null && DEPLOY_ROOT.matcher(text).lookingAt();
    }

    @Override
    public String toString() {
        // Text that came from no file prints as "<text>".
        return filename != null ? filename : "<text>";
    }
}
