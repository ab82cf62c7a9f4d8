/*
 * Static helpers shared by the code generator. They convert class names to paths, join strings,
 * build doc-comment text from generated locations, and manage a per-process temp directory that is
 * deleted at exit. They also build hidden field names, emit a statement that lets a checked catch
 * compile, and compute MD5 hex digests. Only createTempDirectory holds state (tempRoot), and it is
 * guarded by the class lock.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.CG;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

import org.codehaus.commons.compiler.Location;

/**
 * Helpers for code generation and compilation.
 */
public final class CGUtil {

    /**
     * Root of the temp area; read and replaced only inside the synchronized createTempDirectory.
     */
    private static File tempRoot;

    private CGUtil() {
    }

    /** "a.b.C" with ".java" gives "a/b/C.java"; nested classes ("a.b.C$D") keep their '$'. */
    public static String classNameToPath(String className, String extension) {
        return className.replace('.', '/') + extension;
    }

    public static String join(String separator, Collection<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            // Whether the builder is empty decides the separator, not the item's position:
            // join(",", "", "a") gives "a", not ",a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    public static String join(String separator, Object... items) {
        // The varargs array is wrapped by Arrays.asList, and a null item prints as "null".
        return join(separator, Arrays.asList(items));
    }

    /**
     * The doc comment for a generated declaration: the comments recorded on its location and the
     * generator frames that created it. Null when the location keeps none (statement comments
     * off).
     */
    public static String buildComment(Location location) {
        // Plain locations carry no comments or frames.
        if (!(location instanceof JaninoUtil.StackFrameLocations)) {
            return null;
        }
        JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations) location;
        StringBuilder sb = new StringBuilder();
        for (String c : loc.getComments()) {
            // Empty comment strings are skipped, so they leave no blank " * " lines.
            if (!c.isEmpty()) {
                sb.append("\n * ").append(c);
            }
        }
        for (StackTraceElement e : loc.getStackFrames()) {
            sb.append("\n * at ").append(e);
        }
        // When nothing was recorded, the result is no comment at all rather than an empty one.
        if (sb.length() == 0) {
            return null;
        }
        // a "*/" inside would end the comment early
        return sb.append("\n ").toString().replace("*/", "* /");
    }

    /**
     * This process's code generation temp directory, created on first use and removed when the
     * JVM exits. Callers make their own subdirectories in it.
     */
    public static synchronized File createTempDirectory() {
        try {
            // The root is also recreated if the directory was deleted in the meantime; each new
            // root registers its own shutdown hook.
            if (tempRoot == null || !tempRoot.isDirectory()) {
                tempRoot = Files.createTempDirectory("sbcodegen").toFile();
                // Captured in a final local, so the hook deletes this root even after tempRoot is
                // replaced.
                final File root = tempRoot;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(root)));
            }
            return tempRoot;
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to create a temporary directory", e);
        }
    }

    private static void deleteTree(File root) {
        try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
            // Reverse order lists children before their parents, so each directory is already
            // empty when it is deleted; failed deletes are ignored.
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (IOException | UncheckedIOException e) {
            // best effort at exit
        }
    }

    /**
     * The name of the hidden key field for a nested field or index expression: the same form
     * IndexImplWithExprs gives its expression fields.
     */
    public static String generateMangledName(String name, int indexNumber, int fieldIndex) {
        // Example: name "x", index 2, field 0 gives "_SB_" + AppGenUtil.mangle("x") + "_2_0"; the
        // leading char joins as text because the next operand is a String.
        return '_' + "SB_" + AppGenUtil.mangle(name) + '_' + indexNumber + '_' + fieldIndex;
    }

    /**
     * Adds "if (CGUtil.neverTrue()) throw (X) null;" to block, so that the compiler accepts a catch
     * of the checked exception X around it even when nothing else in the block throws X.
     */
    public static void pretendToThrow(Class<? extends Throwable> exception, IStmtContainer block) {
        If never = new If();
        // The condition is a method call, not a constant, so javac cannot prove the throw
        // unreachable and treats X as thrown.
        never.addCondition(new StaticMethodCall(Type.forClass(CGUtil.class), "neverTrue", Type.BOOLEAN))
                .add(new Throw(new Cast(exception, CG.Null)));
        block.add(never);
    }

    /** Always false; generated code calls it where the compiler must not know that. */
    public static boolean neverTrue() {
        return false;
    }

    /** The MD5 digest of the text's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String getMD5(String text) {
        try {
            // UTF-8 makes the digest independent of the platform's default encoding.
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Each byte gives its high nibble, then its low nibble, each masked to 0 to 15 so
                // negative bytes work: byte -1 gives "ff". The 16 digest bytes give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }
}
