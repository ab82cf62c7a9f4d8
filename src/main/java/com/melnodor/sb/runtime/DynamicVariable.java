package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a dynamic variable of an application.
 */
public abstract class DynamicVariable extends ItemImpl {

    // Streams that may update this dynamic variable
    private final List<Stream> setterStreams = new ArrayList<>();

    // Expressions to set this dynamic variable
    private final List<CExpr> setterExprs = new ArrayList<>();

    // Initial value expression
    private final CExpr initialExpr;

    // Internal stream carrying updates of this dynamic variable
    private Stream updateStream = null;

    // Storage method
    private final StorageMethod storageMethod;

    public DynamicVariable(App inApp, LocatedString name, CExpr initialValue,
                           StorageMethod storageMethod) throws StreamBaseException {
        this(inApp, name, null, initialValue, storageMethod);
    }

    public DynamicVariable(App inApp, LocatedString name, LocatedString initialValue,
                           StorageMethod storageMethod) throws StreamBaseException {
        this(inApp, name, initialValue, null, storageMethod);
    }

    /**
     * Exactly one of initialValueStr and initValueExpr is used: a non-null string is parsed,
     * otherwise the expression is taken as is. If both are null, initialExpr stays null and the
     * getType() call below fails.
     */
    private DynamicVariable(App inApp, LocatedString name, LocatedString initialValueStr, CExpr initValueExpr,
            StorageMethod storageMethod) throws StreamBaseException {
        super(inApp, name);
        setLocation(name.getLocation());

        if (initialValueStr != null) {
            ExprContext initExprCtxt = inApp.newExprContext();
            initialExpr = initExprCtxt.parse(initialValueStr, new ParseDescriptor(
                    Msg.format("initial value for dynamic variable {0}", getName())));
        } else {
            // The initial value was passed in as an already parsed expression
            initialExpr = initValueExpr;
        }

        // Make sure we can figure out the complete type
        if (getType().createCompleteDataType() == null) {
            // Raised when the initial value has no complete type, for example a bare null. A cast
            // such as int(null) gives the type.
            throw new TypecheckException(initialExpr.getLocation(),
                    MessageFormat.format("Cannot infer type of dynamic variable \"{0}\". "
                            + "Try casting the initial expression to the desired type; "
                            + "for example \"int(null)\"", getName())).setCode("SB-DYNVAR-0000");
        }

        // null and NONE are treated the same and fall back to the default
        if (storageMethod == null || storageMethod == StorageMethod.NONE) {
            // This must run after initialExpr is assigned, because getType() reads the type from
            // the initial expression.
            this.storageMethod = inApp.getDefaultModuleStorageMethod();
        } else {
            this.storageMethod = storageMethod;
        }
    }

    /**
     * @return the storage method.
     */
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    public void addSetter(String streamName, LocatedString setterExprString) throws StreamBaseException {
        try {
            // An unknown stream name or a disabled stream adds no setter and reports no error.
            Stream setterStream = getOwnerApp().getStream(streamName);
            if (setterStream == null) {
                return;
            }
            if (setterStream.isDisabled()) {
                // setters from disabled streams are skipped
                return;
            }
    
            // initialize setter expression context
            ExprContext setterExprCtxt = getOwnerApp().newExprContext();
            setterExprCtxt.addFieldReferences(setterStream, 
                    setterStream.getSchema(),
                    setterStream.getName(),
                    "input");
    
            // expose all module dynamic variables
            for (ModuleDynamicVariable mdv :
                    getOwnerApp().getModuleDynamicVariables()) {
                setterExprCtxt.addDynamicVariable(mdv.getName(), mdv.getTupleFieldRef());
            }

            // also expose "old" to refer to the old value of this dynamic variable
            Schema s = new Schema(/*owner=*/null, getType().createField(getName()));
            // "old" maps to a one-field schema named after this variable, backed by this
            // variable's own field reference.
            List<TupleFieldRef> l = Arrays.asList(getTupleFieldRef()); 
            setterExprCtxt.addVariables("old", s, l);

            CExpr setterExpr = setterExprCtxt.parse(setterExprString,
                    new ParseDescriptor(
                            Msg.format("setter for dynamic variable {0}", getName())));
            addSetter(setterStream, setterExpr);
            
        } catch (StreamBaseException e) {
            // Only fills in a code when the exception has none, so a more specific code from
            // parsing or typecheck is kept.
            if (Util.isEmpty(e.getCode())) {
                e.setCode("SB-DYNVAR-0000");
            }
            throw e;
        }
    }

    /**
     * Add a setter to the variable.
     * @throws TypecheckException if the expression cannot be converted to the variable's type
     */
    public void addSetter(Stream stream, CExpr expr) throws StreamBaseException {
        // Report incompatible types at app-compile time
        if (!Coercer.canCoerce(expr.getType(), getType())) {
            throw new TypecheckException(expr, MessageFormat.format(
                    "In update expression for dynamic variable \"{0}\", "
                    + "cannot convert expression \"{2}\" of type {3} to type {1}",
                    getName(), getType().toStringExternal(), expr.getStringRep(),
                    expr.getType().toStringExternal())).setCode("SB-DYNVAR-0000");
        }
        // setterStreams and setterExprs are parallel lists: entry i of one belongs to entry i of
        // the other. The stored expression is already coerced to the variable's type.
        setterStreams.add(stream);
        setterExprs.add(Coercer.coerce(expr, getType()));
        stream.addDynvar(this);
    }

    /**
     * Add a setter for initialization only
     */
    public void addSetter(Stream s) {
        // Keeps the lists parallel by adding a null expression, which marks an initialization-only
        // setter. Readers of getSetterExprs must allow for null entries.
        setterStreams.add(s);
        // A null expr is used to signify initialization only setters
        setterExprs.add(null);
        s.addDynvar(this);
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Stream> getSetterStreams() {
        return setterStreams;
    }

    public List<CExpr> getSetterExprs() {
        return setterExprs;
    }

    public CExpr getInitialExpr() {
        return initialExpr;
    }

    /**
     * The variable's type is always the type of its initial expression.
     */
    public CType getType() {
        return getInitialExpr().getType();
    }

    public TupleHandle getTupleHandle() {
        return getTupleFieldRef().getTupleHandle();
    }

    @Override
    public LocatedString getLocatedName() {
        return LocatedString.wrap(super.getName(), this);
    }

    public abstract TupleFieldRef getTupleFieldRef();

    public Stream getUpdateStream() {
        return updateStream;
    }

    /**
     * Created lazily, once per variable. Later calls return the same stream, named
     * "dv_update_stream:" plus the variable name.
     */
    public Stream ensureUpdateStreamExists() throws StreamBaseException {
        if (updateStream == null) {
            // create an internal stream carrying the value of this dynamic variable
            Schema updateSchema = new Schema(/*owner=*/null, getType().createField(getName()));
            updateStream = getOwnerApp().addStream(
                    LocatedString.wrap("dv_update_stream:" + getName(), getLocation()),
                    updateSchema,
                    null);
            updateStream.setInternallyGenerated(true);
            getOwnerApp().moveItemToFrontBecauseIKnowBest(updateStream);
        }
        return updateStream;
    }
}
