/*
 * Blob literal expression that keeps the constant bytes for evaluation and display. For generated
 * code, it embeds the bytes as a Base64 string literal that is decoded back into a ByteArrayView
 * when that code runs.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.Objects;

/**
 * A constant blob.
 */
public class CBlobLiteralValue extends CSimpleValue {

    private final ByteArrayView value;

    public CBlobLiteralValue(Location loc, CType type, ByteArrayView value) {
        // The bytes are copied and Base64-encoded at compile time; the generated code decodes them
        // and wraps the result with ByteArrayView.makeView. For example, the bytes for "AB" become
        // the literal "QUI=", which decodes back to the same two bytes.
        super(loc, type, CG.staticCall(ByteArrayView.class, "makeView",
                CG.staticCall(java.util.Base64.class, "getDecoder").call("decode", CG.literal(java.util.Base64.getEncoder().encodeToString(value.copyBytes())))));
        this.value = value;
    }

    public ByteArrayView getValue() {
        return value;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) {
        // Returns the stored view directly, without running the generated code.
        return value;
    }

    @Override
    protected String getStringRepImpl() {
        // Shows the bytes as UTF-8 text inside blob("..."); byte sequences that are not valid
        // UTF-8 appear as replacement characters.
        return "blob(\"" + new String(value.copyBytes(), java.nio.charset.StandardCharsets.UTF_8) + "\")";
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Two blob literals are equal when their views are equal according to Objects.equals.
        return o instanceof CBlobLiteralValue && Objects.equals(((CBlobLiteralValue) o).value, value);
    }

    @Override
    public int exprHashCode() {
        return value.hashCode();
    }
}
