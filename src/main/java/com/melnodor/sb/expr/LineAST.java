/*
 * ANTLR AST node that records the filename, line and column span of its token, so errors found
 * while walking the tree can point at the source text. A node built from a token takes its span
 * from that token, and a node copied from another LineAST copies its span. getTreeLocation widens
 * a node's span over all its descendants, which gives parser-made nodes without a token a location
 * too.
 */
package com.melnodor.sb.expr;

import antlr.CommonAST;
import antlr.Token;
import antlr.collections.AST;

import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.TextLocation;

/**
 * An AST node that remembers where its token was in the source text, so that errors found while
 * walking the tree can point at the text. Nodes made up by the parser (no token of their own)
 * take the span of their children.
 */
public class LineAST extends CommonAST {

    private static final long serialVersionUID = 1L;

    private String filename;
    private int line;
    private int column;
    private int endColumn;

    public LineAST() {
    }

    public LineAST(Token tok) {
        initialize(tok);
    }

    @Override
    public void initialize(Token tok) {
        super.initialize(tok);
        // A token without a filename leaves any filename already set, such as one given through
        // setFilename.
        if (tok.getFilename() != null)
            filename = tok.getFilename();
        line = tok.getLine();
        column = tok.getColumn();
        String text = tok.getText();
        // Empty and single-character tokens get an end column equal to the start; longer ones span
        // their text, so a token "and" at column 5 ends at column 8.
        endColumn = column + (text == null || text.length() <= 1 ? 0 : text.length());
    }

    @Override
    public void initialize(AST t) {
        super.initialize(t);
        // Only another LineAST carries position data; for any other AST the fields stay as they
        // were.
        if (t instanceof LineAST) {
            LineAST o = (LineAST) t;
            if (o.filename != null)
                filename = o.filename;
            line = o.line;
            column = o.column;
            endColumn = o.endColumn;
        }
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }

    /** The location of this node's own token, or null for a node made up by the parser. */
    public TextLocation getLocation() {
        // A line of 0 means the node never got a token, since the fields start at zero.
        return line > 0 ? new TextLocation(filename, line, column, line, endColumn) : null;
    }

    /** The span of this node's token and of all its descendants, or null when none has a location. */
    public TextLocation getTreeLocation() {
        Location loc = getLocation();
        // Walks the children recursively and widens the span with each child span found; children
        // that are not LineAST are skipped.
        for (AST c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof LineAST) {
                TextLocation cl = ((LineAST) c).getTreeLocation();
                if (cl != null)
                    loc = loc == null ? cl : TextLocation.superSet(loc, cl);
            }
        }
        // Null when neither this node nor any descendant has a position.
        return loc instanceof TextLocation ? (TextLocation) loc : null;
    }
}
