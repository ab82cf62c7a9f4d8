/*
 * Builds the generated statements that serialize tuples into a ByteOrderedDataOutput held in a
 * generated variable; nothing is written at generation time. Variable-length values (strings,
 * blobs, byte arrays) are written as an int length followed by their bytes, and fixed-size values
 * as their primitive. generateSerializeTuple ties the pieces together. It reserves room for the
 * null mask, lets each field's type write its data and set mask bits, then seeks back through the
 * markers to fill in the mask and returns to the end.
 */
package com.melnodor.sb.expr.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.charset.StandardCharsets;

/**
 * Generated code that writes a tuple in binary form to a {@link ByteOrderedDataOutput}: header,
 * null mask (one bit per field, set for present fields), then the present fields in order.
 * Markers remember a position so that a length written before the data it measures can be
 * patched afterwards.
 */
public class DataOutputGen {

    /**
     * A generated variable of type ByteOrderedDataOutput; every expression built here is a call on
     * it.
     */
    private final VarDecl buffer;

    /** buffer: the ByteOrderedDataOutput written to. */
    public DataOutputGen(VarDecl buffer) {
        this.buffer = buffer;
    }

    /** The bytes written so far (valid up to the current position). */
    public Expr getBytes() {
        return buffer.call("getBuffer");
    }

    /** Declares in block a variable holding the current position. */
    public VarDecl prepareMarker(IStmtContainer block) {
        VarDecl marker = new VarDecl(Type.INT, CG.unique("marker"), buffer.call("getPosition"));
        block.add(marker);
        return marker;
    }

    /** Like {@link #prepareMarker(IStmtContainer)}, with the declaration in varDecls (when given) and the assignment in block. */
    public VarDecl prepareMarker(IStmtContainer varDecls, IStmtContainer block) {
        if (varDecls == null)
            return prepareMarker(block);
        // The variable is declared with 0 in varDecls so it can live in an outer scope, while its
        // real value is the position at the moment block runs.
        VarDecl marker = new VarDecl(Type.INT, CG.unique("marker"), CG.literal(0));
        varDecls.add(marker);
        block.add(marker.assign(buffer.call("getPosition")));
        return marker;
    }

    /** Moves the write position back (or forward) to the marker. */
    public void restoreMarker(IStmtContainer block, VarDecl marker) {
        block.add(buffer.call("setPosition", marker.ref()));
    }

    public Expr advanceInternalPosition(Expr n) {
        return buffer.call("advance", n);
    }

    public Expr advanceToWordBoundary() {
        return buffer.call("alignToWord");
    }

    public Expr writeInt(Expr v) {
        return buffer.call("writeInt", v);
    }

    /** Writes a boolean, int, long or double. */
    public Expr writePrimitive(Type type, Expr v) {
        if (type.equals(Type.BOOLEAN))
            return buffer.call("writeBoolean", v);
        if (type.equals(Type.INT))
            return buffer.call("writeInt", v);
        if (type.equals(Type.LONG))
            return buffer.call("writeLong", v);
        if (type.equals(Type.DOUBLE))
            return buffer.call("writeDouble", v);
        // Any other type, such as float or a reference type, has no write here and fails at
        // generation time.
        throw new IllegalArgumentException("No primitive write for " + type);
    }

    /** Writes length then bytes of a byte array expression. */
    public Stmt writeBytes(Expr bytes) {
        StmtSequence seq = new StmtSequence();
        // The byte array expression goes into a temporary so it is evaluated once, for both the
        // length and the data.
        VarDecl b = new VarDecl(Type.forClass(byte[].class), CG.unique("bytes"), bytes);
        seq.add(b);
        seq.add(buffer.call("writeInt", new Length(b.ref())));
        seq.add(buffer.call("write", b.ref()));
        return seq;
    }

    /** A string as its UTF-8 length and bytes. */
    public Stmt writeString(Expr s) {
        // The charset is looked up by name at run time; StrGen.fromBytes decodes UTF-8 the same
        // way.
        return writeBytes(s.call("getBytes", CG.staticCall(java.nio.charset.Charset.class, "forName", CG.literal(StandardCharsets.UTF_8.name()))));
    }

    /** A timestamp as its encoded long. */
    public Expr writeTimestamp(Expr ts) {
        return buffer.call("writeLong", ts.call("getValue"));
    }

    /** A blob as its length and bytes. */
    public Stmt writeBlobBuffer(Expr view) {
        // copyBytes gives the view's bytes as an array, so a blob is written in the same
        // length-then-bytes form as a byte array.
        return writeBytes(view.call("copyBytes"));
    }

    /**
     * Writes a whole tuple: the header (the tuple id first, when the header has room for it),
     * the null mask, and the non-null values of the schema's fields.
     */
    public void generateSerializeTuple(IStmtContainer block, Schema schema, Expr tupleId, CValue[] values) {
        int header = schema.getHeaderSize();
        // With a header of 4 bytes or more, its first 4 bytes hold the tuple id and the rest are
        // zero bytes; a smaller header is all zeros. A header of 6 gives the id then 2 zeros, and
        // a header of 2 gives just 2 zeros.
        if (header >= 4) {
            // A VarDecl is written through its reference, since the declaration itself is not a
            // value.
            block.add(writeInt(tupleId instanceof VarDecl ? ((VarDecl) tupleId).ref() : tupleId));
            header -= 4;
        }
        for (int i = 0; i < header; i++)
            block.add(buffer.call("write", CG.literal(0)));
        int maskSize = schema.getNullMaskSize();
        // One int variable per mask byte, each starting at 0; the fields' putDataToBuffer calls
        // set the bits of present fields in them.
        VarDecl[] masks = new VarDecl[maskSize];
        for (int i = 0; i < maskSize; i++) {
            masks[i] = new VarDecl(Type.INT, CG.unique("nullMask"), CG.literal(0));
            block.add(masks[i]);
        }
        VarDecl maskAt = prepareMarker(block);
        // The mask bytes are skipped for now because their bits are known only after every field
        // has been written.
        block.add(advanceInternalPosition(CG.literal(maskSize)));
        for (Schema.Field f : schema.getFields()) {
            // values is indexed by field index, so it needs an entry for every field of the
            // schema.
            CValue v = values[f.getIndex()];
            v.getType().putDataToBuffer(block, null, schema, f, this, v, masks, null);
        }
        VarDecl end = prepareMarker(block);
        // Jump back to the reserved bytes, write each mask variable as one byte, then return to
        // the end so that later writes follow the tuple.
        restoreMarker(block, maskAt);
        for (VarDecl m : masks)
            block.add(buffer.call("writeByte", m.ref()));
        restoreMarker(block, end);
    }

    /**
     * {@link #generateSerializeTuple} for flattened code: the tuple is written in outerBlock (the
     * block that runs when cond holds; block when there is none). Returns the block after the
     * written tuple, for code that must follow it (such as patching a length written before).
     */
    public com.melnodor.sb.codegen.cg.stmt.Block generateSerializeTupleFlat(IStmtContainer block, StmtSequence varDecls,
            Schema schema, Expr tupleId, CValue[] values, IStmtContainer outerBlock, Expr cond) {
        // The tuple goes into outerBlock when one is given, else into block; the empty block
        // appended after it is where statements that must follow the tuple can be added.
        IStmtContainer target = outerBlock != null ? outerBlock : block;
        generateSerializeTuple(target, schema, tupleId, values);
        com.melnodor.sb.codegen.cg.stmt.Block cleanup = new com.melnodor.sb.codegen.cg.stmt.Block();
        target.add(cleanup);
        return cleanup;
    }

}
