/*
 * Operator, function and aggregate lookups are exercised directly on hand-built constant nodes
 * rather than parsed text. Each helper resolves an overload from the operand types through the
 * shared CStandardOps or CStandardFunctions table, then the test reads the node's static type and
 * its folded value. Type errors surface from find as ExprException. Faults that only show on
 * computing a value, such as a zero divisor or adding two absolute timestamps, surface later from
 * getStaticValue as EvalException. Two tests instead run whole expressions through Evaluator or
 * BSONUtil.
 */
package com.melnodor.sb.expr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.op.CStandardOps;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.TextLocation;

import org.junit.jupiter.api.Test;

/**
 * The operator and function tables: overloads picked by the operand types (with widening), the
 * type of the result, its value, and type errors at the place of the operator.
 */
class ExprOperatorsTest {

    /**
     * A fixed location passed to every lookup, so a type error can be checked to report this place
     * rather than the NOWHERE location of its operands.
     */
    private static final Location AT = new TextLocation("test", 1, 3);

    /**
     * Resolves the operator for the token from the number and types of args; one argument selects
     * the unary form, as with MINUS below.
     */
    private static AggregateExpr op(int token, AggregateExpr... args) throws ExprException {
        return CStandardOps.get().find(AT, new ExprToken(token), null, args, null);
    }

    /**
     * Builds an int constant whose location plays no part in any assertion.
     */
    private static CValue i(int v) {
        return new CIntValue(Location.NOWHERE, v);
    }

    @Test
    void arithmeticWidensToTheLargerType() throws Exception {
        // int + long picks the long overload: 1 + 2L folds to 3L with type LONG.
        AggregateExpr sum = op(ExprTokenTypes.PLUS, i(1), new CLongValue(Location.NOWHERE, 2L));
        assertEquals(CType.LONG, sum.getType());
        assertEquals(3L, sum.getStaticValue());
        // int / int stays int and truncates: 7 / 2 is 3, not 3.5.
        AggregateExpr quotient = op(ExprTokenTypes.DIV, i(7), i(2));
        assertEquals(CType.INT, quotient.getType());
        assertEquals(3, quotient.getStaticValue());
        // An int times a double widens to double: 3 * 0.5 is 1.5.
        AggregateExpr mixed = op(ExprTokenTypes.TIMES, i(3), new CDoubleValue(Location.NOWHERE, 0.5));
        assertEquals(1.5, mixed.getStaticValue());
        assertEquals(-4, op(ExprTokenTypes.MINUS, i(4)).getStaticValue());
    }

    @Test
    void nullsPropagateAndLogicIsThreeValued() throws Exception {
        // An untyped null literal; plus with it folds to null, while and/or follow three-valued
        // logic below.
        CValue nul = new CNullValue(Location.NOWHERE);
        assertNull(op(ExprTokenTypes.PLUS, i(1), nul).getStaticValue());
        CValue t = new CBoolLiteralValue(Location.NOWHERE, true);
        CValue f = new CBoolLiteralValue(Location.NOWHERE, false);
        // false and null is false because false decides the result, whereas true and null stays
        // null, and null or true is true.
        assertEquals(false, op(ExprTokenTypes.LITERAL_and, f, nul).getStaticValue());
        assertNull(op(ExprTokenTypes.LITERAL_and, t, nul).getStaticValue());
        assertEquals(true, op(ExprTokenTypes.LITERAL_or, nul, t).getStaticValue());
        // Plain equality with a null yields null, while EQ3 treats two nulls as equal and yields
        // true.
        assertNull(op(ExprTokenTypes.EQ, i(1), nul).getStaticValue());
        assertEquals(true, op(ExprTokenTypes.EQ3, nul, nul).getStaticValue());
        // The int 1 widens to double before comparing with 1.5.
        assertEquals(true, op(ExprTokenTypes.LANGLE, i(1), new CDoubleValue(Location.NOWHERE, 1.5)).getStaticValue());
        // A false condition selects the third argument, 2.
        assertEquals(2, op(ExprTokenTypes.LITERAL_if, f, i(1), i(2)).getStaticValue());
    }

    @Test
    void stringsConcatenateAndConvert() throws Exception {
        CValue s = new CStringValue(Location.NOWHERE, "n=");
        AggregateExpr cat = op(ExprTokenTypes.PLUS, s, new CStringValue(Location.NOWHERE, "x"));
        assertEquals(CType.STRING, cat.getType());
        assertEquals("n=x", cat.getStaticValue());
        // Strings compare in character order, so "a" < "b".
        assertEquals(true, op(ExprTokenTypes.LANGLE,
                new CStringValue(Location.NOWHERE, "a"), new CStringValue(Location.NOWHERE, "b")).getStaticValue());
        // Functions resolve by name and argument types; upper("n=") is "N=" and strlen gives its 2
        // characters.
        AggregateExpr upper = CStandardFunctions.get().find(AT, "upper", null, new AggregateExpr[] { s }, null);
        assertEquals("N=", upper.getStaticValue());
        AggregateExpr len = CStandardFunctions.get().find(AT, "strlen", null, new AggregateExpr[] { s }, null);
        assertEquals(2, len.getStaticValue());
    }

    @Test
    void typeErrorsNameTheTypesAndThePlace() {
        // No TIMES overload takes string and bool, so find throws, naming both types, at AT.
        ExprException e = assertThrows(ExprException.class,
                () -> op(ExprTokenTypes.TIMES, new CStringValue(Location.NOWHERE, "a"), new CBoolLiteralValue(Location.NOWHERE, true)));
        assertEquals(AT, e.getLocation());
        assertTrue(e.getMessage().contains("string") && e.getMessage().contains("bool"), e.getMessage());
        // An unknown name fails at lookup and the message names it.
        ExprException unknown = assertThrows(ExprException.class,
                () -> CStandardFunctions.get().find(AT, "no_such_function", null, new AggregateExpr[0], null));
        assertTrue(unknown.getMessage().contains("no_such_function"), unknown.getMessage());
    }

    /**
     * The named-function counterpart of op.
     */
    private static AggregateExpr fn(String name, AggregateExpr... args) throws ExprException {
        return CStandardFunctions.get().find(AT, name, null, args, null);
    }

    @Test
    void nullTestsAndZeroForNull() throws Exception {
        CValue nul = new CNullValue(Location.NOWHERE);
        assertEquals(true, fn("isnull", nul).getStaticValue());
        assertEquals(false, fn("isnull", i(3)).getStaticValue());
        assertEquals(true, fn("notnull", i(3)).getStaticValue());
        assertEquals(CType.BOOL, fn("isnull", i(3)).getType());
        // A typed null from CValue.nullValue, unlike CNullValue, still selects the int overload;
        // int_notnull maps it to 0 and passes 7 through.
        assertEquals(0, fn("int_notnull", CValue.nullValue(CType.INT)).getStaticValue());
        assertEquals(7, fn("int_notnull", i(7)).getStaticValue());
        assertEquals(0.0, fn("double_notnull", CValue.nullValue(CType.DOUBLE)).getStaticValue());
    }

    @Test
    void sqrKeepsTheTypeAndTupleNamesItsFields() throws Exception {
        // sqr keeps the operand type: (-4)^2 is the int 16, 1.5^2 the double 2.25, and a null long
        // stays null.
        AggregateExpr sq = fn("sqr", i(-4));
        assertEquals(CType.INT, sq.getType());
        assertEquals(16, sq.getStaticValue());
        assertEquals(2.25, fn("sqr", new CDoubleValue(Location.NOWHERE, 1.5)).getStaticValue());
        assertNull(fn("sqr", CValue.nullValue(CType.LONG)).getStaticValue());
        // An unnamed, non-field argument cannot become a tuple field.
        assertThrows(ExprException.class, () -> fn("tuple", i(1)));
    }

    @Test
    void timestampsAndIntervalsAddSubtractAndScale() throws Exception {
        // Two absolute timestamps built from milliseconds: 100000 and 40000.
        CValue at100 = new CTimestampLiteralValue(Location.NOWHERE, Timestamp.msecs(Timestamp.ABSOLUTE, 100000));
        CValue at40 = new CTimestampLiteralValue(Location.NOWHERE, Timestamp.msecs(Timestamp.ABSOLUTE, 40000));
        // seconds(3) + minutes(1) is 3000 + 60000 = 63000 ms as an interval; both kinds share the
        // static type TIMESTAMP.
        AggregateExpr ivl = op(ExprTokenTypes.PLUS, fn("seconds", i(3)), fn("minutes", i(1)));
        assertEquals(CType.TIMESTAMP, ivl.getType());
        assertEquals(Timestamp.msecs(Timestamp.INTERVAL, 63000), ivl.getStaticValue());
        // Absolute minus interval stays absolute: 100000 - 3000 = 97000.
        assertEquals(Timestamp.msecs(Timestamp.ABSOLUTE, 97000), op(ExprTokenTypes.MINUS, at100, fn("seconds", i(3))).getStaticValue());
        // Absolute minus absolute is an interval: 100000 - 40000 = 60000.
        assertEquals(Timestamp.msecs(Timestamp.INTERVAL, 60000), op(ExprTokenTypes.MINUS, at100, at40).getStaticValue());
        assertEquals(Timestamp.msecs(Timestamp.INTERVAL, 6000), op(ExprTokenTypes.TIMES, i(2), fn("seconds", i(3))).getStaticValue());
        // Interval over interval is a plain double: 60000 / 4000 = 15.0.
        AggregateExpr ratio = op(ExprTokenTypes.DIV, fn("minutes", i(1)), fn("seconds", i(4)));
        assertEquals(CType.DOUBLE, ratio.getType());
        assertEquals(15.0, ratio.getStaticValue());
        // 100000 - 61000 = 39000, which is earlier than 40000.
        assertEquals(true, op(ExprTokenTypes.LANGLE, op(ExprTokenTypes.MINUS, at100, fn("seconds", i(61))), at40).getStaticValue());
        // The kind of a timestamp is a run-time property: two points in time do not add.
        assertThrows(EvalException.class, () -> op(ExprTokenTypes.PLUS, at100, at40).getStaticValue());
        // Modulo by zero resolves fine and fails only when the value is computed.
        assertThrows(EvalException.class, () -> op(ExprTokenTypes.MOD, i(7), i(0)).getStaticValue());
    }

    @Test
    void listFunctionsCopyAndCheckIndexes() throws Exception {
        // l is [3, 1, 2]; later results still show this order, so reverse and sort return new
        // lists and leave l unchanged.
        AggregateExpr l = fn("list", i(3), i(1), i(2));
        assertEquals(java.util.List.of(2, 1, 3), fn("reverse", l).getStaticValue());
        assertEquals(java.util.List.of(1, 2, 3), fn("sort", l).getStaticValue());
        // A false second argument sorts descending.
        assertEquals(java.util.List.of(3, 2, 1), fn("sort", l, new CBoolLiteralValue(Location.NOWHERE, false)).getStaticValue());
        assertEquals(java.util.Arrays.asList(3, 1, 2, 4, null), fn("append", l, i(4), CValue.nullValue(CType.INT)).getStaticValue());
        // sublist clips its bounds; an element index out of range is an evaluation error
        assertEquals(java.util.List.of(1, 2), fn("sublist", l, i(1), i(10)).getStaticValue());
        // Indexes are zero-based: removing index 1 drops the 1, and index 3 is past the end of
        // three elements.
        assertEquals(java.util.List.of(3, 2), fn("removeelement", l, i(1)).getStaticValue());
        assertThrows(EvalException.class, () -> fn("removeelement", l, i(3)).getStaticValue());
        // Inserting at index 1 puts 9 between 3 and 1.
        assertEquals(java.util.List.of(3, 9, 1, 2), fn("insertelement", l, i(1), i(9)).getStaticValue());
        // A null list reverses to null; emptylist yields an empty, non-null list.
        assertNull(fn("reverse", fn("nulllist", CValue.nullValue(CType.INT))).getStaticValue());
        assertEquals(java.util.List.of(), fn("emptylist", CValue.nullValue(CType.INT)).getStaticValue());
        // "in" has no token of its own, so it is looked up as a general infix carrying its text.
        assertEquals(true, CStandardOps.get().find(AT, new ExprToken(ExprTokenTypes.GENERAL_INFIX, "in"), null,
                new AggregateExpr[] { i(2), l }, null).getStaticValue());
        assertEquals(3, fn("maxelement", l).getStaticValue());
    }

    @Test
    void minAndMaxOfOneFieldAreDifferentComputations() throws Exception {
        // A typed null int stands in as the shared argument; equivalence must depend on the
        // aggregate chosen, not only its arguments.
        AggregateExpr x = CValue.nullValue(CType.INT);
        AggregateExpr min = com.melnodor.sb.expr.op.CStandardAggregates.get().find(AT, "min", null, new AggregateExpr[] { x }, null);
        AggregateExpr max = com.melnodor.sb.expr.op.CStandardAggregates.get().find(AT, "max", null, new AggregateExpr[] { x }, null);
        assertTrue(!min.isExprEquivalent(max));
        assertTrue(min.isExprEquivalent(com.melnodor.sb.expr.op.CStandardAggregates.get().find(AT, "min", null, new AggregateExpr[] { x }, null)));
    }

    @Test
    void zipFoldleftComparatorSortAndBlobAsTheAggregatesUseThem() throws Exception {
        // A comparator on id alone, returning -1, 1 or 0; the two id-2 tuples keep their input
        // order b then c in both sort directions.
        String cmp = "function (l (id int, v string), r (id int, v string)) "
                + "{ if l.id < r.id then -1 else if l.id > r.id then 1 else 0 }";
        // concat gives v [a,b,b,c] and c [2,1,4,1]; zip pairs them and the fold sums counts per
        // distinct v, so b gets 1 + 4 = 5, giving [a,b,c] and [2,5,1].
        String fold = "foldleft(function f(t0 (v list(string), c list(int)), t1 (v string, c int)) "
                + "{ if (t1.v in t0.v) then tuple(t0.v as v, replaceelement(t0.c, indexof(t0.v, t1.v), "
                + "t0.c[indexof(t0.v, t1.v)]+t1.c) as c) else tuple(append(t0.v, t1.v) AS v, append(t0.c, t1.c) AS c) }, "
                + "tuple(emptylist(string()) AS v, emptylist(int()) AS c), "
                + "zip(tuple(concat(list('a','b'), list('b','c')) AS v, concat(list(2,1), list(4,1)) AS c)))";
        // zip of lists of length 3 and 2 yields two tuples; a null list makes zip null; foldleft
        // 10-1-2-3 is 4, and on an empty list returns the start value 10.
        String[] out = Evaluator.evalAsStrings(new String[] {
                "zip(tuple(list('a','b','c') AS v, list(1,2) AS c))",
                "zip(tuple(list(1) AS a, if false then list(2) else null AS b))",
                fold,
                "foldleft(function f(a int, b int) { a - b }, 10, list(1,2,3))",
                "foldleft(function f(a int, b int) { a - b }, 10, emptylist(int()))",
                "sort(list(tuple(2 as id, 'b' as v), tuple(1 as id, 'a' as v), tuple(2 as id, 'c' as v)), " + cmp + ")",
                "sort(list(tuple(2 as id, 'b' as v), tuple(1 as id, 'a' as v), tuple(2 as id, 'c' as v)), false, " + cmp + ")",
                "blob(\"abc\") == blob(\"abc\")", "blob(null)" },
                RuntimeEnv.createEnv(SBDConf.EMPTY_CONF, false, null));
        assertArrayEquals(new String[] { "(list((v string, c int))) [a,1, b,2]", "(list((a int, b int))) null",
                "((v list(string), c list(int))) \"[a,b,c]\",\"[2,5,1]\"", "(int) 4", "(int) 10",
                "(list((id int, v string))) [1,a, 2,b, 2,c]", "(list((id int, v string))) [2,b, 2,c, 1,a]",
                "(bool) true", "(blob) null" }, out);
    }

    /** BSON turned back into JSON: strings once quoted and escaped, a blob as its base64 text. */
    @Test
    void bsonToJsonWritesStringsAndBlobs() throws Exception {
        // Builds BSON from JSON holding an escaped quote, then adds a blob field from three bytes.
        ByteArrayView bson = BSONUtil.put(BSONUtil.fromJSON("{\"s\": \"x\\\"y\"}"), "b", ByteArrayView.makeView(new byte[] { 1, 2, 3 }));
        // The string comes back quoted and escaped once, and the blob as base64 text.
        assertEquals("{\"b\":\"AQID\", \"s\":\"x\\\"y\"}", BSONUtil.toJSON(bson));
        Timestamp at = Timestamp.msecs(Timestamp.ABSOLUTE, 100000);
        // A timestamp is written as its string form in quotes.
        assertEquals("\"" + at + "\"", BSONUtil.toJSON(BSONUtil.makeTimestamp(at)));
    }
}
