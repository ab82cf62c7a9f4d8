/*
 * Holds an application handed over as bytes or text and serves it either as text to parse or as a
 * compiled archive. isJar decides which from the first four bytes; getJarInTmpDir writes the bytes
 * to a file the ContainerManager names, and getUnparsedModule decodes them as UTF-8 text. The
 * constructor stores the given array without copying it, while getAppContents hands out a copy.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A container whose application was handed over in memory (an admin client's ADD_CONTAINER, the
 * generated system or HA application): either application text (.sbapp or .ssql) or the bytes of
 * a compiled archive (a jar, recognized by its zip header).
 */
public class ByteArrayContainerDescriptor extends BaseContainerDescriptor {
    private final byte[] contents;
    private final String appName;

    /**
     * @param appName the application's file name, used to tell .sbapp from .ssql text; may be null
     */
    public ByteArrayContainerDescriptor(String containerName, byte[] contents, String appName) throws ContainerException {
        // A null appName falls back to the container name, here and in the field below, so the
        // base class and getAppName always see the same name.
        super(containerName, appName == null ? containerName : appName, Location.NOWHERE);
        this.contents = contents;
        this.appName = appName == null ? containerName : appName;
    }

    public ByteArrayContainerDescriptor(String containerName, String applicationText, String appName) throws ContainerException {
        // Text is stored as its UTF-8 bytes, the encoding getUnparsedModule decodes with, so the
        // text comes back unchanged.
        this(containerName, applicationText.getBytes(StandardCharsets.UTF_8), appName);
    }

    /** A jar (and so a compiled archive) starts with the zip local-header signature "PK\3\4". */
    @Override
    protected boolean isJar() {
        // Fewer than four bytes can never be an archive: the two bytes "PK" alone, for example,
        // are treated as application text.
        return contents.length >= 4 && contents[0] == 'P' && contents[1] == 'K' && contents[2] == 3 && contents[3] == 4;
    }

    @Override
    protected File getJarInTmpDir(ContainerManager cm) throws ContainerException {
        // FileOutputStream truncates an existing file, and try-with-resources closes the stream on
        // success and on failure alike; an IOException becomes a ContainerException naming both
        // container and file.
        File jar = cm.createSBARFileName(getContainerName());
        try (FileOutputStream out = new FileOutputStream(jar)) {
            out.write(contents);
        } catch (IOException e) {
            throw new ContainerException(Msg.format("Unable to write application archive for container {0} to {1}", getContainerName(), jar), e);
        }
        return jar;
    }

    @Override
    public RunnableText getUnparsedModule() throws StreamBaseException {
        if (isJar()) {
            // Archive bytes are refused rather than decoded, since their UTF-8 decoding would not
            // be application text.
            throw new ContainerException(Msg.format("Container {0}: the application is a compiled archive, not text", getContainerName()));
        }
        return new RunnableText(new String(contents, StandardCharsets.UTF_8), appName);
    }

    @Override
    public byte[] getAppContents() {
        // A copy, so a caller cannot change the bytes this descriptor serves.
        return contents.clone();
    }

    @Override
    public String getAppName() {
        return appName;
    }
}
