/*
 * Holds the typechecked settings of a two-input join and turns them into one buffer description
 * per input. Both constructors store the join mode, order-on field names, window sizes, predicate,
 * output expressions and timeout, report a non-boolean predicate, and only then call setupWindows,
 * which reads those fields. For VALUES joins, setupWindows first resolves each input's order-on
 * field and checks that the two field types can be subtracted, then builds a JoinBufferInfo per
 * input by parsing the window sizes. Problems go to the shared TypecheckErrors instead of being
 * thrown, so construction finishes even when parts are invalid. JoinGenerateSSQL renders the join
 * as StreamSQL, and createGenerator supplies the runtime generator.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operators.JoinGenerator;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;

public class JoinTypecheckInfo extends TypecheckInfo
{
    /**
     * LEFT and RIGHT index every two-element array here: windowSize, orderOnFields, tupleItems,
     * descriptors, joinBufferInfo and orderOnIndex.
     */
    public static final int RIGHT = 1;
    public static final int LEFT = 0;

    public static final String BY_VALUES = "VALUES";
    public static final String BY_TUPLES = "TUPLES";

    /**
     * TUPLES windows count tuples and take INT sizes; VALUES windows are measured on each input's
     * order-on field and take sizes of that field's type.
     */
    public static enum JoinByType {
        TUPLES, VALUES
    };

    private static final int INPUT_COUNT = 2;

    /**
     * Kept with its source location so an invalid join mode can be reported at the point where it
     * was written.
     */
    private final Loc<JoinByType> joinBy;
    /**
     * Read only on the VALUES paths, where an entry is used without a null check; for TUPLES joins
     * the array may be null, which is why the constructors test it before logging.
     */
    private final LocatedString[] orderOnFields;
    /**
     * Raw size text per input; it is parsed in createJoinBufferInfo and printed as written by
     * JoinGenerateSSQL.
     */
    private final LocatedString[] windowSize;
    private final CExpr predicate;
    private final CExprList exprs;
    /**
     * Null means no timeout; the same timeout applies to both inputs when printed.
     */
    private final Interval timeout;

    private final StorageMethod dataStorageMethod;

    /** The tuple items of the left and right inputs. */
    private final TupleItem[] tupleItems;

    /**
     * Per-input view of a window: size is parsed from this input's window text, and otherSize from
     * the other input's text but with this input's order-on type. otherSize is set only for VALUES
     * joins, and either size stays null when its parse failed.
     */
    public class JoinBufferInfo {
        public final Interval size;
        public final Interval otherSize;
        public final Schema schema;
        public final int input;
        public final TupleItem inputItem;
        public final JoinTypecheckInfo typecheckInfo;

        JoinBufferInfo(Interval size, Interval otherSize, Schema schema,
                       int input, TupleItem inputItem) {
            this.size = size;
            this.otherSize = otherSize;
            this.schema = schema;
            this.input = input;
            this.inputItem = inputItem;
            // Inner, non-static class, so each instance points back to the JoinTypecheckInfo that
            // built it.
            this.typecheckInfo = JoinTypecheckInfo.this;
        }
    }
    private final JoinBufferInfo[] joinBufferInfo;
    /**
     * Filled only by setupOrderOnIndex on the VALUES path; otherwise both entries keep the default
     * 0.
     */
    protected final int[] orderOnIndex; // once we know them we can order on them
    private final TypecheckErrors errors;

    /**
     * Constructor that takes the storage method used for the join data.
     */
    public JoinTypecheckInfo(ExprContext ctxt,
                             Loc<JoinByType> joinBy,
                             LocatedString[] orderOnFields,
                             LocatedString[] windowSize,
                             ParseDescriptor[] descriptors,
                             TupleItem[] items,
                             CExpr predicate,
                             CExprList expr_list,
                             Interval timeout,
                             TypecheckErrors errors,
                             StorageMethod dataStorageMethod)
    {
        // Every field must be assigned before setupWindows runs at the end, since window setup
        // reads joinBy, orderOnFields, windowSize, tupleItems and errors.
        this.joinBufferInfo = new JoinBufferInfo[INPUT_COUNT];
        this.orderOnIndex = new int[ INPUT_COUNT ];
        this.joinBy = joinBy;
        this.orderOnFields = orderOnFields;
        this.windowSize = windowSize;
        this.tupleItems = items;
        this.exprs = expr_list;
        this.predicate = predicate;
        this.timeout = timeout;
        this.errors = errors;
        this.dataStorageMethod = dataStorageMethod;

        Msg.debug("size: l: {0} r: {1}", windowSize[LEFT], windowSize[RIGHT]);
        if (orderOnFields != null) {
            Msg.debug("orderon: l: {0} r: {1}", orderOnFields[LEFT],
                      orderOnFields[RIGHT]);
        }
        // A non-boolean predicate is reported but does not stop construction.
        if (predicate != null && !predicate.getType().getDataType().equals(DataType.BOOL)) {
            errors.error(predicate, Messages.getString("JoinGenerator.JoinPredicateBadTypeException"));
        }

        setupWindows(ctxt, descriptors);
    }

    /**
     * Constructor that uses no data storage method.
     */
    public JoinTypecheckInfo(ExprContext ctxt,
                             Loc<JoinByType> joinBy,
                             LocatedString[] orderOnFields,
                             LocatedString[] windowSize,
                             ParseDescriptor[] descriptors,
                             TupleItem[] items,
                             CExpr predicate,
                             CExprList expr_list,
                             Interval timeout,
                             TypecheckErrors errors)
    {
        this.joinBufferInfo = new JoinBufferInfo[INPUT_COUNT];
        this.orderOnIndex = new int[ INPUT_COUNT ];
        this.joinBy = joinBy;
        this.orderOnFields = orderOnFields;
        this.windowSize = windowSize;
        this.tupleItems = items;
        this.exprs = expr_list;
        this.predicate = predicate;
        this.timeout = timeout;
        this.errors = errors;
        // The only difference from the other constructor: the storage method is fixed to NONE
        // instead of taken from the caller.
        this.dataStorageMethod = StorageMethod.NONE;

        Msg.debug("size: l: {0} r: {1}", windowSize[LEFT], windowSize[RIGHT]);
        if (orderOnFields != null) {
            Msg.debug("orderon: l: {0} r: {1}", orderOnFields[LEFT],
                      orderOnFields[RIGHT]);
        }
        if (predicate != null && !predicate.getType().getDataType().equals(DataType.BOOL)) {
            errors.error(predicate, Messages.getString("JoinGenerator.JoinPredicateBadTypeException"));
        }
        setupWindows(ctxt, descriptors);
    }
    
    public CExprList getExprs() {
        return exprs;
    }

    public CExpr getPredicate() {
        return predicate;
    }

    public JoinByType getJoinByType() {
        return Loc.unwrap(joinBy);
    }
    public boolean joinByTuples() {
        return Loc.equalsValue(joinBy, JoinByType.TUPLES);
    }
    public boolean joinByValues() {
        return Loc.equalsValue(joinBy, JoinByType.VALUES);
    }

    public boolean hasTimeout() {
        return timeout != null;
    }
    /**
     * Dereferences timeout directly, so call hasTimeout first; with no timeout this throws
     * NullPointerException.
     */
    public CValue getTimeout() {
        return timeout.value();
    }

    /**
     * which must be LEFT or RIGHT; any other value fails with an array index error.
     */
    public JoinBufferInfo getJoinBufferInfo(int which) {
        return this.joinBufferInfo[which];
    }
    public JoinBufferInfo getLeftJoinBufferInfo() {
        return this.joinBufferInfo[LEFT];
    }
    public JoinBufferInfo getRightJoinBufferInfo() {
        return this.joinBufferInfo[RIGHT];
    }
    public int getOrderOnIndex(int which) {
        return this.orderOnIndex[which];
    }
    public TupleItem getTupleItem(int which) {
        return this.tupleItems[which];
    }

	@Override
    public StorageMethod getDataStorageMethod() {
        return this.dataStorageMethod;
    }

    private void setupWindows(ExprContext ctxt,
                              ParseDescriptor[] descriptors)
    {
        // Order-on resolution is needed only for VALUES joins, because TUPLES windows count tuples
        // and use no ordering field.
        if (Loc.equalsValue(joinBy, JoinByType.VALUES)) {
            setupOrderOn(ctxt);
        }
        this.joinBufferInfo[LEFT] = createJoinBufferInfo( LEFT,  descriptors );
        this.joinBufferInfo[RIGHT] = createJoinBufferInfo( RIGHT, descriptors );
    }

    private void setupOrderOn(ExprContext ctxt) {
        CType leftType = setupOrderOnIndex( LEFT );
        CType rightType = setupOrderOnIndex( RIGHT );
        // The error location spans both order-on field names, since the fault lies in their
        // pairing rather than in either one.
        typesSupportDifference(ctxt, leftType, rightType, Location.superSet(orderOnFields));
    }

    /**
     * Reports an error if the difference of the two types cannot be taken in both directions.
     */
    private void typesSupportDifference(ExprContext baseCtxt,
                                        CType a,
                                        CType b,
                                        LocatedItem errorLoc)
    {
        // A fresh context sharing only the typecheck environment keeps the test variables a and b
        // out of the caller's context.
        ExprContext ctxt = new ExprContext(baseCtxt.getTypecheckEnv());
		// Null values of each type serve as typed variables, so parsing checks the subtraction's
		// types without evaluating it.
		ctxt.addVariable("a", a.createNullValue());
		ctxt.addVariable("b", b.createNullValue());

		try {
			// Both orders must parse; if either throws ExprException, a single compatibility error
			// is reported.
			ctxt.parse( "a - b", "test types");
			ctxt.parse( "b - a", "test types");
		} catch (ExprException e) {
            this.errors.error( errorLoc, "The first and second stream ordering fields must be of compatible type" );
		}
    }


    /**
     * Looks up the order-on field by name, where -1 means it is absent; the error message numbers
     * inputs from 1, so LEFT shows as 1 and RIGHT as 2.
     */
    private CType setupOrderOnIndex(final int input) {
        Schema s = tupleItems[input].getSchema();
        int index = s.getFieldIndex(orderOnFields[input]);
        CType ret = CType.NULL;
        if ( this.errors.errorIfTrue(index == -1,
                                     orderOnFields[input],
                                     Messages.getString("JoinGenerator.MissingOrderOnFieldException"),
                                     orderOnFields[input], new Integer(input+1)))
        {
            // Index and type are stored only when errorIfTrue returns true; otherwise the input
            // keeps CType.NULL and index 0.
            orderOnIndex[input] = index;
            ret = CUtil.toCType(s.getField(index));
        }
        return ret;
    }


    private JoinBufferInfo createJoinBufferInfo(int input, ParseDescriptor[] descriptors) {
        Interval size = null;
        Interval otherSize = null;
        switch (Loc.unwrap(joinBy)){
        case TUPLES:
            // TUPLES sizes are INT intervals, compared against zero so that a size below zero is
            // reported.
            final Interval zero = Interval.zero(CType.INT);
            try {
                size = Interval.parse( CType.INT, windowSize[input], descriptors[input] );
                this.errors.errorIfTrue( size.compareTo(zero) < 0, windowSize[input], "Invalid {0} window size: {1},  must be > 0", inputName(input), windowSize[input]);
            } catch (final ExprException e) {
                this.errors.error(e);
            }
            break;
        // Both intervals use this input's order-on type: for LEFT, size comes from
        // windowSize[LEFT] and otherSize from windowSize[RIGHT], both typed by the left field.
        // Separate try blocks let one failed parse still leave the other size set.
        case VALUES:
            try {
                if ( orderOnFields[input] != null ) {
                    Schema.Field order_by_field = tupleItems[input].getSchema().getField( orderOnFields[input].getString() );
                    CType type = CUtil.toCType( order_by_field );
                    try {
                        size = Interval.parse( type, windowSize[input], descriptors[input] );
                    } catch (ExprException e) {
                        this.errors.error(e);
                    }
                    try {
                        otherSize = Interval.parse( type, windowSize[otherInput(input)], descriptors[otherInput(input)] );
                    } catch (ExprException e) {
                        this.errors.error(e);
                    }
                }
            } catch (TupleException x) {
                this.errors.error( orderOnFields[input], Msg.format( Messages.getString("JoinGenerator.InvalidOrderOnFieldException"), Util.quote(orderOnFields[input]) ));
            }
            break;
        default:
            this.errors.error( joinBy, Msg.format( Messages.getString("JoinGenerator.InvalidJoinByValueException"), Util.quote(joinBy) ));
        }

        // Always returns a buffer description, even after errors, so consumers must allow null
        // size and otherSize.
        return new JoinBufferInfo(size, otherSize, tupleItems[input].getSchema(), input, tupleItems[input]);
    }

    @Override
    protected void printStreamSQLImpl(final SQLRep rep, final Operator operator)
    throws NoSQLRepException
    {
        // The StreamSQL text itself is produced by JoinGenerateSSQL.
        printStreamSQLHonorKeywords( new JoinGenerateSSQL( rep, operator, this ) );
    }

    /**
     * Maps an input index to the word used in messages; anything other than LEFT or RIGHT throws.
     */
    public static String inputName(final int input) {
        if ( input == LEFT ) return "left";
        if ( input == RIGHT ) return "right";
        throw new IllegalArgumentException(Msg.format(Messages.getString("JoinGenerator.IllegalArgumentInternalError"), new Integer(input) ));
    }

    /**
     * Outputs the StreamSQL for this join operator.
     */
    private class JoinGenerateSSQL extends GenerateSSQL<JoinTypecheckInfo> {
        public JoinGenerateSSQL(final SQLRep rep, final Operator op, final JoinTypecheckInfo typecheckInfo) {
            super( rep, op, typecheckInfo );
        }

        @Override
        public void generate()
        throws NoSQLRepException
        {
            switch (Loc.unwrap(joinBy)) {
            // Prints both windows with the same timeout; with sizes 10 and 20 and no timeout the
            // FROM clause reads "a[SIZE 10 ADVANCE 1 TUPLES], b[SIZE 20 ADVANCE 1 TUPLES]". The
            // WHERE clause is printed without checking predicate for null.
            case TUPLES:
                rep.print("SELECT ").print(exprs, operator, operator.getOutput(0).getStream().getSchema()).println();
                rep.print("FROM ");
                rep.printStreamName(operator.getInput(0).getStream());
                rep.print("[SIZE ").print(windowSize[LEFT].getString()).print(" ADVANCE 1 TUPLES");
                if ( timeout != null ) rep.print(" TIMEOUT ").print( timeout.toSQLRep() );
                rep.print( "], " );
                rep.printStreamName(operator.getInput(1).getStream());
                rep.print("[SIZE ").print(windowSize[RIGHT].getString()).print(" ADVANCE 1 TUPLES");
                if ( timeout != null ) rep.print( " TIMEOUT ").print( timeout.toSQLRep() );
                rep.println("]");
                rep.print("WHERE ").print(predicate, operator).println();
                rep.printInto(operator);
                break;
            case VALUES:
                // A self-join means both inputs read the same stream tuple handle, so their fields
                // can only be told apart by aliases.
                boolean selfJoin = false;
                if (operator.getInputCount() == 2 &&
                    operator.getInput(0).getStream().getTupleHandle()
                    .equals(operator.getInput(1).getStream().getTupleHandle())) {
                    selfJoin = true;
                }
                // For a self-join the printed expressions have input1 and input2 rewritten to left
                // and right, matching the aliases given to printFrom below.
                rep.print("VJOIN ").print(exprs, operator, operator.getOutput(0).getStream().getSchema(),
                                          selfJoin ? new SQLRep.StringProcessor() {

                                                      @Override
                                                      public String process( String input ) {
                                                          return input.replace("input1", "left").replace("input2", "right");
                                                      }
                                                  }
                                                  : null , null).println();
                ArrayList<String> aliases = new ArrayList<>();
                if (selfJoin) {
                    aliases.add("left");
                    aliases.add("right");
                    rep.printFrom( operator, aliases ).println();
                } else {
                    rep.printFrom( operator ).println();
                }

                // Bounds the right order-on field by the left one: with fields ts (left) and time
                // (right) and sizes 5 (left) and 3 (right) this prints "WHERE time BETWEEN ts - 3
                // AND ts + 5".
                rep.print("WHERE ").printIdentifier(orderOnFields[RIGHT].getString()).print(" BETWEEN ").printIdentifier(orderOnFields[LEFT].getString()).print(" - ").print(windowSize[RIGHT])
                .print(" AND ").printIdentifier(orderOnFields[LEFT].getString()).print(" + ").print(windowSize[LEFT]).println();
                // A literal true predicate adds no condition, so the AND clause is printed only
                // for a missing-literal or non-true predicate.
                if ( predicate != null && !(predicate instanceof CBoolLiteralValue && ((CBoolLiteralValue) predicate).getValue()) ) {
                    rep.print("AND ").print(predicate, operator).println();
                }
                if ( timeout != null ) rep.print("TIMEOUT ").print(timeout.toSQLRep()).println();
                rep.printInto(operator);
                break;
            }
        }
    }

    /**
     * Swaps LEFT and RIGHT, for example to parse the other input's window size; any other value
     * throws.
     */
    public static int otherInput(int input) {
        if ( input == LEFT ) return RIGHT;
        if ( input == RIGHT ) return LEFT;
        throw new IllegalArgumentException(Msg.format(Messages.getString("JoinGenerator.IllegalArgumentInternalError"), new Integer(input) ));
    }

    @Override
    public OpGenerator createGenerator() {
        // A new generator is created on each call.
        return new JoinGenerator();
    }
}
