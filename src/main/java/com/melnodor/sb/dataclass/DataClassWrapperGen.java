package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This is a helper class for DataClass generation.
 * DataClasses themselves should not have mutable fields, but ManagedDataClasses can.
 * This class is capable of generating MutableDataClass or ManagedDataClass.
 * It contains a delegate reference to a generated DataClassBase.
 */
public class DataClassWrapperGen
{
    private static final boolean CHECK_EXTRA_FIELDS = false;

    private DataClassGen dataClassGen;

    private enum GenerationState
    {
        CONSTRUCTING, CONSTRUCTED
    }

    /**
     * State starts as CONSTRUCTING, and populate() moves it to CONSTRUCTED exactly once. After
     * that, addManagedField throws.
     */
    private GenerationState state = GenerationState.CONSTRUCTING;

    /**
     * The class generated for runtime use.
     */
    private ClassDecl clazz;

    /**
     * The types of the fields stored in this data class.
     */
    private CType[] types;

    private FieldDecl dataClassFieldDecl;

    /**
     * Method decl that returns a reference to the inner DCB.
     */
    private MethodDecl getDataClassMethod;

    /**
     * Descriptions (comments) to associate with dataclass fields.
     */
    private final StringBuilder dataClassFieldComments = new StringBuilder();

    private final boolean managed;

    /**
     * Non-managed wrapper with no name, so its class gets a unique name with the "Anonymous_"
     * prefix.
     */
    public static DataClassWrapperGen createDataClassWrapper(ClassDecl outerClass, CType[] types)
    {
        return createDataClassWrapper(outerClass, Optional.empty(), types, false);
    }

    public static DataClassWrapperGen createDataClassWrapper(ClassDecl outerClass, Optional<String> name,
            CType[] types, boolean managed)
    {
        // The wrapper goes in a subpackage of the main class's package when there is one,
        // otherwise of the outer top-level class's package. For example, "a.b" becomes
        // "a.b.mutabledataclass".
        final MainClassDecl parent = outerClass.getTopClassDecl().getMainClassDecl();

        String packageName =
                parent == null ? outerClass.getTopClassDecl().getType().getPackage()
                        : parent.getType().getPackage();

        packageName += ".mutabledataclass";

        final Type type;
        if (name.isPresent()) {
            // The name is passed through getCapitalizedValidIdentifier so the result is a legal
            // class name.
            type = Type.forName(packageName + "." + Util.getCapitalizedValidIdentifier((name.get())));
        } else {
            type = Type.unique(packageName, "Anonymous_");
        }
        // The managed flag picks the superclass. The constructors generated below call super(path,
        // partition) on it.
        TopClassDecl tcd = new TopClassDecl(type, Modifier.PUBLIC,
                Type.forClass(managed ? ManagedDataClassWrapperBase.class : DataClassWrapperBase.class), parent);
        DataClassWrapperGen mdc = new DataClassWrapperGen(tcd, types, managed);

        // The wrapper is registered for compilation with the same owner whose package was chosen
        // above.
        if (parent == null) {
            outerClass.getTopClassDecl().addAssociatedCompilable(tcd);
        } else {
            parent.addAssociatedCompilable(tcd);
        }

        return mdc;
    }

    private DataClassWrapperGen(ClassDecl clazz, CType[] types, boolean managed)
    {
        this.clazz = clazz;;
        // Null types is treated as zero fields, so addManagedField can still append to it.
        this.types = types == null ? new CType[0] : types;
        this.managed = managed;
    }

    public ClassDecl getClassDecl()
    {
        return clazz;
    }

    /** Create the datamembers and functions. */
    public void populate()
    {
        // Repeated calls are no-ops, so generation happens only once.
        if (state == GenerationState.CONSTRUCTED) {
            return;
        }

        assert (state == GenerationState.CONSTRUCTING) : state;
        // Order matters. createDataClass sets dataClassGen and dataClassFieldDecl, which the
        // constructors, getDataClass, toString and cloneDCB all use. getValue and getValues also
        // need getDataClassMethod, so they can only be used after populate().
        createDataClass();
        createConstructors();
        createGetDataClass();
        createToString();
        createCloneDcbOverride();

        state = GenerationState.CONSTRUCTED;
    }

    private void createDataClass()
    {
        // The field types are fixed here. addManagedField rejects additions once populate() has
        // run.
        dataClassGen = DataClassCache.createSharedDataClass(types, managed);

        dataClassFieldDecl = new FieldDecl(dataClassGen.getType(), "m_dataClass", Modifier.PRIVATE | Modifier.FINAL);
        // Takes a snapshot of the per-index field comments, so every comment must be added before
        // populate().
        dataClassFieldDecl.addComment(dataClassFieldComments.toString());
        clazz.add(dataClassFieldDecl);
    }

    /** Create constructor, clone constructor, and no-arg constructor (if not managed). */
    private void createConstructors()
    {
        // Generated constructor (String path, String partition). The same two arguments go to
        // super and to the inner data class constructor.
        final List<VarDecl> arguments = new ArrayList<>();
        arguments.add(new VarDecl(Type.STRING, "path"));
        arguments.add(new VarDecl(Type.STRING, "partition"));

        final VarDecl[] empty = new VarDecl[0];
        final VarDecl[] values = arguments.toArray(empty);
        CallConstructor.CallSuper callSuper = new CallConstructor.CallSuper(values);

        MethodDecl ctor = new CtorMethodDecl(clazz, Modifier.PUBLIC, values);
        ctor.add(callSuper);
        ctor.add(dataClassFieldDecl.assign(new New(dataClassFieldDecl.getType(), values)));
        clazz.add(ctor);

        arguments.clear();
        // Generated copy constructor. It clones the given data class and casts the clone to this
        // wrapper's data class type, so an argument of another data class type fails the cast at
        // runtime.
        VarDecl dcb = new VarDecl(IDataClassBase.class, "dataClass");
        arguments.add(dcb); /* note that there is no check of the IDCB dataclass field count. */
        arguments.add(new VarDecl(Type.STRING, "path"));
        arguments.add(new VarDecl(Type.STRING, "partition"));

        ctor = new CtorMethodDecl(clazz, Modifier.PUBLIC, arguments.toArray(empty));
        // clone() can throw CloneNotSupportedException, so the generated constructor declares it.
        ctor.addThrows(CloneNotSupportedException.class);
        ctor.add(callSuper);
        ctor.add(dataClassFieldDecl.assign(dcb.cast(DataClassBase.class).call("clone").cast(dataClassGen.getType())));
        clazz.add(ctor);

        // Only non-managed wrappers get a no-arg constructor, and it passes empty path and
        // partition strings.
        if (!managed) {
            ctor = new CtorMethodDecl(clazz, Modifier.PUBLIC);
            callSuper = new CallConstructor.CallSuper(CG.literal(""), CG.literal(""));
            ctor.add(callSuper);
            ctor.add(dataClassFieldDecl.assign(dataClassGen.New()));
            clazz.add(ctor);
        }
    }

    /**
     * cloneDCB goes through the copy constructor, so the inner data class is cloned while path and
     * partition are kept.
     */
    private void createCloneDcbOverride()
    {
        final MethodDecl cloneMethod = new MethodDecl("cloneDCB", Modifier.PUBLIC, getType());
        cloneMethod.addThrows(CloneNotSupportedException.class);

        final Expr[] parameters = new Expr[] { new MethodCall("getDataClass"), new MethodCall("getPath"),
                new MethodCall("getPartition") };
        final Expr initializer = new New(getType(), parameters);
        cloneMethod.add(new Return(initializer));
        clazz.add(cloneMethod);
    }

    /** Create the getDataClass() method. */
    private void createGetDataClass()
    {
        getDataClassMethod = new MethodDecl("getDataClass", Modifier.PUBLIC, dataClassGen.getType());
        getDataClassMethod.add(new Return(dataClassFieldDecl));
        clazz.add(getDataClassMethod);
        MethodDecl dataClassBase = new MethodDecl("dataClassBase", Modifier.PROTECTED, DataClassBase.class);
        dataClassBase.add(new Return(dataClassFieldDecl));
        clazz.add(dataClassBase);
    }

    private void createToString()
    {
        // toString is generated only when the compiler property is on; otherwise none is added
        // here.
        if (!CompilerProperties.getInstance().APPGEN.DATACLASS_TOSTRING) {
            return;
        }

        final MethodDecl toString = MethodDecl.override(Object.class, "toString");
        toString.add(new Return(new This().call("getDataClass").call("toString")));
        clazz.add(toString);
    }

    private int curIndex = 0;
    /**
     * Under assertions, checks that the type matches the next declared type. It returns that
     * type's index without changing types, so calls must follow the order of types.
     */
    public int pretendToAddField(CType type)
    {
        assert type.equals(types[curIndex]) : "expected " + types[curIndex] + " but got " + type;
        return curIndex++;
    }

    /**
     * Add a field to managed/mutable DataClass. These must be added before the class is
     * populated.
     *
     * @param type
     *            unit level type of field to add
     * @return the index of field added
     */
    public int addManagedField(CType type)
    {
        if (state != GenerationState.CONSTRUCTING) {
            throw new IllegalStateException(
                    "Can only add managed fields before the class is populated.");
        }
        // Appends the type, and its index is the new last position. For example, with 3 existing
        // types the new field gets index 3.
        types = Util.concat(types, new CType[] { type });
        return types.length - 1;
    }

    /**
     * Add a field to managed data class with the descriptive comment.
     *
     * @see #addManagedField(CType)
     * @param comment
     *            descriptive comment for index
     */
    public int addManagedField(CType type, String comment)
    {
        final int i = addManagedField(type);
        if (comment != null) {
            // Each entry is written as "index: text". A null comment adds no entry, but the index
            // is still used.
            dataClassFieldComments.append(i).append(": ").append(comment).append('\n');
        }
        return i;
    }

    private final List<FieldDecl> extraFields = new LinkedList<>();

    /**
     * Adds the field directly to the generated class, with no state check, unlike addManagedField.
     */
    public void addField(FieldDecl field)
    {
        getClassDecl().add(field);
    }

    public void addFields(FieldDecl[] decls)
    {
        for (FieldDecl decl : decls) {
            addField(decl);
        }
    }

    public FieldDecl newUnmanagedField(Type type, Expr initialValue)
    {
        // Public field with an initial value, placed on the wrapper class itself rather than in
        // the inner data class.
        final FieldDecl newField = new FieldDecl(type, null, Modifier.PUBLIC, initialValue);
        clazz.add(newField);
        return newField;
    }

    public FieldDecl newUnmanagedField(Class<?> type, Expr initialValue)
    {
        final FieldDecl newField = new FieldDecl(type, null, Modifier.PUBLIC, initialValue);
        clazz.add(newField);
        return newField;
    }

    public Type getType()
    {
        return clazz.getType();
    }

    /**
     * Get the CLValue at index i from instance
     */
    public CLValue getValue(Expr instance, int i)
    {
        getDataClassMethod.call(instance);
        // Reads through the generated getDataClass(), which only exists once populate() has run.
        return dataClassGen.getValue(getDataClassMethod.call(instance), i);
    }

    /**
     * @see IDataClassBase#getValues()
     */
    public CLValue[] getValues(Expr instance)
    {
        return dataClassGen.getValues(getDataClassMethod.call(instance));
    }

    /**
     * @param name local var name
     * @param value
     * @return a VarDecl with the name and type of this DataClassWrapper
     */
    public VarDecl VarDecl(String name, Expr value)
    {
        return new VarDecl(getType(), name, value);
    }

    /**
     * @return New generated expression for this wrapper with no arguments.
     */
    public New New()
    {
        return new New(getType());
    }

    /**
     * @param args
     *            any provided args to constructor
     * @return New generated expression for this wrapper
     */
    public New New(Expr... args)
    {
        return new New(getType(), args);
    }

    /**
     * Assign value to field at index for the expression instance
     *
     * @param block
     * @param i index of field
     * @param instance reference to instance whose field to assign
     * @param value value to assign to field
     */
    public void assignValue(GenerationContext block, int i, Expr instance, CValue value)
    {
        // Goes straight to the m_dataClass field rather than through getDataClass().
        dataClassGen.assignValue(block, i, dataClassFieldDecl.ref(instance), value);
    }

    /**
     * Set the managed fields for this instance
     *
     * @param genCtxt
     * @param instance reference to instance whose fields to set
     * @param newValueExprs expressions to set on fields
     */
    public void callSetFields(GenerationContext genCtxt, Expr instance, CExprList newValueExprs)
    {
        dataClassGen.callSetFields(genCtxt, dataClassFieldDecl.ref(instance), newValueExprs);
    }

    /**
     * @return schema for inner dataclass
     */
    public Schema getDataClassSchema()
    {
        return dataClassGen.getSchema();
    }

    /**
     * The map is created on first use and keyed by hash. A later put with the same hash replaces
     * the earlier entry.
     */
    public void putRef(int hash, Object ins)
    {
        if (referenced == null) {
            referenced = new HashMap<>();
        }
        referenced.put(hash, ins);
    }

    /**
     * A lookup also creates the map, but notSetup() stays true until the first putRef.
     */
    public <T> T getIns(int hash, T ins)
    {
        if (referenced == null) {
            referenced = new HashMap<>();
        }
        return (T) referenced.get(hash);
    }

    public boolean notSetup()
    {
        return referenced == null || referenced.isEmpty();
    }

    private Map<Integer, Object> referenced = null;

    public boolean isManaged()
    {
        return managed;
    }

}
