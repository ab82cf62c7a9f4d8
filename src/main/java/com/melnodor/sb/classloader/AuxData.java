/*
 * Describes one non-class entry of a compiled archive by its archive path and by whether
 * compilation produced it. Each subclass opens a fresh InputStream of its content on every call,
 * which the caller must close. Files and text default to NOT_COMPILED; in-memory bytes default to
 * COMPILED.
 */
package com.melnodor.sb.classloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file that goes into a compiled archive beside the classes (an application file, a
 * configuration, a resource, the manifest), named by its path in the archive.
 */
public abstract class AuxData {

    /**
     * COMPILED content is made by compilation (and so is made again by it); NOT_COMPILED content
     * (the user's files) must always be written out.
     */
    public enum AuxType {
        COMPILED,
        NOT_COMPILED
    }

    /**
     * Archive path with '/' separators, independent of the platform's separator.
     */
    private final String path;
    private final AuxType type;

    protected AuxData(String path, AuxType type) {
        this.path = path;
        this.type = type;
    }

    /** The path in the archive, with '/' separators. */
    public String getPath() {
        return path;
    }

    public AuxType getType() {
        return type;
    }

    /** A new stream of the content. */
    public abstract InputStream getContentStream() throws IOException;

    /** Content held in a file. */
    public static class FileAux extends AuxData {
        private final File file;

        public FileAux(String path, File file) {
            // Files default to user content, which is always written out.
            this(path, file, AuxType.NOT_COMPILED);
        }

        public FileAux(String path, File file, AuxType type) {
            super(path, type);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public InputStream getContentStream() throws IOException {
            // Opens the file anew on each call; FileInputStream throws FileNotFoundException when
            // the file is missing.
            return new FileInputStream(file);
        }
    }

    /** Text content, stored in UTF-8. */
    public static class StringAux extends AuxData {
        private final String text;

        public StringAux(String path, String text) {
            this(path, text, AuxType.NOT_COMPILED);
        }

        public StringAux(String path, String text, AuxType type) {
            super(path, type);
            this.text = text;
        }

        @Override
        public InputStream getContentStream() {
            // Encodes the text afresh on each call, so every stream starts at the beginning.
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Content held in memory; made by compilation (e.g. the manifest) unless said otherwise. */
    public static class ByteAux extends AuxData {
        /**
         * The array is kept as passed rather than copied, so later changes by the caller show up
         * in the content.
         */
        private final byte[] bytes;

        public ByteAux(String path, byte[] bytes) {
            // In-memory bytes default to compiled content, such as the manifest.
            this(path, bytes, AuxType.COMPILED);
        }

        public ByteAux(String path, byte[] bytes, AuxType type) {
            super(path, type);
            this.bytes = bytes;
        }

        @Override
        public InputStream getContentStream() {
            return new ByteArrayInputStream(bytes);
        }
    }
}
