package com.melnodor.sb.util;

import java.util.Objects;

/**
 * A span of text in a file: start line and column, and end line and column (1-based; the end equals
 * the start for a single point).
 */
public class TextLocation extends Location {

    private static final long serialVersionUID = 1L;

    private final String file;
    private final int line;
    private final int column;
    private final int endLine;
    private final int endColumn;

    public TextLocation(String file, int line, int column) {
        this(file, line, column, line, column);
    }

    public TextLocation(String file, int line, int column, int endLine, int endColumn) {
        this.file = file;
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    public String getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getEndColumn() {
        return endColumn;
    }

    /** Joins two locations: text spans in the same file give the span that covers both. */
    public static Location superSet(Location a, Location b) {
        if (a == null || a == NOWHERE)
            return b == null ? NOWHERE : b;
        if (b == null || b == NOWHERE)
            return a;
        if (!(a instanceof TextLocation) || !(b instanceof TextLocation))
            return a;
        TextLocation x = (TextLocation) a, y = (TextLocation) b;
        if (!Objects.equals(x.file, y.file))
            return a;
        boolean xFirst = x.line < y.line || (x.line == y.line && x.column <= y.column);
        boolean xLast = x.endLine > y.endLine || (x.endLine == y.endLine && x.endColumn >= y.endColumn);
        TextLocation s = xFirst ? x : y, e = xLast ? x : y;
        return new TextLocation(x.file, s.line, s.column, e.endLine, e.endColumn);
    }

    /**
     * The location of the characters start (inclusive) to end (exclusive) of input, the text of filename.
     */
    public static TextLocation locationInString(String filename, String input, int start, int end) {
        int[] s = lineAndColumn(input, start);
        int[] e = lineAndColumn(input, Math.max(start, end));
        return new TextLocation(filename, s[0], s[1], e[0], e[1]);
    }

    private static int[] lineAndColumn(String input, int index) {
        int line = 1, col = 1;
        int n = Math.min(index, input == null ? 0 : input.length());
        for (int i = 0; i < n; ++i) {
            char c = input.charAt(i);
            if (c == '\n') {
                ++line;
                col = 1;
            } else if (c != '\r') {
                ++col;
            }
        }
        return new int[] { line, col };
    }

    public String toHumanReadableString() {
        StringBuilder sb = new StringBuilder();
        if (file != null)
            sb.append(file).append(' ');
        sb.append("line ").append(line).append(" column ").append(column);
        if (endLine != line)
            sb.append(" to line ").append(endLine).append(" column ").append(endColumn);
        else if (endColumn != column)
            sb.append(" to column ").append(endColumn);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextLocation))
            return false;
        TextLocation t = (TextLocation) o;
        return Objects.equals(file, t.file) && line == t.line && column == t.column && endLine == t.endLine
            && endColumn == t.endColumn;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, line, column, endLine, endColumn);
    }
}
