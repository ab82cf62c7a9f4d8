/*
 * Turns a module's constant items into a schema with one field per constant and the shared data
 * class for that schema. It then generates a createConstants method into the module class that
 * computes every constant into one object of that class. getConstants emits a call to that method,
 * generating the method on first use only, and defineConstants binds each constant's name to its
 * slot so other generated code reads the value from the object. Item order fixes the slot indexes,
 * and both methods rely on it.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The constants (and named schema constructors) of a module, held at run time in one data class
 * object: the module computes it once (getConstants) and generated code reads the values from it
 * (defineConstants).
 */
public class ConstantsGen {
    private final AppGenerator appgen;
    private final List<ConstantNamedSchemaItem> items;
    private final Schema schema;
    private final DataClassGen dataClassGen;
    /**
     * Null until getConstants first runs; every later call reuses the same generated method.
     */
    private MethodDecl createMethod;

    public ConstantsGen(AppGenerator appgen, Collection<? extends ConstantNamedSchemaItem> items) {
        this.appgen = appgen;
        // Copied into a list so the indexes stay fixed and match the schema fields built below.
        this.items = new ArrayList<>(items);
        Schema.Field[] fields = new Schema.Field[this.items.size()];
        for (int i = 0; i < fields.length; i++) {
            ConstantNamedSchemaItem item = this.items.get(i);
            // Field i takes item i's name and the complete type of its expression, so slot i of
            // the data class holds constant i.
            fields[i] = new Schema.Field(item.getName(), item.getExpr().getType().createCompleteDataType());
        }
        this.schema = new Schema(null, fields);
        // Shared through the cache, so modules whose constants have the same types use the same
        // data class.
        this.dataClassGen = DataClassCache.createSharedDataClass(schema);
    }

    public int getConstantsCount() {
        return items.size();
    }

    /** One field per constant, named after it. */
    public Schema getSchema() {
        return schema;
    }

    public DataClassGen getConstantDataClassGen() {
        return dataClassGen;
    }

    /**
     * module.createConstants_...(env): the data class object with every constant computed, in
     * order (a constant may use the ones before it). The method is generated into the module class
     * on first use.
     */
    public Expr getConstants(Expr env, Expr module) {
        // Only the first call adds a method to the module class; later calls just emit another
        // call to it.
        if (createMethod == null) {
            createMethod = generateCreateMethod();
        }
        return createMethod.call(module, env);
    }

    private MethodDecl generateCreateMethod() {
        ClassDecl moduleClass = appgen.getModuleClass();
        VarDecl env = new VarDecl(RuntimeEnv.class, "env");
        MethodDecl m = new MethodDecl(AppGenUtil.mangleUnique("createConstants"), Modifier.PUBLIC,
                dataClassGen.getType(), false, env);
        // Declared to throw Exception, so any constant expression may fail at run time and the
        // failure reaches the caller.
        m.addThrows(Exception.class);
        GenerationContext ctxt = new GenerationContext(m, moduleClass);
        VarDecl dc = ctxt.add(dataClassGen.newVarDecl("constants"));
        for (int i = 0; i < items.size(); i++) {
            ConstantNamedSchemaItem item = items.get(i);
            // defined first, so an item whose expression refers to itself (a named schema's
            // constructor reference) reads its own, still empty, slot
            ctxt.defineField(item.getTupleHandle(), item.getName(), dataClassGen.getValue(dc, i));
            CExpr expr = item.getExpr();
            // An item whose expression is its own reference has nothing to compute and keeps its
            // empty slot. Every other item is calculated and stored in order, so a later item
            // reads earlier values through the fields defined above.
            if (expr != item.getReference()) {
                dataClassGen.assignValue(ctxt, i, dc, expr.calculate(ctxt));
            }
        }
        ctxt.add(new Return(dc));
        // The method is added to the module class only after its body is complete.
        moduleClass.add(m);
        return m;
    }

    /** Makes every constant known in genCtxt, read from the constants object instance. */
    public void defineConstants(GenerationContext genCtxt, Expr instance) {
        for (int i = 0; i < items.size(); i++) {
            ConstantNamedSchemaItem item = items.get(i);
            // Uses the same index mapping as the create method, so slot i read here is the one
            // written for constant i.
            genCtxt.defineField(item.getTupleHandle(), item.getName(), dataClassGen.getValue(instance, i));
        }
    }
}
