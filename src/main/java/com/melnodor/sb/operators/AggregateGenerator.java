/*
 * Generates the Java code of an Aggregate operator: a window data class, optional group-by buckets
 * held in a map keyed by the group-by values, and per-tuple code that opens, increments, emits and
 * closes windows. generateForwards fixes the order of the work: first state, pools and init-time
 * checks, then for each input tuple the dimension checks, pre-increment work, window opening,
 * aggregate increments under the where clause, and post-increment work. Each window dimension gets
 * its own generator. Value, time and tuple dimensions share DimensionGenerator, which keeps
 * windows in a list sorted by their next emit or close event, while predicate dimensions test
 * their predicates on every open window.
 */
package com.melnodor.sb.operators;

import com.lanbeto.platform.annotation.ByReference;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.BinaryOp;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.WindowDimension;
import com.melnodor.sb.expr.type.CTimestampType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.invasive.InvLinkedList;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.dtm.DtmMap;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.typecheck.AggregateTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Code generator for the Aggregate operator. Handles incremental aggregates, window
 * dimensions and their events, and group by buckets.
 */
public class AggregateGenerator extends OpGenerator {
    /**
     * Name of the int field every generated window carries. generateWindowClass declares it,
     * generateNewWindow fills it by pre-incrementing incrIdSeed, and getWindowIdExpr reads it, so
     * windows opened later in an operator have larger ids.
     */
    private static final String ID_FIELD_NAME  = "__incrId";

    /**
     * True if we should use pooling.
     */
    private static final boolean POOL_THINGS = true;


    /**
     * Used for naming unique things.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0);

    private static final boolean CHECK_WINDOW_REP = false;

    /**
     * Value is composed of the fields of the group by key.
     */
    private DataClassGen groupByBucketKeyClass;
    /**
     * State-class field naming the bucket of the current tuple's group. The generated lookup sets
     * it on each tuple, or sets it to a freshly pooled bucket when the key has not been seen
     * before.
     */
    private FieldDecl groupByBucketFieldDecl;
    /**
     * State-class map from group-by key object to bucket: a DtmMap under transactional memory,
     * otherwise a LinkedHashMap. Its values are copied into an array when predicate dimensions
     * walk every group.
     */
    private FieldDecl groupByFieldDecl;
    /**
     * State-class key object that the generated code refills with the group-by values of each
     * tuple. It is then used for the map lookup, and it is replaced by a pooled key whenever it is
     * stored in the map for a new bucket.
     */
    private FieldDecl groupByKeyField;
    /**
     * Expression for the current tuple's bucket. Without group by it is the state class reference,
     * so the same generated code reads and writes per-bucket state in both cases.
     */
    private Expr groupByBucket;
    /**
     * Class holding per-bucket state: the open-windows list, each dimension's GBB state and, for
     * local dimensions, the dimension state. It is the state class itself when there is no group
     * by.
     */
    private ClassDecl groupByBucketClass;
    /**
     * Field of each bucket that holds its key. It is read to emit group-by values and to remove
     * the bucket from the map when the bucket is freed.
     */
    private FieldDecl groupByBucketKeyField;
    /**
     * Wrapper around the generated window data class. It must exist before
     * createDimensionGenerators runs, because the DimensionGenerator constructor asserts on it and
     * builds its event list from it.
     */
    private DataClassWrapperGen windowClass;
    /**
     * Per-bucket intrusive list of open windows. generateNewWindow appends to it, so the first
     * element is the oldest window of the group.
     */
    private InvLinkedList openWindows;
    /**
     * Window field pointing back to the window's bucket. It exists only with group by, and
     * generateCloseWindow sets it to null before the window goes back to its pool.
     */
    private FieldDecl windowGBBField;
    /**
     * Window field that stores the id named by ID_FIELD_NAME.
     */
    private FieldDecl incrIdField;
    /**
     * State-class counter that supplies the window ids; it is pre-incremented once per new window.
     */
    private FieldDecl incrIdSeed;

    /**
     * Method that opens every window for the current input. It is built on the first
     * callOpenAllWindows call and reused by every later call.
     */
    private CMethodDecl openAllWindowsMethod;

    /**
     * Pool of window objects; generateNewWindow allocates from it and generateCloseWindow frees to
     * it.
     */
    private ObjectPoolGenerator windowPool;
    /**
     * Operator-class count of open windows. generateNewWindow adds one and generateCloseWindow
     * subtracts one; setupSizeExpr creates it.
     */
    private FieldDecl sizeField;
    /**
     * Pool of bucket objects. It is only created with group by, when generateGroupByBuckets runs.
     */
    private ObjectPoolGenerator gbbPool;
    /**
     * Pool of group-by key objects; a fresh key is taken from it each time the working key is
     * stored in the map.
     */
    private ObjectPoolGenerator gbbKeyPool;
    /**
     * Cleared in generateForwards once any dimension is local, because buckets then hold dimension
     * state that must outlive their windows. When false, generateCloseWindow never removes empty
     * buckets.
     */
    private boolean canGarbageCollectEmptyBuckets = true;

    /**
     * One generator per dimension, in the order getDimensions returns them. Every generation loop
     * in this class walks this list in that order, so the generated per-dimension code follows the
     * same order.
     */
    private final List<AbstractDimensionGenerator> dimensionGenerators = new ArrayList<>();

    /**
     * Iterate through the dimensions, create appropriate dimension generators, and get
     * ready to generate code.
     */
    private void createDimensionGenerators() {
        // Each dimension gets the state-class reference before its generator is built, so values
        // such as size or advance can be read from state fields while the generator constructs its
        // own state.
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo) this.getTypecheckInfo();
        for (WindowDimension d : myinfo.getDimensions()) {
            d.setStateClassFieldRef(this.getStateClassRef());
            this.dimensionGenerators.add(d.createGenerator(this));
        }
    }

    /**
     * Builds an expression that reads the id field of whatever window expression is given;
     * generateEmitForWindow uses it in a debug message for a group's first window.
     */
    public static Expr getWindowIdExpr(Expr window) {
        return window.field(ID_FIELD_NAME);
    }

    /**
     * Base of all dimension generators. Each generator contributes state declarations and
     * the code run at the different stages of processing an input tuple.
     */
    public abstract static class AbstractDimensionGenerator {
        /**
         * Suffix that gives each extracted process-events method its own name;
         * generateProcessEvents post-increments it on every call.
         */
        protected int counter = 0;

        public abstract WindowDimension getDimension();
        /**
         * Generates an object capable of being called to create a "open all windows" sequence.
         *
         * The thing being returned depends on the type of dimension being generated for.
         */
        public abstract AbstractOpenAllWindowsLoop createOpenAllWindowsLoop();
        /**
         * Called when some other dimension closes a window, so this dimension can drop the window
         * from its own state. windowGbb is the window's bucket, or the state class without group
         * by.
         */
        public abstract void generateExternalWindowClose(GenerationContext block, Expr window, Expr windowGbb);
        /**
         * Generates the code run before new windows are opened.
         * @param genCtxt
         */
        public abstract void generatePreIncrement(GenerationContext genCtxt);
        /**
         * generateForwards only calls the overload that takes the input tuple; DimensionGenerator
         * rejects this one and predicate dimensions do nothing in either.
         */
        public abstract void generateOpenNewWindows(GenerationContext genCtxt);
        public abstract void generateOpenNewWindows(GenerationContext genCtxt, Expr inputTupleExpr);
        /**
         * Generates the code run after the windows have been incremented.
         * @param genCtxt
         */
        public abstract void generatePostIncrement(GenerationContext genCtxt);

        /**
         * Returns true if this dimension requires a full coverage.
         */
        public abstract boolean requiresFullCoverage();

        /**
         * Fields that become dimension state: generateForwards puts them in the bucket class for
         * local dimensions and in the state class otherwise.
         */
        public abstract FieldDecl[] getDimStateDecls();
        /**
         * Fields that always go into the bucket class, whether or not the dimension is local.
         */
        public abstract FieldDecl[] getGBBStateDecls();
        /**
         * Adds this dimension's per-window fields to the window class before generateWindowClass
         * populates it.
         */
        public abstract void setupWindowStateDecls(DataClassWrapperGen windowClass);

        /**
         * Validate the incoming tuple for this dimension before any window is incremented.
         *
         * @param genCtxt
         */
        public void generateCheckTuple(GenerationContext genCtxt) {
            // nothing here
        }

        /**
         * Called once for each dimension from addInitTimeValidations, which generates into the
         * operators init block.
         */
        public abstract void generateInitTimeValidations(GenerationContext genCtxt);

        /**
         * Generates any additional code this dimension needs.
         */
        public void generateOther() {
            // nothing to do here
        }

        /**
         * The default tuple-aware hooks drop the tuple and delegate, so subclasses that override
         * only the one-argument form are still reached from generateForwards.
         */
        public void generatePostIncrement(GenerationContext genCtxt, Expr inputTupleExpr) {
            this.generatePostIncrement(genCtxt);
        }
        public void generatePreIncrement(GenerationContext genCtxt, Expr inputTupleExpr) {
            this.generatePreIncrement(genCtxt);
        }
    }

    /**
     * Base generator for dimensions that track a value and schedule emit and close events
     * for each window.
     */
    public abstract class DimensionGenerator extends AbstractDimensionGenerator {
        /**
         * The dimension description whose size, advance, emit and offset options decide which
         * state and events are generated.
         */
        protected final WindowDimension.Dimension dim;

        /**
         * Windows ordered by the value of their next event.
         */
        protected final InvLinkedList eventList;
        /**
         * Window value at which the window's next event fires. It is only created when the
         * dimension has events, and generateAddEvent keeps eventList sorted by it.
         */
        protected final CFieldDecl eventValueField;
        /**
         * Window field holding EMIT_EVENT or CLOSE_EVENT for the pending event.
         */
        protected final FieldDecl eventTypeField;
        /**
         * Whether the dimension value has been initialized.
         */
        protected final FieldDecl valueInit;
        /**
         * Current value of the dimension, in dimension state: the tuple's value, now(), or the
         * tuple count, depending on the subclass.
         */
        protected final CFieldDecl valueField;

        /**
         * Per-bucket value of the last window opened. It exists only with an advance, and
         * generateOpenNewWindows steps from it by advance.
         */
        protected final CFieldDecl lastOpenedField;
        /**
         * GBB state
         */
        protected final FieldDecl lastOpenedInitField;

        /**
         * Collected by addGBBState and returned as an array by getGBBStateDecls.
         */
        private final List<FieldDecl> gbbStateDecls = new ArrayList<>();

        /**
         * Literal event-type codes written into eventTypeField: 0 for emit and 1 for close.
         * generateProcessEvents compares against these same expressions.
         */
        protected final Expr EMIT_EVENT = CG.literal(0);

        protected final Expr CLOSE_EVENT = CG.literal(1);

        private final List<FieldDecl> dimStateDecls = new ArrayList<>();
        private final List<FieldDecl> windowStateDecls = new ArrayList<>();

        @Override
        public WindowDimension getDimension() {
            return this.dim;
        }

        @Override
        public boolean requiresFullCoverage() {
            return true;
        }

        /**
         * Builds every state field the dimension needs from its options. Event fields are created
         * only with events and last-opened fields only with an advance; the window-open field is
         * always added.
         */
        protected DimensionGenerator(WindowDimension.Dimension dimension) {
            assert AggregateGenerator.this.windowClass != null : this;
            // The suffix joins the dimension and operator names, so two dimensions or two
            // operators in one state class get different field names.
            String nameSuffix = Util.capitalize(dimension.getName().getValue())
                + Util.capitalize(AggregateGenerator.this.getOperatorName());
            nameSuffix = Util.makeJavaSafe(nameSuffix);
            this.dim = dimension;
            if (this.dim.hasEvents()) {
                // Events exist only for dimensions that have events; windows are then linked into
                // this list through a link of the window class, and the list's head state joins
                // the dimension state.
                this.eventList = new InvLinkedList("m_eventList" + nameSuffix,
                                                   AggregateGenerator.this.windowClass.getClassDecl(),
                                                   1,
                                                   AggregateGenerator.this.windowClass.isManaged());
                this.addDimState(this.eventList.getState());
                this.eventValueField = new CFieldDecl(this.getType(), "m_eventValue" + nameSuffix, 1); 
                this.addWindowState(this.eventValueField);
                this.eventTypeField = new FieldDecl(int.class, "m_eventType" + nameSuffix, 1);
                this.addWindowState(this.eventTypeField);
            } else {
                this.eventList = null;
                this.eventValueField = null;
                this.eventTypeField = null;
            }

            // Starts false. ValueDimensionGenerator and TupleDimensionGenerator set it on the
            // first tuple, so that tuple's value is not compared against an unset value.
            this.valueInit = new FieldDecl(Type.BOOLEAN, "m_initialValue" + nameSuffix, 1);
            this.addDimState(this.valueInit);
            this.valueField = new CFieldDecl(this.getType(), "m_value" + nameSuffix, 1);
            this.addDimState(this.valueField);

            if (this.dim.hasAdvance()) {
                // These fields live in the bucket, so each group remembers its own last opened
                // value and its first tuple opens windows through the lastOpenedInit check.
                this.lastOpenedInitField = new FieldDecl(Type.BOOLEAN, "m_lastOpenedInitialized" + nameSuffix, 1);
                this.lastOpenedField = new CFieldDecl(this.getType(), "m_lastOpened" + nameSuffix, 1);

                this.addGBBState(this.lastOpenedInitField);
                this.addGBBState(this.lastOpenedField);
            } else {
                this.lastOpenedInitField = null;
                this.lastOpenedField = null;
            }

            // Every window records the value it opened at. generateScheduleNextEvent adds size to
            // it to find the close value.
            this.addWindowState(this.dim.getWindowOpenField());
        }

        /**
         * Open all windows from the last value to the current.
         */
        private class OpenAllWindowsLoop extends AbstractOpenAllWindowsLoop {
            /**
             * Open value for the window set up in this loop: a loop variable in the partial case,
             * a computed value or the current value otherwise. generateSetupWindow reads it.
             */
            private CValue start;

            /**
             * Emits code that reaches the open value of each window this dimension needs and
             * returns a context placed where the caller's new-window code belongs: inside the
             * while loop in the partial case, or in a plain block otherwise.
             */
            @Override
            public GenerationContext generateLoop(final GenerationContext genCtxtA) {
                Block ret = new Block();
                GenerationContext genCtxt = AggregateGenerator.pushBlock(genCtxtA, "OpenAllWindowLoop.generateLoop for dimension " + DimensionGenerator.this.getName());
                // Get value
                CValue currentValue = DimensionGenerator.this.valueField.select(DimensionGenerator.this.getDimState());
                // The expression context maps the names used in the string expressions below
                // (currentValue, offset, size, advance, glb, start) to generated values.
                ExprContext ctxt = AggregateGenerator.this.newExprContext();
                ctxt.addVariable("currentValue", currentValue);
                // Without an explicit offset, timestamp dimensions use a Timestamp literal and
                // every other type uses 0, so the arithmetic below always has an offset of a
                // usable type.
                if (DimensionGenerator.this.dim.hasOffset()) {
                    ctxt.addVariable("offset", DimensionGenerator.this.dim.getOffset().getValue(AggregateGenerator.this.getStateClassRef()));
                } else if (currentValue.getType().getDataType() == DataType.TIMESTAMP) {
                    ctxt.addVariable("offset", CValue.literal(Timestamp.msecs(1L, 0L)));
                } else {
                    ctxt.addVariable("offset", CValue.literal(0));
                }
                AggregateGenerator.this.debug(genCtxt, "OpenAllWindowLoop for dimension {0} with current value {1}", DimensionGenerator.this.getName(), currentValue);
                // Partial windows need both size and advance. Every window that already covers the
                // current value is opened, not only the last one.
                if (DimensionGenerator.this.dim.doPartial() && DimensionGenerator.this.dim.hasSize()
                        && DimensionGenerator.this.dim.hasAdvance()) {
                    AggregateGenerator.this.debug(genCtxt, "Doing partial windows for dimension {0}.", DimensionGenerator.this.getName());
                    ctxt.addVariable("size", DimensionGenerator.this.dim.getSize().getValue(AggregateGenerator.this.getStateClassRef()));
                    ctxt.addVariable("advance", DimensionGenerator.this.dim.getAdvance().getValue(AggregateGenerator.this.getStateClassRef()));

                    // Guaranteed to get at least one window
                    CValue glb = CValue.eval(genCtxt, "currentValue - offset - size", ctxt);
                    // glb is the lowest value a window could open at and still cover currentValue.
                    // Example: currentValue 17, offset 0, size 10 gives glb 7.
                    ctxt.addVariable("glb", glb);
                    // A real local variable is needed because the loop below reassigns it, while
                    // the other branch just keeps a computed value.
                    CVarDecl startVar = new CVarDecl(DimensionGenerator.this.getType(), "start" + AppGenUtil.mangle(DimensionGenerator.this.getName()));
                    this.start = startVar;
                    startVar.addTo(genCtxt);
                    CValue startValue;
                    // start is the first multiple of advance (shifted by offset) above glb.
                    // Example: glb 7, advance 5 gives floor(7/5)=1, so start = 0 + 5*(1+1) = 10.
                    // The loop then opens windows at 10 and 15, both covering 17, and stops at 20.
                    // Since size is at least advance, start never passes currentValue, so at least
                    // one window opens.
                    if (DimensionGenerator.this.getType().equals(CType.INT)) {
                        startValue = CValue.eval(genCtxt, "offset + (advance * (int(floor(double(glb)/advance)) + 1))", ctxt);
                    } else {
                        if (DimensionGenerator.this.getType().equals(CType.LONG)) {
                            startValue = CValue.eval(genCtxt, "offset + (advance * (long(floor(double(glb)/advance)) + 1))", ctxt);
                        } else if (DimensionGenerator.this.getType().equals(CType.TIMESTAMP)) {
                            ctxt.addConstant("firstTimeEver", CValue.literal(Timestamp.msecs(0L, 0L)));
                            // For timestamps, the start sum also adds firstTimeEver, a Timestamp
                            // literal defined as a constant in the context.
                            startValue = CValue.eval(genCtxt, "firstTimeEver + offset + (advance * (floor(glb/advance) + 1))", ctxt);
                        } else {
                            startValue = CValue.eval(genCtxt, "offset + (advance * (floor(glb/advance) + 1))", ctxt);
                        }
                    }
                    startVar.assignFrom(genCtxt, startValue);
                    AggregateGenerator.this.debug(genCtxt, "startVar={0} offset={1} advance={2} glb={3}", startVar, DimensionGenerator.this.dim.getOffset(), DimensionGenerator.this.dim.getAdvance(), glb);
                    ctxt.addVariable("start", this.start);
                    // The window-creation code placed in ret runs first in each pass. Then the
                    // bucket's last-opened fields are set to this start, and only then is start
                    // moved on by advance, so setup reads the value of the current pass.
                    CWhile w = new CWhile("start <= currentValue", ctxt);
                    genCtxt.add(w);
                    w.add(ret);
                    // lastOpened ends at the highest window opened, which generateOpenNewWindows
                    // later steps from.
                    w.add(DimensionGenerator.this.lastOpenedInitField.assign(AggregateGenerator.this.groupByBucket, CG.literal(true)));
                    DimensionGenerator.this.lastOpenedField.select(AggregateGenerator.this.groupByBucket).assignFrom(w, startVar);
                    startVar.assignFrom(w, CValue.eval(genCtxt.push(w), "start + advance", ctxt));
                } else {
                    // Only one window is opened here: the latest advance step at or below the
                    // current value, or the current value itself when there is no advance.
                    AggregateGenerator.comment(genCtxt, "Not doing partial. Calculate the last window for this dimension.");
                    if (DimensionGenerator.this.dim.hasAdvance()) {
                        AggregateGenerator.this.debug(genCtxt, "Doing last window for dimension {0}.", DimensionGenerator.this.getName());
                        ctxt.addVariable("advance", DimensionGenerator.this.dim.getAdvance().getValue(AggregateGenerator.this.getStateClassRef()));
                        String steps_expr;
                        if (DimensionGenerator.this.getType().equals(CType.INT)) {
                           // steps counts whole advances from offset to currentValue. Example:
                           // currentValue 17, offset 0, advance 5 gives 3, so start = 0 + 5*3 = 15
                           // and a single window opens at 15.
                           steps_expr = "int(floor(double(currentValue - offset) / advance))";
                        } else if (DimensionGenerator.this.getType().equals(CType.LONG)) {
                           steps_expr = "long(floor(double(currentValue - offset) / advance))";
                        } else {
                           steps_expr = "floor((currentValue - offset) / advance)";
                        }
                        CValue steps = CValue.eval(genCtxt, steps_expr, ctxt);
                        AggregateGenerator.this.debug(genCtxt, "steps={0}, currentValue={1}, offset={2}, advance={3}", steps, currentValue, DimensionGenerator.this.dim.getOffset(), DimensionGenerator.this.dim.getAdvance());
                        ctxt.addVariable("steps", steps);
                        String forceNonInterval = "";
                        if (DimensionGenerator.this.getType().equals(CType.TIMESTAMP)) {
                            ctxt.addConstant("firstTimeEver", CValue.literal(Timestamp.msecs(0L, 0L)));
                            forceNonInterval = " + firstTimeEver";
                        }
                        this.start = CValue.eval(genCtxt, "offset + (advance * steps)" + forceNonInterval, ctxt);
                        AggregateGenerator.this.debug(genCtxt, "start={0}, offset={1}, advance={2}, steps={3}", this.start, DimensionGenerator.this.dim.getOffset(), DimensionGenerator.this.dim.getAdvance(), steps);
                    } else {
                        AggregateGenerator.this.debug(genCtxt, "No advance in dimension {0}. Just start the window here, at {1}", DimensionGenerator.this.getName(), currentValue);
                        // With no advance, windows open exactly where the dimension currently is.
                        this.start = currentValue;
                    }
                    // ret is added once, not in a loop, so only one window is created here.
                    genCtxt.add(ret);
                    // With an advance, the bucket records this start as last opened, so the next
                    // tuple's generateOpenNewWindows steps from it.
                    if (DimensionGenerator.this.dim.hasAdvance()) {
                        genCtxt.add(DimensionGenerator.this.lastOpenedInitField.assign(AggregateGenerator.this.groupByBucket, CG.literal(true)));
                        DimensionGenerator.this.lastOpenedField.select(AggregateGenerator.this.groupByBucket).assignFrom(genCtxt, this.start);
                    }
                }
                // The caller keeps generating inside ret, so nested loops from other dimensions
                // and the new window end up inside this dimension's loop.
                return genCtxt.push(ret);
            }

            @Override
            public void generateSetupWindow(GenerationContext genCtxtA, final Expr newWindow) {
                GenerationContext genCtxt = genCtxtA;
                // Uses the start chosen in generateLoop, so generateLoop must run before this for
                // the same loop object.
                DimensionGenerator.this.generateSetupWindow(genCtxt, this.start, newWindow);
            }
        }

        public LocatedString getName() {
            return this.dim.getName();
        }

        public CType getType() {
            return this.dim.getType();
        }

        /**
         * Generates the init-time initialization of the size, advance, emit and offset values
         * and the runtime checks of those that are not statically evaluatable.
         *
         * @param genCtxt never null
         */
        @Override
        public void generateInitTimeValidations(GenerationContext genCtxt) {
            // These stay null when their option is absent. The size-against-emit and
            // size-against-advance checks at the end only run when both of their values were set.
            CValue sizeValue = null;
            CValue emitValue = null;
            CValue advanceValue = null;

            // Each present option is first initialized into the state class in the init block.
            // Only values that cannot be evaluated statically get runtime checks for null,
            // non-interval timestamps and a value greater than zero.
            if (this.dim.hasSize()) {
                this.dim.getSize().initializeValue(AggregateGenerator.this.getStateClassDecl(), AggregateGenerator.this.getStateClassRef(), genCtxt);
                sizeValue = this.dim.getSize().getValue(AggregateGenerator.this.getStateClassRef());
                // Statically evaluatable values are not checked at runtime.
                if (!this.dim.getSize().isStaticallyEvaluatable()) {
                    AggregateGenerator.this.generateNotNullCheck(genCtxt, sizeValue, Messages.getString("AggregateGenerator.NullWindowSize")); //$NON-NLS-1$
                    this.generateNotAbsoluteCheck(genCtxt, sizeValue, Messages.getString("AggregateGenerator.AbsoluteWindowSize")); //$NON-NLS-1$
                    AggregateGenerator.this.generateIsPositiveCheck(genCtxt, sizeValue, Messages.getString("AggregateGenerator.WindowSizeMustBeGreaterThanZeroException")); //$NON-NLS-1$
                }
            }
            if (this.dim.hasAdvance()) {
                this.dim.getAdvance().initializeValue(AggregateGenerator.this.getStateClassDecl(), AggregateGenerator.this.getStateClassRef(), genCtxt);
                advanceValue = this.dim.getAdvance().getValue(AggregateGenerator.this.getStateClassRef());
                if (!this.dim.getAdvance().isStaticallyEvaluatable()) {
                    AggregateGenerator.this.generateNotNullCheck(genCtxt, advanceValue, Messages.getString("AggregateGenerator.NullAdvanceValue")); //$NON-NLS-1$
                    this.generateNotAbsoluteCheck(genCtxt, advanceValue, Messages.getString("AggregateGenerator.AbsoluteAdvanceValue")); //$NON-NLS-1$
                    AggregateGenerator.this.generateIsPositiveCheck(genCtxt, advanceValue, Messages.getString("AggregateGenerator.AdvanceValueMustBeGT0")); //$NON-NLS-1$
                }
            }
            if (this.dim.hasEmit()) {
                this.dim.getEmit().initializeValue(AggregateGenerator.this.getStateClassDecl(), AggregateGenerator.this.getStateClassRef(), genCtxt);
                emitValue = this.dim.getEmit().getValue(AggregateGenerator.this.getStateClassRef());
                if (!this.dim.getEmit().isStaticallyEvaluatable()) {
                    AggregateGenerator.this.generateNotNullCheck(genCtxt, emitValue, Messages.getString("AggregateGenerator.NullEmitValue")); //$NON-NLS-1$
                    this.generateNotAbsoluteCheck(genCtxt, emitValue, Messages.getString("AggregateGenerator.AbsoluteEmitValue")); //$NON-NLS-1$
                    AggregateGenerator.this.generateIsPositiveCheck(genCtxt, emitValue, Messages.getString("AggregateGenerator.EmitValueMustBeGT0")); //$NON-NLS-1$
                }
            }
            // The offset is initialized and checked only when it is not statically evaluatable; a
            // negative offset is allowed since it has no positivity check.
            if (this.dim.hasOffset() && !this.dim.getOffset().isStaticallyEvaluatable()) {
                this.dim.getOffset().initializeValue(AggregateGenerator.this.getStateClassDecl(), AggregateGenerator.this.getStateClassRef(), genCtxt);
                CValue offsetValue = this.dim.getOffset().getValue(AggregateGenerator.this.getStateClassRef());
                AggregateGenerator.this.generateNotNullCheck(genCtxt, offsetValue, Messages.getString("AggregateGenerator.NullOffsetValue")); //$NON-NLS-1$
                this.generateNotAbsoluteCheck(genCtxt, offsetValue, Messages.getString("AggregateGenerator.AbsoluteOffsetValue")); //$NON-NLS-1$
            }
            // Window size must be at least the emit value and at least the advance; the
            // partial-window start formula relies on size being at least advance.
            if (this.dim.hasSize() && this.dim.hasEmit()) {
                AggregateGenerator.this.generateIsGTECheck(genCtxt, sizeValue, emitValue, Messages.getString("AggregateGenerator.WindowSizeMustBeGTEEmitValue")); //$NON-NLS-1$
            }
            if (this.dim.hasSize() && this.dim.hasAdvance()) {
                AggregateGenerator.this.generateIsGTECheck(genCtxt, sizeValue, advanceValue, Messages.getString("AggregateGenerator.WindowSizeMustBeGTEAdvanceValue")); //$NON-NLS-1$
            }
        }

        /**
         * Only timestamp values are checked: the generated code throws EvalException with msg
         * unless the value is an interval. Values of any other type generate nothing.
         */
        private void generateNotAbsoluteCheck(GenerationContext genCtxt, CValue value, String msg) {
            if (value.getType() == CType.TIMESTAMP) {
                genCtxt = genCtxt.startIf(Op.NOT(CTimestampType.isInterval(value)));
                genCtxt.add(new Throw(EvalException.class, CG.literal(msg)));
                genCtxt = genCtxt.endIf();
            }
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt) {
            // Value and time dimensions replace this to process events; the plain version only
            // leaves a generated comment.
            comment(genCtxt, MessageFormat.format("generatePreIncrement for dimension {0} does nothing.", this.getName()));
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt) {
            comment(genCtxt, MessageFormat.format("generatePostIncrement for dimension {0} does nothing.", this.getName()));
        }

        /**
         * Generates, in an extracted method, the processing of all events whose value is not
         * past the current dimension value: each event's window emits, then an emit event
         * schedules the window's next event and a close event closes the window. An exception
         * thrown while emitting is rethrown after all events have been processed.
         * @param genCtxt never null
         */
        protected final void generateProcessEvents(GenerationContext genCtxt) {
            // The extracted method is called at the current position, and everything below is
            // generated into it. The counter keeps repeated extractions for the same dimension
            // apart.
            if (this.dim.hasEvents()) {
                // encapsulate processing events in a method
                genCtxt = AggregateGenerator.this.extractMethod(genCtxt, AggregateGenerator.this.getOperatorName() + "_" + this.getName() + "ProcessEvents_" + this.counter++); //$NON-NLS-1$ //$NON-NLS-2$
                // If there are currently events
                If ifEvents = new If();
                // The whole event loop is skipped when the list is empty; the else branch only
                // gets a debug message.
                genCtxt.add(ifEvents);
                genCtxt = genCtxt.push(ifEvents.addCondition(new Op.Not(this.eventList.isEmpty(getDimState()))));
                // Set the initial event value to be the first value.
                VarDecl firstWindow = new VarDecl(AggregateGenerator.this.windowClass.getType(), "firstWindow");
                genCtxt.add(firstWindow);
                // firstWindow always holds the head of eventList, which has the smallest pending
                // event value because generateAddEvent keeps the list sorted.
                genCtxt.add(firstWindow.assign(this.eventList.getFirst(getDimState())));

                // Set up the event iteration state
                final VarDecl emitException = new VarDecl(Exception.class, CG.unique("emitException"), CG.Null);
                // Every emit's exception lands in this variable, so the loop finishes all due
                // events before anything is rethrown.
                genCtxt.add(emitException);

                this.checkWindow(genCtxt, firstWindow);
                ExprContext ctxt = AggregateGenerator.this.newExprContext();
                ctxt.addVariable("firstEventVal", eventValueField.select(firstWindow)); //$NON-NLS-1$
                ctxt.addVariable("valueField", this.valueField.select(getDimState())); //$NON-NLS-1$
                // emptyEvent is passed to the CWhile along with the condition. It is set after
                // each event, and firstWindow is only reloaded while the list still has entries.
                VarDecl emptyEvent = new VarDecl(Type.BOOLEAN, CG.unique("emptyEvent"), CG.literal(false));
                genCtxt.add(emptyEvent);
                // An event fires once its value is at or below the current value. Example: events
                // at 15 and 20 with value 17 fire only the one at 15; with value 20 both fire, in
                // order.
                CWhile w = new CWhile("firstEventVal <= valueField", ctxt, emptyEvent);
                genCtxt.add(w);
                GenerationContext whileContext = genCtxt.push(w);
                AggregateGenerator.this.debug(whileContext, "Processing an event at value {0} of type {1} on dimension {2} where current value is {3}",
                                                            this.eventValueField.select(firstWindow), this.eventTypeField.ref(firstWindow), this.getName(), 
                                                            this.valueField.select(getDimState()));
                AggregateGenerator.this.debug(whileContext, "Event window is {0}", firstWindow);
                // Remove the event from the list.
                whileContext.add(this.eventList.removeFirst(getDimState()));
                // Emit for the event's window
                AggregateGenerator.this.generateEmitForWindow(whileContext, firstWindow.ref(), this, emitException);
                If typeIf = new If();
                whileContext.add(typeIf);
                Expr eventType = this.eventTypeField.ref(firstWindow.ref());
                // After an emit event the window is rescheduled and put back into the sorted list,
                // since it was removed before emitting.
                GenerationContext emitBlock = genCtxt.push(typeIf.addCondition(new Op.Equal(eventType, this.EMIT_EVENT)));
                // Schedule another event
                this.generateScheduleNextEvent(emitBlock, firstWindow.ref());
                // Add the event to the correct list.
                this.generateAddEvent(emitBlock, firstWindow.ref());

                // A close event closes the window through the outer generator, which also calls
                // generateExternalWindowClose on the other dimensions and frees the window to the
                // pool.
                Block closeBlock = typeIf.addCondition(new Op.Equal(eventType, this.CLOSE_EVENT));
                AggregateGenerator.this.generateCloseWindow(genCtxt.push(closeBlock), firstWindow.ref(), this);
                // Move on to the next event, unless the event list is empty.
                whileContext.add(emptyEvent.assign(this.eventList.isEmpty(this.getDimState())));
                // Reload the head only when the list is not empty, so no empty list is read.
                whileContext = whileContext.startIf(Op.NOT(emptyEvent));
                whileContext.add(firstWindow.assign(this.eventList.getFirst(this.getDimState())));
                this.checkWindow(whileContext, firstWindow);
                whileContext = whileContext.endIf();
                // Handle exceptions
                If ifEmitException = new If();
                // The rethrow keeps EvalException and RuntimeException as they are and wraps
                // anything else in an IllegalStateException. Each test throws, so the first match
                // wins.
                genCtxt.add(ifEmitException);
                GenerationContext excCtxt = genCtxt.push(ifEmitException.addCondition(new Op.NotEqual(emitException, CG.Null)));
                If ifEvalException = new If();
                excCtxt.add(ifEvalException);
                GenerationContext evalCtxt = excCtxt.push(ifEvalException.addCondition(new Op.InstanceOf(emitException, EvalException.class)));
                evalCtxt.add(new Throw(new Cast(EvalException.class, emitException)));
                If ifRtException = new If();
                excCtxt.add(ifRtException);
                GenerationContext rtCtxt = excCtxt.push(ifRtException.addCondition(new Op.InstanceOf(emitException, RuntimeException.class)));
                rtCtxt.add(new Throw(new Cast(RuntimeException.class, emitException)));
                excCtxt.add(new Throw(IllegalStateException.class, "Unexpected exception received", emitException));
                // Debug only: reports whether events are left and, if so, the first one not yet
                // due.
                If debugIf = new If();
                genCtxt.add(debugIf);
                AggregateGenerator.this.debug(debugIf.addCondition(this.eventList.isEmpty(this.getDimState())), "Done processing events. No more events.");
                AggregateGenerator.this.debug(debugIf.getElseBlock(), "Done processing events at value {0}. First unprocessed event is {1}.", this.valueField.select(this.getDimState()), this.eventValueField.select(firstWindow));
                AggregateGenerator.this.debug(ifEvents.getElseBlock(), "No events to process.");
            } else {
                AggregateGenerator.comment(genCtxt, "No events in dimension " + this.getName());
            }
        }

        /**
         * Sets both fields of the window's pending event; callers then insert the window into
         * eventList through generateAddEvent.
         */
        private void generateSetEvent(GenerationContext genCtxtA, Expr window, Expr eventType, CValue eventValue) {
            GenerationContext genCtxt = AggregateGenerator.pushBlock(genCtxtA, "generateSetEvent");
            AggregateGenerator.this.debug(genCtxt, "Setting event value to {0} and type to {1} on window {2}", eventValue, eventType, window);
            genCtxt.add(this.eventTypeField.assign(window, eventType));
            this.eventValueField.select(window).assignFrom(genCtxt, eventValue);
        }

        /**
         * The next event after an emit at prevEmit is the earlier of the next emit (prevEmit plus
         * emit) and the close (window open plus size).
         */
        private void generateScheduleNextEvent(GenerationContext genCxtA, Expr window) {
            GenerationContext genCxt = AggregateGenerator.pushBlock(genCxtA, "generateScheduleNextEvent");
            CValue prevEmit = this.eventValueField.select(window);
            CValue nextEmit = null;
            if (this.dim.hasEmit()) {
                nextEmit = CValue.eval(genCxt, "{0} + {1}", prevEmit, this.dim.getEmit().getValue(AggregateGenerator.this.getStateClassRef()));
            }
            CValue windowOpen = this.dim.getWindowOpenField().select(window);
            CValue close = null;
            if (this.dim.hasSize()) {
                genCxt.addComment("adding widnow open and dim");
                close = CValue.eval(genCxt, "{0} + {1}", windowOpen, this.dim.getSize().getValue(AggregateGenerator.this.getStateClassRef()));
            }
            AggregateGenerator.this.debug(genCxt, "Scheduling next event: prevEmit={0} windowOpen={1} nextEmit={2} close={3}", prevEmit, windowOpen, nextEmit, close);
            // On a tie the close wins, since the test is close <= nextEmit. Example: window opened
            // at 10, size 10, emit 5, previous emit 15: nextEmit 20 and close 20, so the window
            // closes at 20 without a second emit.
            if ((nextEmit != null) && (close != null)) {
                Expr doCloseNext = AggregateGenerator.this.evalBool(genCxt, "{0} <= {1}", new CValue[]{close, nextEmit});
                If whichEvent = new If();
                genCxt.add(whichEvent);
                Block closeNext = whichEvent.addCondition(doCloseNext);
                AggregateGenerator.this.debug(closeNext, "Going with close event at value {0}", close);
                this.generateSetEvent(genCxt.push(closeNext), window, this.CLOSE_EVENT, close);
                Block emitNext = whichEvent.getElseBlock();
                AggregateGenerator.this.debug(emitNext, "Going with emit event at value {0}", nextEmit);
                this.generateSetEvent(genCxt.push(emitNext), window, this.EMIT_EVENT, nextEmit);
            } else if (nextEmit != null) {
                AggregateGenerator.comment(genCxt, "Always emit");
                this.generateSetEvent(genCxt, window, this.EMIT_EVENT, nextEmit);
            } else if (close != null) {
                AggregateGenerator.comment(genCxt, "Always close");
                this.generateSetEvent(genCxt, window, this.CLOSE_EVENT, close);
            } else { // both are null
                // A dimension with events always has emit or size, so reaching this branch means
                // the dimension and its events disagree.
                throw new UnsupportedOperationException(Messages.getString("AggregateGenerator.NextEventOnDimensionWithNoEventsInternalError"));
            }
        }

        /**
         * Shared between predicates and normal dimensions.
         * @param genCtxtA the context to generate into
         * @param openValue the open value of the new window
         * @param newWindow
         */
        void generateSetupWindow(GenerationContext genCtxtA, final CValue openValue, final Expr newWindow) {
            // The open value is stored first because generateScheduleFirstEvent reads it back from
            // the window.
            GenerationContext block = AggregateGenerator.pushBlock(genCtxtA, "generateSetupWindow");
            AggregateGenerator.this.debug(block, "Setting up a new window {0} at value {1}", newWindow, openValue);
            this.dim.getWindowOpenField().select(newWindow).assignFrom(block, openValue);

            // Without events the window only gets its open value, and other code decides when it
            // emits or closes.
            if (this.dim.hasEvents()) {
                this.generateScheduleFirstEvent(block, newWindow);
            }
        }

        /**
         * The first event is the earlier of the first emit and the close, and a tie again goes to
         * the close. Example: open 10, current value 10, emit 5, size 10: emit 15 is before close
         * 20, so an emit event at 15 is scheduled.
         */
        private void generateScheduleFirstEvent(GenerationContext genCtxt, Expr window) {
            CValue openValue = this.dim.getWindowOpenField().select(window);
            CValue close = this.calculateCloseValue(genCtxt, openValue);
            CValue emit = this.calculateEmitValue(genCtxt, openValue);
            AggregateGenerator.this.debug(genCtxt, "For window starting at {0}, when current value is {1}, close is {2} and first emit is {3}", openValue, this.valueField.select(getDimState()), close, emit);
            if ((close != null) && (emit != null)) {
                If ifEmit = new If();
                Block emitBlock = ifEmit.addCondition(AggregateGenerator.this.evalBool(genCtxt, "{0} < {1}", new CValue[]{emit, close}));
                genCtxt.add(ifEmit);
                this.generateSetEvent(genCtxt.push(emitBlock), window, this.EMIT_EVENT , emit);
                this.generateSetEvent(genCtxt.push(ifEmit.getElseBlock()), window, this.CLOSE_EVENT , close);
            } else if (close != null) {
                this.generateSetEvent(genCtxt, window, this.CLOSE_EVENT, close);
            } else if (emit != null) {
                this.generateSetEvent(genCtxt, window, this.EMIT_EVENT, emit);
            } else {
                throw new UnsupportedOperationException(Messages.getString("AggregateGenerator.FirstEventOnDimensionWithNoEventsInternalError")); //$NON-NLS-1$
            }
            // Every new window with events is inserted into eventList in order of its event value.
            this.generateAddEvent(genCtxt, window);
        }

        /**
         * Returns the first emit boundary strictly above the current value, counted in emit steps
         * from openValue. Example: open 10, current 15, emit 5: floor(1 + EPSILON + 1) = 2 steps
         * gives 20.
         */
        private CValue calculateEmitValue(GenerationContext genCtxt, CValue openValue) {
            if (!this.dim.hasEmit()) {
                return null;
            }
            AggregateGenerator.comment(genCtxt, "calculateEmitValue for dimension " + this.getName()); //$NON-NLS-1$

            ExprContext ctxt = AggregateGenerator.this.newExprContext();
            ctxt.addVariable("currentValue", this.valueField.select(getDimState())); //$NON-NLS-1$
            ctxt.addVariable("openValue", openValue); //$NON-NLS-1$
            ctxt.addVariable("emit", this.dim.getEmit().getValue(AggregateGenerator.this.getStateClassRef())); //$NON-NLS-1$
            // The small EPSILON moves a quotient that falls just under a whole number past it
            // before floor is taken.
            ctxt.addVariable("EPSILON", CValue.literal(0.0000005D));
            String emitExpr;
            // Integer and long dimensions cast the floored quotient back to their own type, so the
            // result keeps the dimension's type.
            if (this.getType().equals(CType.INT)) {
                emitExpr = "int(floor(((currentValue - openValue)/emit) + EPSILON + 1)) * emit + openValue";
            } else if (this.getType().equals(CType.LONG)) {
                emitExpr = "long(floor(((currentValue - openValue)/emit) + EPSILON + 1)) * emit + openValue";
            } else {
                emitExpr = "floor(((currentValue - openValue)/emit) + EPSILON + 1) * emit + openValue";
            }
            return CValue.eval(genCtxt, emitExpr, ctxt); //$NON-NLS-1$
        }

        private CValue calculateCloseValue(GenerationContext genCtxt, CValue openValue) {
            if (!this.dim.hasSize()) {
                return null;
            }
            AggregateGenerator.comment(genCtxt, "calculateCloseValue for dimension " + this.getName()); //$NON-NLS-1$
            // A window closes when the dimension reaches its open value plus size. Without size
            // there is no close event, and null is returned.
            return  CValue.eval(genCtxt, "{0} + {1}", openValue, this.dim.getSize().getValue(AggregateGenerator.this.getStateClassRef())); //$NON-NLS-1$
        }

        /**
         * If there are no events, simply add it. If there are, move backwards from the last
         * event until one is found whose value is not greater than the window's.
         */
        private void generateAddEvent(GenerationContext genCtxt, Expr window) {
            // The list stays sorted by eventValueField, with ties kept in arrival order because
            // equal values are inserted after existing ones.
            genCtxt = AggregateGenerator.pushBlock(genCtxt, "generateAddEvent");
            If ifEmpty = new If();
            genCtxt.add(ifEmpty);
            Block emptyBlock = ifEmpty.addCondition(this.eventList.isEmpty(getDimState()));
            AggregateGenerator.this.debug(emptyBlock, "Dimension {0}: Event list is empty. Adding the window last.", this.getName());
            emptyBlock.add(this.eventList.addLast(getDimState(), window));
            Block addBlock = ifEmpty.getElseBlock();
            // The scan starts at the tail, because new events are most often later than those
            // already pending.
            VarDecl i = new VarDecl(AggregateGenerator.this.windowClass.getType(), "i", this.eventList.getLast(getDimState())); //$NON-NLS-1$
            addBlock.add(i);
            ExprContext ctxt = AggregateGenerator.this.newExprContext();
            ctxt.addVariable("thisValue", this.eventValueField.select(window)); //$NON-NLS-1$
            ctxt.addVariable("elementValue", this.eventValueField.select(i.ref())); //$NON-NLS-1$
            ctxt.addVariable("hasPrevious", CValue.simple(CType.BOOL, this.eventList.hasPrevious(i))); //$NON-NLS-1$
            // Walk back while the new value is smaller and there is an earlier element. Example:
            // list 5,10,20 and new value 12: i moves from 20 to 10 and stops because 12 is not
            // below 10.
            CWhile w = new CWhile("hasPrevious && thisValue < elementValue", ctxt); //$NON-NLS-1$
            addBlock.add(w);
            AggregateGenerator.this.debug(w, "Dimension {0}: thisValue {1} is less than elementValue {2} so backing up", this.getName(), this.eventValueField.select(window), this.eventValueField.select(i));
            w.add(i.assign(this.eventList.previous(i)));
            // The walk also stops at the head, so the head may still be larger. Example: new value
            // 3 stops at 5, and 3 < 5 inserts it before the head.
            Expr shouldFirst = CValue.eval(genCtxt.push(addBlock), "thisValue < elementValue", ctxt).asBool(false); //$NON-NLS-1$
            If ifFirst = new If().addTo(addBlock);
            Block insertFirst = ifFirst.addCondition(shouldFirst);
            AggregateGenerator.this.debug(insertFirst, "Dimension {0}: thisValue {1} is first but still less than elementValue {2} so inserting before", this.getName(), this.eventValueField.select(window), this.eventValueField.select(i));
            insertFirst.add(this.eventList.addBefore(getDimState(), i, window));
            Block insertNext = ifFirst.getElseBlock();
            AggregateGenerator.this.debug(insertNext, "Dimension {0}: thisValue {1} is not less than elementValue {2} so inserting after", this.getName(), this.eventValueField.select(window), this.eventValueField.select(i));
            // Otherwise the window goes right after i; in the example of 12, it goes after 10,
            // giving 5,10,12,20.
            insertNext.add(this.eventList.addAfter(getDimState(), i, window));
            // The list dump is generated only when debug code is on.
            if (AggregateGenerator.this.generateDebug()) {
                AggregateGenerator.this.debug(genCtxt, "Dimension {0}: Event list is {1}", this.getName(), this.eventList.stringExpr(getDimState(), genCtxt));
            }
        }

        /**
         * Return groupByBucket for a local dimension, otherwise the state class reference.
         */
        protected Expr getDimState() {
            // Uses the current tuple's bucket. generateExternalWindowClose passes the closing
            // window's bucket instead, since that may differ.
            return this.getDimState(AggregateGenerator.this.groupByBucket);
        }

        protected Expr getDimState(Expr groupByBucket) {
            // Local dimensions keep their value and event list per bucket; the others keep one
            // copy in the state class shared by all groups.
            if (this.dim.isLocalDimension()) {
                return groupByBucket;
            } else {
                return AggregateGenerator.this.getStateClassRef();
            }
        }

        /**
         * Opens windows at openValue for this dimension, combined with every window position of
         * the other dimensions. Their loops are nested first, and the new window is created in the
         * innermost context.
         */
        private void callOpenWindows(GenerationContext outerCtxt, final CValue openValue) {
            List<AbstractOpenAllWindowsLoop> owls = new ArrayList<>();
            // Fill owls in
            for (AbstractDimensionGenerator dg : AggregateGenerator.this.dimensionGenerators) {
                // Compared by identity, so only this dimension's own loop is left out; its value
                // is the fixed openValue.
                if (dg.getDimension() != this.dim) {
                    AbstractOpenAllWindowsLoop owl = dg.createOpenAllWindowsLoop();
                    owls.add(owl);
                }
            }

            // Each loop returns a context inside itself, so later loops and the window creation
            // nest within it.
            for (AbstractOpenAllWindowsLoop owl : owls) {
                outerCtxt = owl.generateLoop(outerCtxt);
            }

            Expr window = AggregateGenerator.this.generateNewWindow(outerCtxt);
            // This dimension's setup comes before the others' so its open value and first event
            // are set before the other dimensions set up the same window.
            this.generateSetupWindow(outerCtxt, openValue.calculate(outerCtxt), window);
            for (AbstractOpenAllWindowsLoop owl : owls) {
                owl.generateSetupWindow(outerCtxt, window);
            }
        }

        @Override
        public AbstractOpenAllWindowsLoop createOpenAllWindowsLoop() {
            return new OpenAllWindowsLoop();
        }

        @Override
        public void generateOpenNewWindows(GenerationContext outerCtxt) {
            // Dimensions of this kind need the input tuple and are only reached through the
            // two-argument overload from generateForwards.
            throw new UnsupportedOperationException("generateOpenNewWindows(genctxt) is not supported for " + this.getClass());
        }

        /**
         * Opens the windows between the last opened value and the current value in steps of
         * advance. All windows are opened when nothing has been opened yet or, with a size,
         * when the current value is past the end of the last opened window.
         * @param genCtxtA never null, the position within my generate method.
         * @param inputTupleExpr an expression that can be used to reference the
         *      tuple which triggered the given increment to generate.
         */
        @Override
        public void generateOpenNewWindows(GenerationContext genCtxtA, Expr inputTupleExpr) {
            // Requires the dimension value for this tuple to be already set, which
            // generateCheckTuple or the pre-increment does first.
            GenerationContext genCtxt = AggregateGenerator.pushBlock(genCtxtA, "generateOpenNewWindows for dimension " + this.getName());
            // Without advance, windows are only opened by callOpenAllWindows when generateForwards
            // finds the bucket with no open windows.
            if (this.dim.hasAdvance()) {
                ExprContext ctxt = AggregateGenerator.this.newExprContext();
                ctxt.addVariable("lastOpened", this.lastOpenedField.select(AggregateGenerator.this.groupByBucket)); //$NON-NLS-1$
                ctxt.addVariable("advance", this.dim.getAdvance().getValue(AggregateGenerator.this.getStateClassRef())); //$NON-NLS-1$
                ctxt.addVariable("currentValue", this.valueField.select(getDimState())); //$NON-NLS-1$
                // A bucket that has never opened a window for this dimension opens everything that
                // covers the current value through the shared open-all method.
                genCtxt = genCtxt.startIf(new Op.Not(this.lastOpenedInitField.ref(AggregateGenerator.this.groupByBucket)));
                AggregateGenerator.this.debug(genCtxt, "Just starting out. Opening all windows for value {0}", this.valueField.select(getDimState()));
                AggregateGenerator.this.callOpenAllWindows(genCtxt);
                genCtxt = genCtxt.addElse();
                comment(genCtxt, "The init block");
                // nextOpen is the next advance step after the last opened window; the while loop
                // opens each step up to the current value.
                CVarDecl nextOpen = new CVarDecl(this.getType(), "nextOpen").addTo(genCtxt); //$NON-NLS-1$
                nextOpen.assignFrom(genCtxt, CValue.eval(genCtxt, "lastOpened + advance", ctxt)); //$NON-NLS-1$
                ctxt.addVariable("nextOpen", nextOpen); //$NON-NLS-1$
                // With size, two cases skip the stepping loop: nothing is due yet, or the value
                // jumped past the end of the last window so stepping would open windows that no
                // longer cover it.
                if (this.dim.hasSize()) {
                    ctxt.addVariable("size", this.dim.getSize().getValue(AggregateGenerator.this.getStateClassRef())); //$NON-NLS-1$
                    // Example with lastOpened 10, advance 5, size 10: value 12 gives nextOpen 15 >
                    // 12, so nothing opens.
                    Expr notThereYet = CValue.eval(genCtxt, "nextOpen > currentValue", ctxt).asPrimitiveBool(); //$NON-NLS-1$
                    // With the same numbers, value 22 gives 10 + 10 <= 22, so every window
                    // covering 22 is opened afresh instead of stepping through 15 and 20.
                    Expr wasGap = CValue.eval(genCtxt, "lastOpened + size <= currentValue", ctxt).asPrimitiveBool(); //$NON-NLS-1$
                    genCtxt = genCtxt.startIf(notThereYet);
                    AggregateGenerator.this.debug(genCtxt, "Doing nothing for dimension {0}, because {1} > {2}", this.getName(), nextOpen, this.valueField.select(getDimState()));
                    genCtxt = genCtxt.addElseIf(wasGap);
                    AggregateGenerator.this.debug(genCtxt, "There was a gap. lastOpened={0}, size={1}, value={2}. Opening all windows.", this.lastOpenedField.select(AggregateGenerator.this.groupByBucket), this.dim.getSize(), this.valueField.select(getDimState()));
                    AggregateGenerator.this.callOpenAllWindows(genCtxt);
                    // The while loop below lands in this else branch; value 18 in the example
                    // opens a window at 15 and stops at 20.
                    genCtxt = genCtxt.addElse();
                    // get everything in between
                }
                CWhile whileOpen = new CWhile("nextOpen <= currentValue", ctxt);
                genCtxt.add(whileOpen);
                // Each step opens windows at nextOpen combined with all positions of the other
                // dimensions, then records it as last opened.
                this.callOpenWindows(genCtxt.push(whileOpen), nextOpen);
                AggregateGenerator.this.debug(whileOpen, "Updating last opened window value to {0}", nextOpen);
                this.lastOpenedField.select(AggregateGenerator.this.groupByBucket).assignFrom(whileOpen, nextOpen);
                nextOpen.assignFrom(whileOpen, CValue.eval(genCtxt.push(whileOpen), "nextOpen + advance", ctxt));
            } else {
                AggregateGenerator.comment(genCtxt, "Doing nothing, as there is no advance set.");
            }
        }

        /**
         * setup the GBB state decl.
         */
        protected void addGBBState(FieldDecl field) {
            // Fields added here go into the bucket class whether or not the dimension is local.
            this.gbbStateDecls.add(field);
        }

        /**
         * setup the GBB state decl.
         */
        protected void addGBBState(CFieldDecl field) {
            // A CFieldDecl can stand for several plain fields, and each one is added.
            for (FieldDecl decl : field.getFieldDecls()) {
                this.addGBBState(decl);
            }
        }

        /**
         * Hook for checking a window taken from the event list; generates nothing.
         */
        private void checkWindow(IStmtContainer block, VarDecl window) {
        }

        @Override
        public FieldDecl[] getGBBStateDecls() {
            // The array is rebuilt on each call, so callers get the fields present when they call.
            return this.gbbStateDecls.toArray(new FieldDecl[0]);
        }

        protected void addDimState(FieldDecl field) {
            this.dimStateDecls.add(field);
        }

        protected void addDimState(FieldDecl[] fields) {
            for (int i = 0; i < fields.length; i++) {
                this.dimStateDecls.add(fields[i]);
            }
        }

        protected void addDimState(CFieldDecl field) {
            for (FieldDecl f : field.getFieldDecls()) {
                this.addDimState(f);
            }
        }

        @Override
        public FieldDecl[] getDimStateDecls() {
            // Returns the fields in the order added, which generateForwards places in the bucket
            // class or the state class.
            return this.dimStateDecls.toArray(new FieldDecl[this.dimStateDecls.size()]);
        }

        protected void addWindowState(FieldDecl field) {
            this.windowStateDecls.add(field);
        }

        protected void addWindowState(CFieldDecl field) {
            for (FieldDecl f : field.getFieldDecls()) {
                this.addWindowState(f);
            }

        }

        @Override
        public void setupWindowStateDecls(DataClassWrapperGen windowClass) {
            // Only called by generateWindowClass before populate, so the fields are in the window
            // class before it is generated.
            windowClass.addFields(this.windowStateDecls.toArray(new FieldDecl[this.windowStateDecls.size()]));
        }

        @Override
        public void generateExternalWindowClose(GenerationContext genCtxtA, final Expr windowExpr, final Expr windowGbb) {
            // A window closed by another dimension must still leave this dimension's event list,
            // or a pooled window would remain linked. Dimensions without events have nothing to
            // remove.
            if (this.dim.hasEvents()) {
                GenerationContext genCtxt = genCtxtA;
                genCtxt.add(this.eventList.remove(getDimState(windowGbb), windowExpr));
            }
        }

    }

    /**
     * Pairs a loop over one dimension's window positions with the setup of a window created inside
     * it; generateLoop must run before generateSetupWindow.
     */
    public abstract static class AbstractOpenAllWindowsLoop {
        /**
         * Returns the context in which nested loops and the new window are generated.
         */
        public abstract GenerationContext generateLoop(GenerationContext genCtxtA);

        /**
         * Set up a newly opened window for this dimension.
         *
         * @param genCtxtA the context returned by the loops generated by generateLoop
         *
         * @param newWindow the new window
         */
        public abstract void generateSetupWindow(GenerationContext genCtxtA, Expr newWindow);

    }

    /**
     * Generator for predicate dimensions: windows are opened, emitted and closed
     * according to the open, emit, emitAll, close and closeAll predicates.
     */
    public class PredicateDimensionGenerator extends AbstractDimensionGenerator {
        /**
         * Holds the open, emit, emitAll, close and closeAll predicates, any of which may be null.
         */
        private final WindowDimension.PredicateDimension dim;

        @Override
        public AbstractOpenAllWindowsLoop createOpenAllWindowsLoop() {
            // Predicate dimensions have no positions to loop over, so the loop returns the context
            // it got and only the setup does work.
            return new AbstractOpenAllWindowsLoop() {

                @Override
                public GenerationContext generateLoop(final GenerationContext genCtxtA) {
                    return genCtxtA;
                }

                @Override
                public void generateSetupWindow(GenerationContext genCtxtA, final Expr newWindow) {
                    GenerationContext ctxt = genCtxtA;
                    // Aggregates inside the predicates are initialized against the new window, in
                    // parking-spot mode.
                    ctxt = ctxt.pushWindow(newWindow);
                    ctxt.setIsParkingSpot(true);
                    this.init(PredicateDimensionGenerator.this.dim.getEmit(), ctxt);
                    this.init(PredicateDimensionGenerator.this.dim.getEmitAll(), ctxt);
                    this.init(PredicateDimensionGenerator.this.dim.getClose(), ctxt);
                    this.init(PredicateDimensionGenerator.this.dim.getCloseAll(), ctxt);
                }

                private void init(AggregateExpr expr, GenerationContext ctxt) {
                    if (expr != null) {
                        expr.init(ctxt);
                        // With emit/close done before increment, generatePreIncrement runs emit
                        // and close before opening. A window opened by this tuple would miss that
                        // pass, so its predicate aggregates are incremented here once.
                        if (PredicateDimensionGenerator.this.dim.getEmitCloseFirst()) {
                            expr.incr(ctxt);
                        }
                    }
                }

            };
        }

        /**
         * Keeps the predicate dimension; this generator adds no dimension or bucket state.
         */
        public PredicateDimensionGenerator(WindowDimension.PredicateDimension predicateDimension) {
            this.dim = predicateDimension;
        }

        @Override
        public void generateInitTimeValidations(GenerationContext genCtxt) {
            // everything happens at runtime
        }

        /**
         * Full coverage is required only when there is no open predicate.
         */
        @Override
        public boolean requiresFullCoverage() {
            // Without an open predicate, generateForwards opens all windows whenever the current
            // bucket has none; with one, windows open only when it holds.
            return this.dim.getOpen() == null;
        }

        @Override
        public void generateExternalWindowClose(GenerationContext block, Expr window, Expr windowGbb) {
            // NOP
        }

        @Override
        public void generateOpenNewWindows(GenerationContext genCtxt) {
            // NOP
        }

        @Override
        public void generateOpenNewWindows(GenerationContext genCtxt,
                Expr inputTupleExpr) {
            // NOP
        }

        /**
         * Generate and return the conditional block with the predicate check.
         * @param condExpr The expression which needs to be conditionalized.
         * @param genCtxt The position we should branch from.
         * @return The branch taken when the predicate is true, or null without a predicate
         */
        private GenerationContext createConditionalBlock(AggregateExpr condExpr, GenerationContext genCtxt, String debugName) {
            // With no predicate there is no branch, and callers then skip opening.
            if (condExpr == null) {
                return null;
            }
            assert condExpr.getType().equals(CType.BOOL);
            // Parking-spot mode is on only while the predicate's aggregates are incremented and is
            // restored before its value is computed.
            boolean oldVal = genCtxt.isParkingSpot();
            genCtxt.setIsParkingSpot(true);
            // Generate incr code for the predicate's aggregates.
            if (!condExpr.isSimpleExpr()) {
                condExpr.incr(genCtxt);
            }
            genCtxt.setIsParkingSpot(oldVal);
            // The returned context is the true branch. Its else branch gets only a debug line, and
            // callers add the open call to the true branch.
            Expr cond = condExpr.calculate(genCtxt).asPrimitiveBool();
            final GenerationContext ret = genCtxt.startIf(cond);
            AggregateGenerator.this.debug(ret, "Checked {0} predicate {1} and got true", debugName, condExpr.getStringRep());
            AggregateGenerator.this.debug(ret.addElse(), "Checked {0} predicate {1} and got false", debugName, condExpr.getStringRep());
            return ret;
        }

        /**
         * Emits and closes the windows whose predicates hold, unless that is done before
         * incrementing.
         */
        @Override
        public void generatePostIncrement(GenerationContext ctxt) {
            // Emit and close run after the increments unless the dimension asks for them first, in
            // which case generatePreIncrement does them.
            if (!this.dim.getEmitCloseFirst()) {
                generateEmitClose(ctxt, null);
            }
        }


        @Override
        public void generatePostIncrement(GenerationContext genCtxt, Expr inherritedDc) {
            if (!this.dim.getEmitCloseFirst()) {
                generateEmitClose(genCtxt, inherritedDc);
            }
        }

        /**
         * For the current bucket, or every bucket when group by has emitAll or closeAll, checks
         * each open window's predicates and emits and closes as they hold. Exceptions from emits
         * are collected and rethrown at the end.
         */
        private void generateEmitClose(GenerationContext genCtxtA, final Expr inherritedDc) {
            //
            // Set up exception variable
            //
            GenerationContext ctxt = genCtxtA;
            // One exception slot serves every window of every group, so later windows still run
            // after an emit fails; only the last failure stored is rethrown.
            final VarDecl emitException = new VarDecl(Exception.class, CG.unique("emitException"), CG.Null);
            ctxt.add(emitException);
            //
            // Generate boolean indicating if all windows can emit without update
            //
            comment(ctxt, "boolean indicating if all windows can emit without additional checks.");
            comment(ctxt, "This will be set to true, if emitAll is simple and it evaluates to true for any window in any group");
            // A simple emitAll is evaluated once here rather than per window, and its result seeds
            // every window's emit flag.
            final Expr emitFromAll = new VarDecl(boolean.class, CG.unique("emitFromAll"), CG.literal(false));
            ctxt.add(emitFromAll);
            if ((this.dim.getEmitAll() != null) && this.dim.getEmitAll().isSimpleExpr()) {
                ctxt = ctxt.startIf(this.dim.getEmitAll().calculate(ctxt).toExternalExpression(ctxt));
                ctxt.add(((VarDecl) emitFromAll).assign(CG.BOOL_TRUE));
                ctxt = ctxt.endIf();
            }
            comment(ctxt, "boolean indicating if all windows can close without additional checks");
            // Same for closeAll: when it is simple and true, every window visited closes.
            final VarDecl closeAll = new VarDecl(boolean.class, CG.unique("closeFromAll"), CG.literal(false));
            ctxt.add(closeAll);
            if ((this.dim.getCloseAll() != null) && this.dim.getCloseAll().isSimpleExpr()) {
                ctxt = ctxt.startIf(this.dim.getCloseAll().calculate(ctxt).toExternalExpression(ctxt));
                ctxt.add(closeAll.assign(CG.BOOL_TRUE));
                ctxt = ctxt.endIf();
            }
            // With a group by and an emitAll or closeAll predicate, go through every group.
            if ((AggregateGenerator.this.groupByFieldDecl != null) && ((this.dim.getEmitAll() != null) || (this.dim.getCloseAll() != null))) {
                // The buckets are copied to an array first, because closing windows can remove
                // empty buckets from the map while the loop runs.
                final VarDecl groups = ctxt.addVariable(AggregateGenerator.this.groupByBucketClass.getType().array(), null, new NewArray(AggregateGenerator.this.groupByBucketClass.getType(), AggregateGenerator.this.groupByFieldDecl.ref(AggregateGenerator.this.getStateClassRef()).call("size")));
                ctxt.add(AggregateGenerator.this.groupByFieldDecl.ref(AggregateGenerator.this.getStateClassRef()).call("values").call("toArray", groups));
                ctxt = ctxt.startFor(groups);
                // Only the current tuple's bucket increments its predicate aggregates; other
                // groups are visited just to apply emitAll and closeAll.
                this.doEmitCloseForGroup(BinaryOp.EQ(ctxt.getForElement(), AggregateGenerator.this.groupByBucket), AggregateGenerator.this.openWindows.getFirst(ctxt.getForElement()), ctxt, emitFromAll,
                        closeAll, emitException);
                ctxt = ctxt.endFor();
            } else {
                // Without group by, or with neither all-predicate, only the current bucket's
                // windows are visited and always incremented.
                this.doEmitCloseForGroup(CG.BOOL_TRUE, AggregateGenerator.this.openWindows.getFirst(AggregateGenerator.this.groupByBucket), ctxt, emitFromAll, closeAll, emitException);
            }
            // Same rethrow as after event processing: EvalException, then RuntimeException, else
            // an IllegalStateException wrapping the stored exception.
            If ifEmitException = new If();
            ctxt.add(ifEmitException);
            GenerationContext excCtxt = ctxt.push(ifEmitException.addCondition(new Op.NotEqual(emitException, CG.Null)));
            If ifEvalException = new If();
            excCtxt.add(ifEvalException);
            GenerationContext evalCtxt = excCtxt.push(ifEvalException.addCondition(new Op.InstanceOf(emitException, EvalException.class)));
            evalCtxt.add(new Throw(new Cast(EvalException.class, emitException)));
            If ifRtException = new If();
            excCtxt.add(ifRtException);
            GenerationContext rtCtxt = excCtxt.push(ifRtException.addCondition(new Op.InstanceOf(emitException, RuntimeException.class)));
            rtCtxt.add(new Throw(new Cast(RuntimeException.class, emitException)));
            excCtxt.add(new Throw(IllegalStateException.class, "Unexpected exception received", emitException));
        }

        /**
         * Given a group traverse the windows in that group.
         *
         * @param incrGroup expression that is true if the group's windows are to be incremented
         * @param winExpr the expression which can be used to reference the windows to process
         * @param outerCtxt the context in which to generate the while construct
         * @param emitFromAll expression that is true if all windows can emit
         * @param closeFromAll expression that is true if all windows can close
         * @param emitException exception holder
         */
        private void doEmitCloseForGroup(Expr incrGroup, final Expr winExpr, GenerationContext outerCtxt, final Expr emitFromAll, final VarDecl closeFromAll,
                final VarDecl emitException) {
            // win starts at the given group's first open window and walks the list.
            final VarDecl win = AggregateGenerator.this.windowClass.VarDecl(CG.unique("win"), winExpr);
            outerCtxt.add(win);
            // The first open window of the window's group, or of this with no group by, is what
            // the predicates see as the oldest window.
            final Expr firstWindow = ((AggregateTypecheckInfo) AggregateGenerator.this.getTypecheckInfo()).doGroupBy() ? AggregateGenerator.this.openWindows.getFirst(AggregateGenerator.this.windowGBBField.ref(winExpr))
                    : AggregateGenerator.this.openWindows.getFirst(new This());
            outerCtxt = outerCtxt.startWhile(new Op.NotEqual(win, CG.Null));
            // The next window is taken before any close, because closing unlinks win and returns
            // it to the pool.
            final VarDecl nextWin = AggregateGenerator.this.windowClass.VarDecl(CG.unique("nextWin"), AggregateGenerator.this.openWindows.next(win));
            outerCtxt.add(nextWin);
            // Aggregate expressions in the predicates refer to win through this context.
            GenerationContext aggCtxt = outerCtxt.push(outerCtxt).pushWindow(win);
            aggCtxt.setIsParkingSpot(true);
            // Generate incr code for the predicates' aggregates.
            comment(aggCtxt, "Increment exprs");
            // Predicate aggregates are incremented only for the current tuple's group; other
            // groups' windows keep their values.
            aggCtxt = aggCtxt.startIf(incrGroup);
            this.incrAggExpr(this.dim.getEmit(), aggCtxt);
            this.incrAggExpr(this.dim.getEmitAll(), aggCtxt);
            this.incrAggExpr(this.dim.getClose(), aggCtxt);
            this.incrAggExpr(this.dim.getCloseAll(), aggCtxt);
            aggCtxt = aggCtxt.endIf();
            comment(aggCtxt, "emitting windows");
            // Starts as emitFromAll, so a true simple emitAll makes the window emit without its
            // own predicate being evaluated.
            final VarDecl emitFromWindow = new VarDecl(boolean.class, CG.unique("emitFromWindow"), emitFromAll);
            aggCtxt.add(emitFromWindow);
            // The emit predicate is skipped when it is the same simple expression as emitAll,
            // since emitFromAll already holds its result. It is only evaluated for the current
            // group.
            if ((this.dim.getEmit() != null) && ((this.dim.getEmitAll() == null) || !this.dim.getEmit().exprEquals(this.dim.getEmitAll()) || !this.dim.getEmit().isSimpleExpr())) {
                aggCtxt = aggCtxt.startIf(Op.AND(Op.NOT(emitFromWindow.ref()), incrGroup));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(emitFromWindow.assign(this.dim.getEmit().calculate(aggCtxt).toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }
            // A non-simple emitAll is evaluated per window and for every group. It is computed
            // without caching, so each window gets its own value.
            if ((this.dim.getEmitAll() != null) && !this.dim.getEmitAll().isSimpleExpr()) {
                aggCtxt = aggCtxt.startIf(Op.NOT(emitFromWindow.ref()));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(emitFromWindow.assign(this.dim.getEmitAll().calculateWithoutCaching(aggCtxt, true).toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }
            // Emit exceptions go into emitException, so closing and the following windows still
            // run.
            aggCtxt = aggCtxt.startIf(emitFromWindow.ref());
            AggregateGenerator.this.generateEmitForWindow(aggCtxt, win, this, emitException);
            aggCtxt = aggCtxt.endIf();
            comment(aggCtxt, "closing windows");
            // Close mirrors emit: it starts from closeFromAll, then the close predicate for the
            // current group, then a non-simple closeAll for any group.
            final VarDecl closeWindow = new VarDecl(boolean.class, CG.unique("closeFromWindow"), closeFromAll.ref());
            aggCtxt.add(closeWindow);
            if ((this.dim.getClose() != null) && ((this.dim.getCloseAll() == null) || !this.dim.getClose().exprEquals(this.dim.getCloseAll()) || !this.dim.getClose().isSimpleExpr())) {
                aggCtxt = aggCtxt.startIf(Op.AND(Op.NOT(closeWindow.ref()), incrGroup));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(closeWindow.assign(this.dim.getClose().calculate(aggCtxt).toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }
            if ((this.dim.getCloseAll() != null) && !this.dim.getCloseAll().isSimpleExpr()) {
                comment(aggCtxt, "closeAll()");
                aggCtxt = aggCtxt.startIf(Op.NOT(closeWindow.ref()));
                aggCtxt.setOldestWindow(firstWindow);
                aggCtxt.add(closeWindow.assign(this.dim.getCloseAll().calculate(aggCtxt).toExternalExpression(aggCtxt)));
                aggCtxt = aggCtxt.endIf();
            }
            aggCtxt = aggCtxt.startIf(closeWindow.ref());
            // With no emit predicates a window emits only when it closes, so its result is output
            // before it is freed.
            if ((this.dim.getEmit() == null) && (this.dim.getEmitAll() == null)) {
                // Without emit predicates, a window emits when it closes.
                AggregateGenerator.this.generateEmitForWindow(aggCtxt, win, this, emitException);
            }
            AggregateGenerator.this.generateCloseWindow(aggCtxt, win, this);
            aggCtxt = aggCtxt.endIf();
            // Moves on through the next window saved earlier; win may already be closed and
            // pooled.
            outerCtxt.add(win.assign(nextWin));
            outerCtxt = outerCtxt.endWhile();
        }

        private void incrAggExpr(final AggregateExpr expr, GenerationContext ctxt) {
            // Simple expressions have no incremental state, so only the others get increment code.
            if ((expr != null) && !expr.isSimpleExpr()) {
                expr.incr(ctxt);
            }
        }

        /**
         * If (close first) close
         * If openPredicate is not null, check... 
         */
        @Override
        public void generatePreIncrement(GenerationContext genCtxtA) {
            // Emit and close come first only when the dimension asks for it; the open check
            // follows, so a window opened here sees this tuple through its setup.
            GenerationContext genCtxt = genCtxtA;
            if (this.dim.getEmitCloseFirst()) {
                this.generateEmitClose(genCtxt, null);
            }
            // When the open predicate holds, the shared open-all method is called inside the true
            // branch; without an open predicate nothing opens here.
            GenerationContext openCtxt = this.createConditionalBlock(this.dim.getOpen(), genCtxt, "open");
            if (openCtxt != null) {
                AggregateGenerator.this.callOpenAllWindows(openCtxt);
            }
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt, final Expr inherritedDc) {
            if (this.dim.getEmitCloseFirst()) {
                this.generateEmitClose(genCtxt, inherritedDc);
            }
            GenerationContext openCtxt = this.createConditionalBlock(this.dim.getOpen(), genCtxt, "open");
            if (openCtxt != null) {
                AggregateGenerator.this.callOpenAllWindows(openCtxt);
            }
        }

        @Override
        public WindowDimension getDimension() {
            return this.dim;
        }

        @Override
        public void setupWindowStateDecls(DataClassWrapperGen windowClass) {
            // Each predicate that is not simple adds its aggregates' state to the window class
            // under its own name.
            this.setupInnerDataClass(this.dim.getOpen(), windowClass, "open");
            this.setupInnerDataClass(this.dim.getEmit(), windowClass, "emit");
            this.setupInnerDataClass(this.dim.getClose(), windowClass, "close");
            this.setupInnerDataClass(this.dim.getEmitAll(), windowClass, "emitAll");
            this.setupInnerDataClass(this.dim.getCloseAll(), windowClass, "closeAll");
        }

        /**
         * Skip simple expressions.
         */
        private void setupInnerDataClass(AggregateExpr expr, DataClassWrapperGen windowClass, String name) {
            if ((expr != null) && !expr.isSimpleExpr()) {
                expr.setupInnerDataClass(windowClass, name);
            }
            
        }

        @Override
        // There aren't any
        public FieldDecl[] getDimStateDecls() {
            // Predicate dimensions keep all their state in the window class, so both state arrays
            // are empty.
            return FieldDecl.EMPTY_FIELD_DECL_ARRAY;
        }

        @Override
        // There aren't any
        public FieldDecl[] getGBBStateDecls() {
            return FieldDecl.EMPTY_FIELD_DECL_ARRAY;
        }

    }

    /**
     * Dimension whose value is calculated from the input tuple and may not decrease.
     */
    final public class ValueDimensionGenerator extends DimensionGenerator {
        /**
         * The value comes from the tuple; events are processed in the pre-increment, before
         * windows open for that value.
         */
        public ValueDimensionGenerator(WindowDimension.ValueDimension dimension) {
            super(dimension);
        }

        @Override
        public void generateCheckTuple(GenerationContext genCtxt) {
            // A null value is rejected with an OutOfOrderException before any state changes.
            CValue v = ((WindowDimension.ValueDimension) this.dim).getValue().calculate(genCtxt);
            genCtxt = genCtxt.startIf(v.nullExpr());
            genCtxt.add(new Throw(OutOfOrderException.class, CG.literal(Messages.getString("AggregateGenerator.NullOrderByRTException"))));
            genCtxt = genCtxt.endIf();
            // Only after the first tuple is the new value compared with the stored one; equal
            // values pass, smaller ones throw. Example: stored 20, new 19 throws, new 20 is
            // accepted.
            genCtxt = genCtxt.startIf(this.valueInit.ref(getDimState()));
            Expr outOfOrder = AggregateGenerator.this.evalBool(genCtxt.push(genCtxt), "{0} < {1}", new CValue[]{v, this.valueField.select(getDimState())});  //$NON-NLS-1$
            genCtxt = genCtxt.startIf(outOfOrder);
            genCtxt.add(new Throw(OutOfOrderException.class, ExprUtil.msgFormat(genCtxt, Messages.getString("AggregateGenerator.OutOfOrderRTException"), v,  //$NON-NLS-1$
                    this.valueField.select(getDimState()))));
            genCtxt = genCtxt.endIf();
            // The first tuple just marks the value as initialized, since there is nothing to
            // compare yet.
            genCtxt = genCtxt.addElse();
            genCtxt.add(this.valueInit.assign(getDimState(), CG.literal(true)));
            genCtxt = genCtxt.endIf();
            AggregateGenerator.this.debug(genCtxt, "Updating value for dimension {0} to {1}", CG.literal(this.getName()), v);
            // The stored value is updated after the checks, so a rejected tuple leaves it
            // unchanged.
            this.valueField.select(getDimState()).assignFrom(genCtxt, v);
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt) {
            // Events due at the new value fire before windows open and before this tuple
            // increments them, so a window closing at this value does not see the tuple.
            this.generateProcessEvents(genCtxt);
        }
    }

    /**
     * Takes its value from now() on each tuple, then processes all events due by then.
     */
    public class TimeDimensionGenerator extends DimensionGenerator {
        public TimeDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt) {
            // now() is evaluated in the generated code, per tuple, not at generation time.
            CValue v = CValue.eval(genCtxt, "now()");
            AggregateGenerator.this.debug(genCtxt, "Updating value for dimension {0} to {1}", CG.literal(this.getName()), v);
            this.valueField.select(getDimState()).assignFrom(genCtxt, v);
            this.generateProcessEvents(genCtxt);
        }
    }

    /**
     * Dimension whose value counts the input tuples.
     */
    public final class TupleDimensionGenerator extends DimensionGenerator {
        /**
         * Counts tuples: the count starts at 0 and rises after the increments, so events fire
         * after the tuple that reaches them has been counted.
         */
        public TupleDimensionGenerator(WindowDimension.TupleDimension dimension) {
            super(dimension);
        }

        @Override
        public void generatePreIncrement(GenerationContext genCtxt) {
            // Sets the count to 0 once, on the first tuple only, so windows for the first tuple
            // open at value 0.
            If ifInit = new If();
            genCtxt.add(ifInit);
            IStmtContainer initBlock = ifInit.addCondition(new Op.Not(this.valueInit.ref(getDimState())));
            initBlock.add(this.valueInit.assign(getDimState(), CG.literal(true)));
            this.valueField.select(getDimState()).assignFrom(initBlock, CValue.literal(0));
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt) {
            // Example: after the third tuple the value goes from 2 to 3, and events at 3 or less
            // fire.
            CValue v = CValue.eval(genCtxt, "{0} + 1", this.valueField.select(getDimState()));
            AggregateGenerator.this.debug(genCtxt, "Updating value for dimension {0} to {1}", CG.literal(this.getName()), v);
            this.valueField.select(getDimState()).assignFrom(genCtxt, v);
            this.generateProcessEvents(genCtxt);
        }
    }

    /**
     * Adds a timer callback to a time dimension, so due events fire even when no tuple arrives to
     * run the pre-increment.
     */
    final public class AsyncTimeoutDimensionGenerator extends TimeDimensionGenerator {

        /**
         * State-class field holding the callback instance, created in the init block by
         * generateInitTimeValidations.
         */
        private final FieldDecl runnableInstance;
        /**
         * Set when a callback is pending, so that post-increment schedules at most one.
         */
        private final FieldDecl scheduled;
        /**
         * Generated inner class implementing ModuleRunnable; generateOther gives it its run
         * method.
         */
        private final InnerClassDecl moduleRunnable;

        public AsyncTimeoutDimensionGenerator(WindowDimension.TimeDimension dimension) {
            super(dimension);

            String name = dimension.getName() + "TimeCallback"; //$NON-NLS-1$
            // The inner class goes into the operator class; createName gives it a name tied to
            // this dimension.
            this.moduleRunnable = new InnerClassDecl(AggregateGenerator.this.getClassDecl(), AggregateGenerator.this.createName(name), 1);
            AggregateGenerator.this.getClassDecl().add(this.moduleRunnable);
            this.moduleRunnable.addImplements(ModuleRunnable.class);

            name = dimension.getName() + "RunnableInstance";
            this.runnableInstance = new FieldDecl(ModuleRunnable.class, AggregateGenerator.this.createName(name), 1);
            this.runnableInstance.addAnnotation(ByReference.class);
            this.addDimState(this.runnableInstance);

            name = dimension.getName() + "Scheduled"; //$NON-NLS-1$
            // Starts false, so the first tuple with pending events schedules a callback.
            this.scheduled = new FieldDecl(Type.BOOLEAN, AggregateGenerator.this.createName(name), 1,
                                           CG.BOOL_FALSE);
            this.addDimState(this.scheduled);
        }

        @Override
        public void generateInitTimeValidations(GenerationContext genCtxt) {
            super.generateInitTimeValidations(genCtxt);
            // The callback instance must exist before any tuple schedules it, so it is created in
            // the init block after the option checks.
            genCtxt.add(this.runnableInstance.assign(AggregateGenerator.this.getStateClassRef(), this.moduleRunnable.getType().New()));
        }

        @Override
        public void generateOther() {
            MethodDecl run = MethodDecl.override(ModuleRunnable.class, "run");
            this.moduleRunnable.add(run);
            // The run body is generated in a fresh context of the operator class, outside the
            // input method.
            GenerationContext genCtxt = new GenerationContext(run, AggregateGenerator.this.getClassDecl());
            // The flag is cleared first, so the post-increment below can schedule the next
            // callback.
            genCtxt.add(this.scheduled.assign(AggregateGenerator.this.getStateClassRef(), CG.BOOL_FALSE));
            // A callback runs the same steps as a tuple: refresh now(), process due events, then
            // schedule for the next pending one.
            this.generatePreIncrement(genCtxt);
            this.generatePostIncrement(genCtxt);
        }

        @Override
        public void generatePostIncrement(GenerationContext genCtxt) {
            // Nothing is scheduled when a callback is already pending or there are no events.
            genCtxt = genCtxt.startIf(Op.NOT(Op.OR(this.scheduled.ref(AggregateGenerator.this.getStateClassRef()),
                                                       this.eventList.isEmpty(getDimState()))));
            // The time to wake is the event value of the head of eventList, which is the earliest
            // pending event.
            Expr when = this.eventValueField.select(this.eventList.getFirst(this.getDimState())).toExternalExpression(genCtxt);
            // Transactional memory uses the timer with milliseconds from the Timestamp; otherwise
            // the parallel root schedules with the Timestamp itself.
            if (AggregateGenerator.this.getTypecheckInfo().getDataStorageMethod().isTransactionalMemory()) {
                genCtxt.add(new MethodCall("getDtmTimer").call("scheduleOnceAt", this.runnableInstance.ref(AggregateGenerator.this.getStateClassRef()),
                                                               when.call("toMsecs")));
            } else {
                genCtxt.add(new MethodCall("getParallelRoot").call("schedule", when, this.runnableInstance.ref(AggregateGenerator.this.getStateClassRef())));
            }
            genCtxt.add(this.scheduled.assign(AggregateGenerator.this.getStateClassRef(), CG.BOOL_TRUE));
            genCtxt.endIf();
        }
    }

    @Override
    protected void generateForwards() {
        // Drives the whole generation. Each step below relies on state built by an earlier one, so
        // the order of these steps must be kept.
        AggregateTypecheckInfo typeCheckInfo = (AggregateTypecheckInfo) this.getTypecheckInfo();
        // Input-method context in which all per-tuple code is generated.
        GenerationContext genCtxt = this.newGenerationContext(this.INPUT(0));

        // The shared counter adds a number to the class name, so windows of two operators, or two
        // generations, never share a class name.
        String windowClassName = this.getOperator().getOwnerApp().getTypeName() + this.getOperatorName() + "_" + AggregateGenerator.COUNTER.incrementAndGet();
        // Unique name for the window inner class.
        this.windowClass = DataClassWrapperGen.createDataClassWrapper(this.getStateClassDecl(), Optional.of(windowClassName),
                                                                      null, typeCheckInfo.getDataStorageMethod().isTransactionalMemory());
        // Must come after windowClass exists, since DimensionGenerator constructors read it.
        this.createDimensionGenerators();

        // Input arguments used to give each dimension the tuple's data class instance.
        CMethodArguments inputArgs = getInputMethod(this.INPUT(0)).getInputArgs();

        //
        // Generate init-time validations
        //
        this.addInitTimeValidations();

        //
        // Generate group by bucket
        //
        this.generateGroupByBuckets(genCtxt);

        //
        // Generate generic window class
        //
        this.generateWindowClass();

        //
        // generateCheckTuple
        //
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            // Each dimension checks the tuple and sets its value before any pre-increment or
            // window work.
            dg.generateCheckTuple(genCtxt);
        }

        //
        // Create state and slap state types together into appropriate buckets.
        // 
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            // A local dimension's state goes in each bucket, so buckets must keep it and cannot be
            // freed when their windows close.
            if (dg.getDimension().isLocalDimension()) {
                this.canGarbageCollectEmptyBuckets = false;
                this.groupByBucketClass.add(dg.getDimStateDecls());
            } else {
                this.getStateClassDecl().add(dg.getDimStateDecls());
            }
            // GBB state always goes into the bucket class, which is the state class itself without
            // group by.
            this.groupByBucketClass.add(dg.getGBBStateDecls());
        }

        //
        // set up open windows field
        //
        this.openWindows = new InvLinkedList("m_openWindows" + this.getFullyQualifiedOperatorName(), //$NON-NLS-1$
                                             this.windowClass.getClassDecl(),
                                             1,
                                             this.windowClass.isManaged());
        // The open-windows list lives in the bucket, so each group has its own list.
        this.groupByBucketClass.add(this.openWindows.getState());

        //
        // Generate pre-calculation work
        //
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            // Pre-increment work runs first: event processing for value and time dimensions, and
            // emit or close and open checks for predicate ones.
            dg.generatePreIncrement(genCtxt, inputArgs.getDataClassInstance(genCtxt));
        }

        //
        // If there are any dimensions which require fully covering the ranges.
        //
        boolean requiresFullCoverage = false;
        // All dimensions open their windows before any increment, so new windows see this tuple.
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            dg.generateOpenNewWindows(genCtxt, inputArgs.getDataClassInstance(genCtxt));
            if (dg.requiresFullCoverage()) {
                requiresFullCoverage = true;
            }
        }
        // If any dimension needs full coverage and the current bucket has no open window, all
        // windows for the current input are opened.
        if (requiresFullCoverage) {
            callOpenAllWindows(genCtxt.startIf(this.openWindows.isEmpty(this.groupByBucket)));
        }

        //
        // increment windows
        //
        GenerationContext incrCtxt;
        if (typeCheckInfo.getWhere() == null) {
            incrCtxt = genCtxt;
            this.doIncrementWindows(typeCheckInfo, incrCtxt);
        } else {
            // The where clause guards only the increments; checks, opening, events and
            // post-increment still run for every tuple.
            Expr whereTrue = typeCheckInfo.getWhere().calculate(genCtxt).asBool(false);
            If whereIf = new If();
            genCtxt.add(whereIf);
            Block trueBlock = whereIf.addCondition(whereTrue);
            incrCtxt = genCtxt.push(trueBlock);
            this.doIncrementWindows(typeCheckInfo, incrCtxt);
        }

        //
        // Go through and generate what needs to be done in increment-time method
        //
        for (AbstractDimensionGenerator d : this.dimensionGenerators) {
            // Post-increment runs after the increments: tuple counting and its events, predicate
            // emit and close, and timer scheduling.
            d.generatePostIncrement(genCtxt, inputArgs.getDataClassInstance(genCtxt));
        }

        //
        // Go through and generate what needs to be done in the main method
        //
        for (AbstractDimensionGenerator d : this.dimensionGenerators) {
            // Last step, for code outside the input method, such as the timer callback's run body.
            d.generateOther();
        }
    }

    /**
     * Builds the bucket class and the generated per-tuple lookup; groupByBucket must be set here
     * before window class and dimension code use it.
     */
    private void generateGroupByBuckets(GenerationContext context) {
        final AggregateTypecheckInfo typeCheckInfo = (AggregateTypecheckInfo) this.getTypecheckInfo();

        // Without group by, the state class serves as the single bucket and no map or pool is
        // made.
        if (!typeCheckInfo.doGroupBy()) {
            this.groupByBucketClass = this.getStateClassDecl();
            this.groupByBucket = this.getStateClassRef();
            return;
        }

        // Transactional memory switches map, bucket base class, pools and cleanup to managed
        // forms.
        final boolean isManaged = typeCheckInfo.getDataStorageMethod().isTransactionalMemory();

        // The key class has one field per group-by expression; its instances are map keys.
        this.groupByBucketKeyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(typeCheckInfo.getGroupByExprs()), isManaged);

        // Bucket class nested in the state class; it extends TransactionalMemory only when
        // managed.
        InnerClassDecl innerKlass = new InnerClassDecl(this.getStateClassDecl(), this.getOperatorScopedName("GroupByBucket"), 1,
                                                       isManaged ? Type.forClass(TransactionalMemory.class) : null);
        this.groupByBucketKeyField = new FieldDecl(this.groupByBucketKeyClass.getType(), "m_groupByBucketKey", 1);
        innerKlass.add(this.groupByBucketKeyField);
        // Buckets are Serializable.
        innerKlass.addImplements(Serializable.class);

        VarDecl path = new VarDecl(Type.STRING, "path");
        VarDecl partition = new VarDecl(Type.STRING, "partition");
        // Constructor taking path and partition; only the managed bucket passes them to its
        // superclass.
        CtorMethodDecl ctor = new CtorMethodDecl(innerKlass, 0, path, partition);
        if (isManaged) {
            CallConstructor.CallSuper callSuper = new CallConstructor.CallSuper(path, partition);
            ctor.add(callSuper);
        }
        innerKlass.add(ctor);

        this.getStateClassDecl().add(innerKlass);
        this.groupByBucketClass = innerKlass;

        // Map first, then the key field, whose setup also adds the code that fills the key from
        // the tuple, and then the bucket field. The lookup below needs all three.
        this.generateGroupByKeyToBucketField(isManaged);
        this.generateGroupByKeyField(context, typeCheckInfo, isManaged);

        this.generateGroupByBucketField(isManaged);

        this.debug(context, "Looking up group by bucket for value {0}", this.groupByKeyField.ref(this.getStateClassRef()));
        // Looks up the bucket for the filled key and casts it to the bucket class.
        Expr gbbLookup = this.groupByFieldDecl.ref(this.getStateClassRef()).call("get", this.groupByKeyField.ref(this.getStateClassRef())).cast(this.groupByBucketClass.getType());
        context.add(this.groupByBucketFieldDecl.ref(this.getStateClassRef()).assign(gbbLookup));
        If ifstmt = new If();
        context.add(ifstmt);
        // A key not seen before gets a new bucket from the pool.
        Block notSeenBlock = ifstmt.addCondition(new Op.Equal(this.groupByBucketFieldDecl.ref(this.getStateClassRef()), CG.Null));
        this.debug(notSeenBlock, "Creating new group by bucket for value {0}", this.groupByKeyField.ref(this.getStateClassRef()));
        // Pool sizes come from the compiler's cache settings for the key pool; the bucket pool
        // keeps external state.
        this.gbbKeyPool = this.addPool(this.groupByBucketKeyClass.getType(), isManaged, this.getOperatorName() + "_gbbKeyPool",
                                       CompilerProperties.getInstance().CACHE.AGGREGATE_POOL_ROWS, Pool.Concurrent.OFF);
        this.gbbPool = this.addPoolWithExternalState(this.groupByBucketClass.getType(), isManaged, this.getOperatorName() + "_gbbPool", true, Pool.Concurrent.OFF);
        Expr newBucket = this.gbbPool.alloc(notSeenBlock, false);
        Expr newKey = this.gbbKeyPool.alloc(notSeenBlock, false);
        // The new bucket becomes current and keeps the working key object as its own key.
        notSeenBlock.add(this.groupByBucketFieldDecl.assign(this.getStateClassRef(), newBucket));
        notSeenBlock.add(this.groupByBucketKeyField.assign(this.groupByBucketFieldDecl.ref(this.getStateClassRef()), this.groupByKeyField.ref(this.getStateClassRef())));
        // The working key object is now both the map key and the bucket's key, so it must not be
        // refilled.
        notSeenBlock.add(this.groupByFieldDecl.ref(this.getStateClassRef()).call("put", this.groupByKeyField.ref(this.getStateClassRef()),
                                                                           this.groupByBucketFieldDecl.ref(this.getStateClassRef())));
        // A fresh pooled key takes its place as the working key for the next tuple, so the stored
        // key keeps its values.
        notSeenBlock.add(this.groupByKeyField.ref(this.getStateClassRef()).assign(newKey));

        // From here on all generated code reaches the current bucket through the state-class
        // field.
        this.groupByBucket = this.groupByBucketFieldDecl.ref(this.getStateClassRef());
    }

    /**
     * Set up the flavor of the group by bucket field.
     * @param isManaged
     */
    private void generateGroupByKeyToBucketField(boolean isManaged) {
        // Managed state uses a DtmMap; otherwise a LinkedHashMap keeps groups in first-seen order
        // when its values are copied for predicate dimensions.
        final Class<?> mapKlass = isManaged ? DtmMap.class : LinkedHashMap.class;
        final String name = this.getOperatorScopedName("GroupByKeyToBucket");
        this.groupByFieldDecl = new FieldDecl(mapKlass, name, 1);
        this.getStateClassDecl().add(this.groupByFieldDecl);

        final StaticMethodCall operation;
        // The managed map is fetched or created in the module constructor, using the bucket class
        // loaded by name, a path made from this operator's field name, and the partition.
        if (isManaged) {
            MethodCall path = new MethodCall("getPathString");
            MethodCall partition = new MethodCall("getPartitionString");
            Expr[] parameters = new Expr[] {
                    new StaticMethodCall(Type.forClass(Util.class),
                                         "getClass",
                                         new MethodCall(this.getStateClassRef(), "getClass").call("getClassLoader"),
                                         CG.literal(this.groupByBucketClass.getName()),
                                         CG.literal(1)),
                    new MethodCall(path, "concat", CG.literal("." + name)),
                    partition
            };
            this.getItemGenerationContext().getAppgen().getModuleClass().getCtorMethodDecl().add(this.groupByFieldDecl.ref(this.getStateClassRef()).assign(
                    new StaticMethodCall(mapKlass, "getOrCreate", parameters)));

            // Shutdown deletes the managed map; it is inserted first in the shutdown block.
            operation = new StaticMethodCall(this.groupByFieldDecl.getType(), "deleteAll", this.groupByFieldDecl.ref(this.getStateClassRef()));
            this.getItemGenerationContext().getShutdownBlock().insertFirst(operation);
        } else {
            // Unmanaged state makes a new map in the state constructor.
            this.getStateClassDecl().getCtorMethodDecl().add(this.groupByFieldDecl.assign(new New(mapKlass)));
        }
    }

    private void generateGroupByBucketField(boolean isManaged) {
        // Named like the bucket class and typed with it; generateGroupByBuckets sets it per tuple.
        this.groupByBucketFieldDecl = new FieldDecl(this.groupByBucketClass.getType(), this.getOperatorScopedName("GroupByBucket"), 1);
        this.getStateClassDecl().add(this.groupByBucketFieldDecl);
    }

    /**
     * Sets up splitting apart group by key fields into separate fields and ensuring they get cleaned up
     * @param isManaged
     */
    private void generateGroupByKeyField(final GenerationContext context, AggregateTypecheckInfo typeCheckInfo, boolean isManaged) {
        // The working key object lives in the state class and is created in its constructor.
        this.groupByKeyField = new FieldDecl(this.groupByBucketKeyClass.getType(), this.getOperatorScopedName("GroupByKey"), 1);
        this.getStateClassDecl().add(this.groupByKeyField);

        if (isManaged) {
            VarDecl path = new VarDecl(Type.STRING, "path");
            VarDecl partition = new VarDecl(Type.STRING, "partition");
            // Managed keys get path and partition from variables of those names; unmanaged keys
            // from getPathString and getPartitionString calls.
            this.getStateClassDecl().getCtorMethodDecl().add(this.groupByKeyField.assign(new New(this.groupByBucketKeyClass.getType(), path, partition)));
        } else {
            this.getStateClassDecl().getCtorMethodDecl().add(this.groupByKeyField.assign(
                    new New(this.groupByBucketKeyClass.getType(), new MethodCall("getPathString"), new MethodCall("getPartitionString"))));
        }

        final StaticMethodCall operation;
        if (isManaged) {
            // On shutdown, a managed key that is not null is deleted.
            operation = new StaticMethodCall(this.groupByBucketKeyField.getType(), "delete", this.groupByKeyField.ref(this.getStateClassRef()));

            If ifNotNull = new If();
            Block ifBlock = ifNotNull.addCondition(Op.NOT(new Op.Equal(this.groupByKeyField.ref(this.getStateClassRef()), CG.Null)));
            ifBlock.add(operation);

            this.getItemGenerationContext().getShutdownBlock().insertFirst(ifNotNull);
        }

        // Code that copies each group-by expression into the working key is added to the per-tuple
        // context here, before generateGroupByBuckets adds the lookup that uses it.
        this.groupByBucketKeyClass.callSetFields(context, this.groupByKeyField.ref(this.getStateClassRef()), typeCheckInfo.getGroupByExprs());
    }

    private void addInitTimeValidations() {
        // All init-time checks go into the operators init block through a fresh context.
        GenerationContext genCtxt = this.newGenerationContext(this.getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS));
        for (AbstractDimensionGenerator dimGen : this.dimensionGenerators) {
            dimGen.generateInitTimeValidations(genCtxt);
        }
    }

    /**
     * Increments each open window of the current bucket, oldest first.
     */
    private void doIncrementWindows(AggregateTypecheckInfo myInfo, GenerationContext outerCtxt) {
        VarDecl win = this.windowClass.VarDecl("win", this.openWindows.getFirst(this.groupByBucket)); //$NON-NLS-1$
        outerCtxt.add(win);
        this.debug(outerCtxt, "Open windows (post increment)");
        While w = new While(new Op.NotEqual(win, CG.Null));
        outerCtxt.add(w);
        // Aggregates refer to win through this window context and run in parking-spot mode.
        GenerationContext aggCtxt = outerCtxt.push(w).pushWindow(win);
        aggCtxt.setIsParkingSpot(true);
        // Simple expressions are computed when emitting, so only the others get increment code.
        for (TargetedExpr agg : myInfo.getAggTargets()) {
            if (!agg.isSimpleExpr()) {
                agg.incr(aggCtxt);
            }
        }
        // Called once after all aggregates' increment code is generated for the loop body.
        aggCtxt.unmarkIncredNodes();
        // Debug only: lists each window, with its group key when grouping.
        if (myInfo.doGroupBy()) {
            final Expr groupByKey = this.groupByBucketKeyField.ref(this.windowGBBField.ref(win));
            this.debug(w, "  * {0} -> {1}", groupByKey, win);
        } else {
            this.debug(w, "  * {0}", win);
        }
        // The loop moves to the next window; windows are not closed in this loop.
        w.add(win.assign(this.openWindows.next(win)));
    }

    /**
     * Evaluates a boolean expression string with {0}, {1} style values and returns it as a
     * primitive boolean.
     */
    public Expr evalBool(GenerationContext genCtxt, String expr, CValue[] values) {
        return CValue.eval(genCtxt, expr, values).asPrimitiveBool();
    }

    /**
     * Creates a new window, initializes its aggregates and adds it to the open windows of
     * the current group by bucket.
     */
    public Expr generateNewWindow(GenerationContext genCtxt) {
        // Allocates, numbers and initializes a window, then appends it to the current bucket's
        // open list; the caller still sets its dimension fields.
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo) this.getTypecheckInfo();
        VarDecl newWindow = new VarDecl(this.windowClass.getType(), "newWindow"); //$NON-NLS-1$
        genCtxt.add(newWindow);
        genCtxt = AggregateGenerator.pushBlock(genCtxt, "generateNewWindow");
        // Increment the window count.
        genCtxt.add(new Op.PreIncr(this.sizeField));
        // Windows come from the pool, so any field not set here or by dimension setup keeps its
        // earlier value.
        Expr newWindowInitializer = this.windowPool.alloc(genCtxt, true);
        genCtxt.add(newWindow.assign(newWindowInitializer));
        // The id comes from the state-class seed, which is pre-incremented, so each new window
        // gets a larger id than earlier ones.
        genCtxt.add(this.incrIdField.ref(newWindow).assign(Op.PREINCR(this.incrIdSeed.ref(this.getStateClassRef()))));

        // Each aggregate that is not simple starts its state in the new window, in the operator
        // class context.
        for (TargetedExpr agg : myinfo.getAggTargets()) {
            if (!agg.isSimpleExpr()) {
                agg.init(genCtxt.pushWindow(newWindow).pushClass(this.getClassDecl()));
            }
        }

        // With group by, the window records its bucket, so close and emit can find the group
        // later.
        if (myinfo.doGroupBy()) {
            genCtxt.add(this.windowGBBField.assign(newWindow, this.groupByBucket));
        }
        // Appended last, so the open list stays in creation order and its head is the oldest
        // window.
        genCtxt.add(this.openWindows.addLast(this.groupByBucket, newWindow));
        return newWindow.ref();
    }

    /**
     * Method which just opens all windows that it need to given input and state and can
     * be triggered by anyone.
     */
    private void callOpenAllWindows(GenerationContext genCtxt) {
        // The method is built on first use and reused; building it needs every dimension
        // generator, so it can only happen after createDimensionGenerators.
        if (this.openAllWindowsMethod == null) {
            this.openAllWindowsMethod = this.generateOpenAllWindowsMethod();
        }
        CMethodArguments inputArgs = getInputMethod(this.INPUT(0)).getInputArgs();
        // The call passes the input method's own arguments through, so the open-all method sees
        // the same tuple.
        genCtxt.add(this.openAllWindowsMethod.callPassThrough(genCtxt, new This(), inputArgs));
    }

    private CMethodDecl generateOpenAllWindowsMethod() {
        // A sub-method of the input method with the input arguments; it can throw EvalException.
        CMethodDecl method = getInputMethod(this.INPUT(0)).subMethod(void.class, this.createName("OpenAllWindows"), 
                16, this.getClassDecl()); //$NON-NLS-1$
        method.addThrows(EvalException.class);
        this.getClassDecl().add(method);
        GenerationContext genCtxt = this.newGenerationContextForMethod(method, this.getInputTupleItem(this.INPUT(0)));
        // Every dimension's loop nests here, unlike callOpenWindows, which leaves out the
        // dimension doing the stepping.
        List<AbstractOpenAllWindowsLoop> owls = new ArrayList<>();
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            owls.add(dg.createOpenAllWindowsLoop());
        }
        for (AbstractOpenAllWindowsLoop owl : owls) {
            genCtxt = owl.generateLoop(genCtxt);
        }
        // The window is created in the innermost loop context, once per combination of positions.
        Expr window = this.generateNewWindow(new GenerationContext(genCtxt, this.getClassDecl()));
        // Each dimension then sets up the new window: open values and first events, or predicate
        // aggregates.
        for (AbstractOpenAllWindowsLoop owl : owls) {
            owl.generateSetupWindow(genCtxt, window);
        }
        return method;
    }

    private GenerationContext extractMethod(GenerationContext genCtxt, String suffix) {
        // Creates a no-argument method in the operator class that can throw EvalException; code
        // generated into the returned context runs when the call is reached.
        MethodDecl method = new MethodDecl(this.createName(suffix), 16, void.class, VarDecl.NO_ARGS); 
        method.addThrows(EvalException.class);
        this.getClassDecl().add(method);
        final GenerationContext ret = this.newGenerationContext(method);
        // The call goes where genCtxt currently is, so the extracted code runs at that point of
        // the caller.
        genCtxt.add(method.call(new This(this.getClassDecl().getType())));
        return ret;
    }

    /**
     * Emits the aggregate values of the given window. An exception thrown while emitting is
     * stored in emitException.
     */
    public void generateEmitForWindow(GenerationContext ctxt, Expr window, AbstractDimensionGenerator dim, VarDecl emitException) {
        // The emit runs in a try block; the catch only stores the exception in emitException, so
        // the caller decides when to rethrow.
        GenerationContext tryGenCtxt = ctxt.startTry();
        final VarDecl ee = new VarDecl(Exception.class, "emitException");
        final GenerationContext catchGenCtxt = tryGenCtxt.addCatch(ee);
        catchGenCtxt.add(emitException.assign(ee));
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo) this.getTypecheckInfo();
        List<CExpr> values = new ArrayList<>();
        // A block inside the try holds the emit code, with win as the current window.
        Block block = new Block();
        tryGenCtxt.add(block);
        comment(block, "generateEmitForWindow");
        tryGenCtxt = tryGenCtxt.push(block).pushWindow(window);
        CValue[] groupByValue = null;
        // With group by, the group's key values are read from the window's bucket and stand in for
        // the group-by fields in the output.
        if (myinfo.doGroupBy()) {
            VarDecl groupByKey = this.groupByBucketKeyField.ref(this.windowGBBField.ref(window));
            // Without an oldest window, use the first window of the group.
            if (tryGenCtxt.getOldestWindow() == null) {
                // A debug message is added for the first window of the group, which is then used
                // as the oldest window.
                Expr firstWindow = this.openWindows.getFirst(this.windowGBBField.ref(window));
                tryGenCtxt.add(CG.msgDebug("first window ID (group, id)", Op.ADD(CG.literal(this.groupByBucketKeyField.getName()), AggregateGenerator.getWindowIdExpr(firstWindow))));
                tryGenCtxt.setOldestWindow(firstWindow);
            }
            this.debug(tryGenCtxt, "Emitting for window {0} in group by {1}", window, groupByKey);
            // One value per group-by expression, in the same order as getGroupByExprs, as the
            // assert checks.
            groupByValue = this.groupByBucketKeyClass.getValues(groupByKey);
            assert groupByValue.length == myinfo.getGroupByExprs().size();
            // A group-by expression that is a plain tuple field is defined in the context, so
            // aggregates naming that field read the group's value.
            for (int i = 0; i < groupByValue.length; i++) {
                TupleFieldRef e = myinfo.getGroupByExpr(i).getInnerFieldReference();
                if (e != null) {
                    tryGenCtxt.defineField(e.getTupleHandle(), e.getFieldName(), groupByValue[i]);
                }
            }
        } else if (tryGenCtxt.getOldestWindow() == null) {
            // Without group by, the oldest window is the first in the state-class list.
            tryGenCtxt.setOldestWindow(this.openWindows.getFirst(new This()));
        }
        // The output records which dimension caused the emit.
        tryGenCtxt.setEmittedBy(CG.literal(dim.getDimension().getName()));
        dim.getDimension().setStateClassFieldRef(this.getStateClassRef());
        // Output values follow getAggTargets order. A target that is a group-by expression takes
        // the key value instead of being recalculated; the others are calculated for this window.
        for (TargetedExpr aggEntry : myinfo.getAggTargets()) {
            int groupIndex = myinfo.groupByExprNumber(aggEntry);
            if (groupIndex < 0) {
                CValue v = aggEntry.calculate(tryGenCtxt);
                values.add(v);
            } else {
                assert groupByValue != null;
                values.add(groupByValue[groupIndex]);
            }
        }
        final CExprList exprs = new CExprList(values);
        comment(tryGenCtxt, "about to calloutputs");
        // All values go to output port 0 together.
        this.callOutputs(tryGenCtxt, this.OUTPUT(0), exprs);
        comment(tryGenCtxt, "done calloutputs");
    }

    /**
     * Unlinks the window, may free an emptied bucket, lets the other dimensions drop it, releases
     * its aggregates, lowers the count and returns it to the pool.
     */
    private void generateCloseWindow(GenerationContext block, Expr window, AbstractDimensionGenerator dim) {
        this.debug(block, "Closing window {0}, based on dim {1}", window, CG.literal(dim.getDimension().getName()));
        AggregateTypecheckInfo myinfo = (AggregateTypecheckInfo) this.getTypecheckInfo();
        // The window's bucket comes from the window itself, since it may not be the current
        // tuple's group.
        final Expr windowGbb;
        if (myinfo.doGroupBy()) {
            windowGbb = this.windowGBBField.ref(window);
        } else {
            windowGbb = this.getStateClassRef();
        }
        // Remove from internal list
        block.add(this.openWindows.remove(windowGbb, window));

        // Deal with GBB bucket removal.
        // Note that this code makes no attempt to lock the group by map.
        if (myinfo.doGroupBy() && this.canGarbageCollectEmptyBuckets) {
            // An empty bucket is freed only if it is not the current tuple's bucket, since later
            // code for this tuple still uses that one.
            If ifEmpty = new If();
            block.add(ifEmpty);
            Block emptyBlock = ifEmpty.addCondition(new Op.And(this.openWindows.isEmpty(windowGbb), new Op.NotEqual(windowGbb, this.groupByBucket)));
            final Expr gbbKey = this.groupByBucketKeyField.ref(windowGbb);
            // The key leaves the map and goes back to the key pool; the bucket's key is set to
            // null before the bucket itself returns to its pool.
            emptyBlock.add(this.groupByFieldDecl.ref(this.getStateClassRef()).call("remove", gbbKey));
            this.gbbKeyPool.free(emptyBlock, gbbKey);
            emptyBlock.add(this.groupByBucketKeyField.assign(windowGbb, CG.Null));
            this.gbbPool.free(emptyBlock, windowGbb);
        }

        // clean up others
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            // The closing dimension has already dealt with its own state, so only the other
            // dimensions clean up.
            if (dg != dim) {
                dg.generateExternalWindowClose(block, window, windowGbb);
            }
        }

        // release aggregates
        for (TargetedExpr agg : myinfo.getAggTargets()) {
            // Aggregates that are not simple release this window's state.
            if (!agg.isSimpleExpr()) {
                agg.release(block.pushWindow(window).pushClass(this.getClassDecl()));
            }
        }

        // decrement size
        block.add(new Op.PreDecr(this.sizeField.ref(new This())));

        // Clear the window's group by bucket before returning the window to the pool.
        if (myinfo.doGroupBy()) {
            // The back reference to the bucket is cleared before the window returns to the pool.
            block.add(this.windowGBBField.assign(window, CG.Null));
        }
        // Freed last, after every reference to its fields has been generated.
        this.windowPool.free(block, window);
        this.debug(block, "Done closing window");
    }

    /**
     * Builds the window class, in order: id field, seed, aggregate state, dimension state, bucket
     * link. It then populates the class and creates its pool.
     */
    private void generateWindowClass() {
        // Needs the bucket class from generateGroupByBuckets and the window class from
        // generateForwards.
        assert this.groupByBucketClass != null : this;
        assert this.windowClass != null : this;
        AggregateTypecheckInfo typecheckInfo = (AggregateTypecheckInfo) this.getTypecheckInfo();
        for (WindowDimension d : typecheckInfo.getDimensions()) {
            this.windowClass.getClassDecl().addComment(d.toString() + "\n"); //$NON-NLS-1$
        }
        // The id field and the seed are created here, where generateNewWindow uses them.
        this.incrIdField = new FieldDecl(Type.INT, ID_FIELD_NAME, 1);
        this.windowClass.addField(this.incrIdField);
        final String name = "m_aggregatorSeed" + Util.getCapitalizedValidIdentifier(this.getOperatorName());
        this.incrIdSeed = new FieldDecl(Type.INT, name, 1);
        this.getStateClassDecl().add(this.incrIdSeed);

        // aggregates
        AggregateFunctionBase.setupInnerDataClass(typecheckInfo.getAggTargets(), this.windowClass);

        // Each dimension adds its window fields before populate.
        for (AbstractDimensionGenerator dg : this.dimensionGenerators) {
            dg.setupWindowStateDecls(this.windowClass);
        }

        // Only grouped windows get a bucket field, typed with the bucket class.
        if (typecheckInfo.doGroupBy()) {
            this.windowGBBField = new FieldDecl(this.groupByBucketClass.getType(), "m_groupByBucket", 1);
            this.windowClass.addField(this.windowGBBField);
            this.windowClass.getClassDecl().addComment(typecheckInfo.getGroupByExprs() + "\n");
        }

        // The class is populated after all fields are added, then its pool is created with the
        // cache row setting.
        this.windowClass.populate();
        this.windowPool = this.addPool(this.windowClass, this.getOperatorName() + "_windowPool",
                                       CompilerProperties.getInstance().CACHE.AGGREGATE_POOL_ROWS, Pool.Concurrent.OFF);
    }

    /**
     * Add this.sizeField and return a reference to it
     *
     * @return selection upon this.sizeField
     */
    @Override
    protected Expr setupSizeExpr() {
        // The window count is an int field of the operator class.
        this.sizeField = new FieldDecl(int.class, this.createName("size"), 1); //$NON-NLS-1$
        this.getClassDecl().add(this.sizeField);
        // Returns a reference through this, which generateNewWindow and generateCloseWindow keep
        // up to date.
        return this.sizeField.ref(new This(this.getClassDecl().getType()));
    }

    @Override
    public String toString() {
        // Lists every generation field and then the superclass string, for debugging.
        return "AggregateGenerator [ groupByBucketKeyClass=" + this.groupByBucketKeyClass
                + ", groupByFieldDecl=" + this.groupByFieldDecl
                + ", groupByBucket=" + this.groupByBucket
                + ", groupByBucketClass=" + this.groupByBucketClass
                + ", groupByBucketKeyField=" + this.groupByBucketKeyField
                + ", windowClass=" + this.windowClass
                + ", openWindows=" + this.openWindows
                + ", windowGBBField=" + this.windowGBBField
                + ", incrIdField=" + this.incrIdField
                + ", incrIdSeed=" + this.incrIdSeed
                + ", openAllWindowsMethod=" + this.openAllWindowsMethod
                + ", windowPool=" + this.windowPool
                + ", sizeField=" + this.sizeField
                + ", gbbPool=" + this.gbbPool
                + ", gbbKeyPool=" + this.gbbKeyPool
                + ", canGarbageCollectEmptyBuckets=" + this.canGarbageCollectEmptyBuckets
                + ", dimensionGenerators=" + this.dimensionGenerators + ']'
                + " -> " + super.toString();
    }
}
