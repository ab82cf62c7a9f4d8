/*
 * Janino Unparser subclass that prints, before each block statement, the comments and stack frames
 * recorded in its StackFrameLocations as line comments. Empty statements act as comment carriers:
 * their comments are printed, but neither their frames nor the statement itself.
 */
package com.melnodor.sb.codegen;

import java.io.Writer;

import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.codehaus.janino.Unparser;

/**
 * An Unparser that writes, above each statement, the comments and generator frames recorded on
 * its location (see JaninoUtil.StackFrameLocations), so the generated source shows where each
 * statement came from. Used when CODEGEN.COMMENT_STATEMENTS is set.
 */
public class LocatedUnparseVisitor extends Unparser {

    public LocatedUnparseVisitor(Writer w) {
        super(w);
    }

    @Override
    public void unparseBlockStatement(Java.BlockStatement bs) {
        // Other Location types get no header, and the statement prints normally.
        Location loc = bs.getLocation();
        if (loc instanceof JaninoUtil.StackFrameLocations) {
            JaninoUtil.StackFrameLocations sfl = (JaninoUtil.StackFrameLocations) loc;
            for (String c : sfl.getComments()) {
                if (!c.isEmpty()) {
                    // Newlines are flattened so that a multi-line comment stays on one // line.
                    pw.println("// " + c.replace('\n', ' '));
                }
            }
            // Frames are printed only above real statements, not above comment carriers.
            if (!(bs instanceof Java.EmptyStatement)) {
                for (StackTraceElement e : sfl.getStackFrames()) {
                    pw.println("// at " + e);
                }
            }
        }
        // Checked outside the location branch, so an empty statement is never printed, whatever
        // its location.
        if (bs instanceof Java.EmptyStatement) {
            // a generated comment: nothing else to print
            return;
        }
        super.unparseBlockStatement(bs);
    }
}
