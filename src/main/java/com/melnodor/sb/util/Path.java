/*
 * Represents a dotted entity name as an unmodifiable list of components plus their dot-joined
 * text. The text serves the CharSequence methods, toString and ordering, while equals and hashCode
 * use the component list. Every constructor splits its input with Util.splitAtDots and drops empty
 * components. Only Path(String) keeps the original text, which validate checks later because the
 * splitting would have hidden empty components. Derived paths, such as children, parents and
 * prefixes, are always new Paths built from the joined text or from sublists.
 */
package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.melnodor.sb.StreamBaseException;

/**
 * A dotted name path of an entity, e.g. "default.module1.Filter": container, modules, then the
 * entity. The empty path has no components.
 */
public final class Path implements Comparable<Path>, CharSequence, Serializable {

    private static final long serialVersionUID = 1L;

    public static final char SEPARATOR = '.';

    public static final Path EMPTY_PATH = new Path(Collections.<String>emptyList());

    private final List<String> components;
    /**
     * Always the components joined by dots, built once in the constructor.
     */
    private final String string;
    /** The text parsed, for {@link #validate()} (null when built from components). */
    private final String text;

    private Path(List<String> components) {
        // Wrapping stops getComponents from letting callers change the path. The list is not
        // copied, and every caller here passes a list of its own.
        this.components = Collections.unmodifiableList(components);
        this.string = String.join(".", components);
        this.text = null;
    }

    /** Parses a dotted path; null and "" give the empty path. */
    public Path(String path) {
        this.components = Collections.unmodifiableList(split(path));
        this.string = String.join(".", components);
        // Example: "a..b" gives components a and b and the text a.b, but "a..b" is kept here so
        // validate can still reject it.
        this.text = path;
    }

    /** Joins the parts, each of which may itself be a dotted path (empty parts are skipped). */
    public Path(String... parts) {
        // A single String argument picks Path(String) instead, so paths built through this
        // constructor, including those from child and the other builders, keep no text, and
        // validate passes them.
        this(split(parts));
    }

    /** This path followed by the components of the dotted path child. */
    public Path(Path parent, String child) {
        // A null parent leaves only the child's components.
        this(parent == null ? null : parent.toString(), child);
    }

    /** The components of the dotted parts (a quoted #"a.b" component keeps its dots); empty ones are dropped. */
    private static List<String> split(String... parts) {
        List<String> ret = new ArrayList<String>();
        if (parts == null)
            return ret;
        for (String p : parts) {
            if (p == null || p.isEmpty())
                continue;
            List<String> cs = new ArrayList<String>();
            Util.splitAtDots(cs, p);
            for (String c : cs)
                if (!c.isEmpty())
                    ret.add(c);
        }
        return ret;
    }

    /**
     * Checks that the text this path was made from is well formed: no empty components (as in
     * "a..b" or "a.") and no white space or control characters in a plain component.
     *
     * @throws StreamBaseException for a malformed path
     */
    public void validate() throws StreamBaseException {
        if (text != null && !text.isEmpty()) {
            List<String> cs = new ArrayList<String>();
            Util.splitAtDots(cs, text);
            for (String c : cs) {
                // Unlike split, this keeps empty parts, which is what lets them be detected.
                boolean bad = c.isEmpty();
                // Components that Util.isExoticIdentifier accepts skip the white-space check. Any
                // other component fails at its first space, tab or control character. Example: "a.
                // b" fails on the component " b".
                if (!Util.isExoticIdentifier(c))
                    for (int i = 0; i < c.length() && !bad; ++i)
                        bad = Character.isWhitespace(c.charAt(i)) || Character.isISOControl(c.charAt(i));
                if (bad)
                    throw new StreamBaseException(Msg.format("Invalid path \"{0}\"", text));
            }
        }
    }

    /** Whether name has no separator, i.e. names one component. */
    public static boolean isSingleComponent(CharSequence name) {
        // Only looks for a dot in the text, so a null name gives false and an empty name gives
        // true.
        return name != null && name.toString().indexOf(SEPARATOR) < 0;
    }

    /** This path followed by the (dotted) names. */
    public Path child(String... names) {
        String[] parts = new String[names.length + 1];
        // Going through the dotted text lets one name add several components:
        // Path("a").child("b.c") gives a.b.c.
        parts[0] = string;
        System.arraycopy(names, 0, parts, 1, names.length);
        return new Path(parts);
    }

    /** The text of child(name). */
    public String childString(String name) {
        return child(name).toString();
    }

    public Path childPath(Path child) {
        return child == null ? this : new Path(string, child.string);
    }

    public Path childPath(String child) {
        return new Path(string, child);
    }

    /** The (dotted) parent name followed by this path. */
    public Path prependParent(String parent) {
        return new Path(parent, string);
    }

    /** Whether this path has exactly one component. */
    public boolean isSingleComponent() {
        return components.size() == 1;
    }

    public Path append(String name) {
        return child(name);
    }

    public Path getParent() {
        // Example: a.b.c gives a.b, a single component gives the empty path, and the empty path
        // gives null.
        return components.isEmpty() ? null : new Path(new ArrayList<String>(components.subList(0, components.size() - 1)));
    }

    public List<String> getComponents() {
        return components;
    }

    public String getComponent(int i) {
        return components.get(i);
    }

    public int getNumComponents() {
        return components.size();
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public String getFirstComponent() {
        return components.isEmpty() ? null : components.get(0);
    }

    public String getLastComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1);
    }

    /** The path without its first component (the empty path for a single component). */
    public Path getAllButFirstComponent() {
        return components.size() <= 1 ? EMPTY_PATH : new Path(new ArrayList<String>(components.subList(1, components.size())));
    }

    /** The path without its last component (the empty path for a single component). */
    public Path getAllButLastComponent() {
        // Unlike getParent, this never returns null: the empty path gives the empty path.
        return components.size() <= 1 ? EMPTY_PATH : getParent();
    }

    /** Whether this path equals prefix or lies below it. */
    public boolean startsWith(Path prefix) {
        // Compares whole components, so a.bc does not start with a.b although its text does, and
        // every path starts with the empty path.
        return prefix.components.size() <= components.size()
            && components.subList(0, prefix.components.size()).equals(prefix.components);
    }

    public String[] toArray() {
        return components.toArray(new String[0]);
    }

    public int length() {
        return string.length();
    }

    public char charAt(int index) {
        return string.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return string.subSequence(start, end);
    }

    public int compareTo(Path o) {
        // Orders by the joined text, character by character. Paths with equal components have the
        // same text, so this agrees with equals.
        return string.compareTo(o.string);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).components.equals(components);
    }

    @Override
    public int hashCode() {
        return components.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }

}
