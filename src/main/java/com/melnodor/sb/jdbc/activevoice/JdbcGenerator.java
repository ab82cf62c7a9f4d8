/*
 * Generates, for a SQL query operator, an inner class that extends a JDBC runtime base class
 * (select, per-tuple update or batch update), plus a field holding one instance of it, inside the
 * class that owns the operator's input method. generateForwards picks the mode.
 * generateInnerClassMember builds the class and field, adds a handleError override and a
 * null-guarded shutdown call, and makes the input method call run on the field. The define*Methods
 * then add an init-block statement that constructs the instance from literal SQL and settings, a
 * constructor forwarding those arguments to super, and submethods that bind parameters, push
 * result rows and push a null-valued tuple.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.SchemaBuilder;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Pair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * <tt>JdbcGenerator</tt> generates the appropriate JdbcUpdate, JdbcSelect,
 * and JdbcBatch classes depending upon which mode the SQLQuery operator
 * is operating in.  It also registers the java setters and getters, and
 * the appropriate ResultSet parsers.
 */
public class JdbcGenerator extends OpGenerator
{
    /**
     * The operator's single input and output ports. Every submethod is created against INPUT_PORT,
     * and all generated output is sent on OUTPUT_PORT.
     */
    private static final int INPUT_PORT  = INPUT(0);
    private static final int OUTPUT_PORT = OUTPUT(0);

    /**
     * The <tt>JDBCTypecheckInfo</tt> object that this generator is
     * generating code for.  This gives us access to the sql, expressions,
     * output schema, and all the attributes.
     */
    private final JDBCTypecheckInfo info;

    /**
     * Built once from the data source's quote-strings flag. It maps a field's data type to the
     * functor that emits the setter, getter and result-set conversion code used in
     * genCallSetStatement and genCallPushResultsDownstream.
     */
    protected final JdbcFieldRegistry registry;

    /**
     * Creates a new <tt>JdbcGenerator</tt> to generate code for the JDBC
     * statement described by <tt>info</tt>.
     *
     * @param info JDBCTypecheckInfo to build SQLQuery from
     */
    public JdbcGenerator(JDBCTypecheckInfo info)
    {
        this.info = info;
        // Must run after info is assigned, because getQuoteStrings reaches the data source info
        // through info.evaluator.
        registry = new JdbcFieldRegistry(getQuoteStrings());
    }

    /**
     * Generate an SQLQuery method that will generate an inner subclass of the
     * proper type for SELECT, UPDATE, or BATCH.
     */
    @Override
    protected void generateForwards()
    {
        // A select evaluator always wins. Otherwise a batch size of zero means one update per
        // tuple, and any other value means batching. For example, batch size 0 goes to
        // generateUpdate and 100 goes to generateBatchUpdate.
        if (getEvaluator().isSelect()) {
            generateSelect();
        } else if (getDataSourceInfo().getBatchSize() == 0) {
            generateUpdate();
        } else {
            generateBatchUpdate();
        }
    }

    /**
     * Subclasses override these three methods only to swap the runtime base class. The suffix
     * becomes part of both the inner class name and the field name.
     */
    protected void generateSelect()
    {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(JdbcSelect.class, "SQLSelect");
        defineSelectMethods(getExpressions(), member.first, member.second);
    }

    protected void generateUpdate()
    {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(JdbcUpdate.class, "SQLUpdate");
        defineUpdateMethods(getExpressions(), member.first, member.second);
    }

    protected void generateBatchUpdate()
    {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(JdbcBatchUpdate.class, "SQLBatch");
        defineBatchUpdateMethods(getExpressions(), member.first, member.second);
    }

    /**
     * Builds the class name as the mangled operator name, "_" and the suffix. The field name
     * mangles the operator name and suffix together, after "oplocal_". The class and field are
     * added to the input method's enclosing class before any methods are generated for them.
     */
    protected Pair<InnerClassDecl, FieldDecl> generateInnerClassMember(Class<? extends JdbcBase> clazz, String nameSuffix)
    {
        GenerationContext genContext = newGenerationContext(INPUT_PORT);
        CMethodDecl parentMethod = getInputMethod(INPUT_PORT);
        ClassDecl parentClass = parentMethod.getEnclosingClass();
        InnerClassDecl classDecl = new InnerClassDecl(parentClass, AppGenUtil.mangle(getOperatorName()) + "_" + nameSuffix, 2, clazz);
        FieldDecl fieldDecl = new FieldDecl(classDecl.getType(), "oplocal_" + AppGenUtil.mangle(getOperatorName() + nameSuffix), 2);

        parentClass.add(classDecl);
        parentClass.add(fieldDecl);

        // The handleError override and the shutdown guard are added once per operator, whichever
        // mode was chosen.
        genCallHandleError(classDecl);

        generateShutdown(fieldDecl);

        CMethodDecl runDecl = parentMethod.subMethod(void.class, "run", 1, classDecl);
        // Appends to the input method's body a call of run on the field, passing the input
        // method's own arguments, so every tuple on the input port is delegated to the generated
        // instance. The field therefore has to be assigned by the operators init block before
        // tuples arrive.
        parentMethod.getBody().add(runDecl.callPassThrough(genContext, fieldDecl, runDecl.getInputArgs()));

        return new Pair<InnerClassDecl, FieldDecl>(classDecl, fieldDecl);
    }

    private void generateShutdown(FieldDecl fieldDecl)
    {
        IStmtContainer shutdownBlock = getItemGenerationContext().getShutdownBlock();
        If ifNotNull = new If();
        shutdownBlock.add(ifNotNull);
        // The null check matters because the field is only assigned in the init block. If shutdown
        // runs when that assignment never happened or failed, the field is still null.
        ifNotNull.addCondition(fieldDecl.isNotNull()).add(fieldDecl.call("shutdown"));
    }

    protected void defineSelectMethods(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl)
    {
        // The constructor arguments must stay in exactly the order of getCtorSelect's parameters:
        // env, SQL, data source, callable flag, prepare-call flag, output column, encoded text,
        // timeout. The data source is looked up at runtime by name, while the rest are compiled in
        // as literals.
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(
            fieldDecl.assign(fieldDecl.getType().New(
                new MethodCall(new This(), "getEnv"),
                CG.literal(getSql()),
                getDataSourceCG(),
                CG.literal(isUseCallableStatements()),
                CG.literal(getUsePrepareCall()),
                CG.literal(getOutputColumn()),
                CG.literal(getDataSourceInfo().getEncodedText()),
                CG.literal(getQueryTimeoutMs())
            )));

        // Declares the constructor that receives the arguments passed in the init block above.
        getCtorSelect(classDecl);

        genCallSetStatement(expressions, classDecl, fieldDecl);

        genCallPushResultsDownstream(classDecl, fieldDecl);

        // Select operators emit a null-valued tuple only when the operator is configured to do so.
        genCallPushNullOutput(classDecl, isSendNullOutput());
    }

    protected void defineUpdateMethods(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl)
    {
        // Same as the select case but without the output column. The argument order must match
        // genCtorUpdate.
        getItemGenerationContext().getInitBlock(InitLevels.Blocks.OPERATORS).add(
            fieldDecl.assign(fieldDecl.getType().New(
                new MethodCall(new This(), "getEnv"),
                CG.literal(getSql()),
                getDataSourceCG(),
                CG.literal(isUseCallableStatements()),
                CG.literal(getUsePrepareCall()),
                CG.literal(getDataSourceInfo().getEncodedText()),
                CG.literal(getQueryTimeoutMs())
            )));

        genCtorUpdate(classDecl);

        genCallSetStatement(expressions, classDecl, fieldDecl);

        // Updates always get a null-output body, regardless of the send-null-output setting.
        genCallPushNullOutput(classDecl, true);
    }

    protected void defineBatchUpdateMethods(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl)
    {
        // Batch mode generates the same methods as the per-tuple update; only the base class
        // chosen in generateBatchUpdate differs.
        defineUpdateMethods(expressions, classDecl, fieldDecl);
    }

    protected MethodCall getDataSourceCG()
    {
        // Emits an unqualified getEnv().getDataSource(name) call, so the data source object is
        // resolved when the generated code runs, not at generation time.
        return new MethodCall(null, "getEnv").call("getDataSource", CG.literal(getDataSourceInfo().getDataSourceName()));
    }

    /**
     * The generated constructor declares StreamBaseException and forwards all eight parameters
     * unchanged, in order, to the base-class constructor.
     */
    private void getCtorSelect(InnerClassDecl classDecl)
    {
        VarDecl runtimeEnvDecl          = new VarDecl(RuntimeEnv.class);
        VarDecl sqlDecl                 = new VarDecl(String.class);
        VarDecl dataSourceInfoDecl      = new VarDecl(DataSourceInfo.class);
        VarDecl useCallableStmtsDecl    = new VarDecl(Type.BOOLEAN);
        VarDecl usePrepareCallDecl      = new VarDecl(Type.BOOLEAN);
        VarDecl outputColumnDecl        = new VarDecl(Type.INT);
        VarDecl originalDataSourceEncoding = new VarDecl(Type.STRING);
        VarDecl queryTimeoutMs          = new VarDecl(Type.INT);

        CtorMethodDecl ctorDecl = new CtorMethodDecl(classDecl, 0,
            runtimeEnvDecl
            ,sqlDecl
            ,dataSourceInfoDecl
            ,useCallableStmtsDecl
            ,usePrepareCallDecl
            ,outputColumnDecl
            ,originalDataSourceEncoding
            ,queryTimeoutMs
        );
        ctorDecl.addThrows(StreamBaseException.class);
        ctorDecl.add(new CallConstructor.CallSuper(runtimeEnvDecl
            ,sqlDecl
            ,dataSourceInfoDecl
            ,useCallableStmtsDecl
            ,usePrepareCallDecl
            ,outputColumnDecl
            ,originalDataSourceEncoding
            ,queryTimeoutMs
        ));
        classDecl.add(ctorDecl);
    }

    private CtorMethodDecl genCtorUpdate(InnerClassDecl classDecl)
    {
        VarDecl runtimeEnvDecl          = new VarDecl(RuntimeEnv.class);
        VarDecl sqlDecl                 = new VarDecl(String.class);
        VarDecl dataSourceInfoDecl      = new VarDecl(DataSourceInfo.class);
        VarDecl useCallableStmtsDecl    = new VarDecl(Type.BOOLEAN);
        VarDecl usePrepareCallDecl      = new VarDecl(Type.BOOLEAN);
        VarDecl originalDataSourceEncoding = new VarDecl(Type.STRING);
        VarDecl queryTimeoutMs          = new VarDecl(Type.INT);

        CtorMethodDecl ctorDecl = new CtorMethodDecl(classDecl, 0,
            runtimeEnvDecl
            ,sqlDecl
            ,dataSourceInfoDecl
            ,useCallableStmtsDecl
            ,usePrepareCallDecl
            ,originalDataSourceEncoding
            ,queryTimeoutMs
        );
        ctorDecl.addThrows(StreamBaseException.class);
        // Inserts the result of getParallelRoot() as the second super argument. The base update
        // constructor therefore takes one argument more than this generated constructor.
        ctorDecl.add(new CallConstructor.CallSuper(runtimeEnvDecl
            ,new MethodCall("getParallelRoot")
            ,sqlDecl
            ,dataSourceInfoDecl
            ,useCallableStmtsDecl
            ,usePrepareCallDecl
            ,originalDataSourceEncoding
            ,queryTimeoutMs
        ));
        classDecl.add(ctorDecl);

        return ctorDecl;
    }

    /**
     * Generates callSetStatement, which binds each parameter expression onto the instance's
     * prepared statement. SQLException and StreamBaseException are promoted to EvalException, the
     * only exception the submethod declares.
     */
    protected void genCallSetStatement(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl)
    {
        GenerationContext genContext = defineSubmethod(void.class, "callSetStatement", classDecl);

        Try tryStmt = new Try();
        tryStmt.promoteException(SQLException.class, EvalException.class);
        tryStmt.promoteException(StreamBaseException.class, EvalException.class);
        genContext.add(tryStmt);
        genContext = genContext.push(tryStmt.getBlock());

        VarDecl executeVar = new VarDecl(PreparedStatement.class, null, new MethodCall(fieldDecl, "getPreparedStatement"));
        genContext.add(executeVar);

        // An output column of 0 means there is none. Any other value is a 1-based parameter index
        // that is registered as an out parameter before the inputs are bound.
        if (getOutputColumn() != 0) {
            genContext.add(new MethodCall("registerOutParameter", CG.literal(getOutputColumn())));
        }

        if (expressions != null) {
            // Worked example: with three expressions and output column 2, column 1 gets expression
            // 0, column 2 is skipped, and columns 3 and 4 get expressions 1 and 2. With output
            // column 0 nothing is skipped, because columnNum starts at 1.
            int columnNum = 1;
            int expressionNum = 0;
            int exprCount = expressions.size();

            // The output column takes a parameter slot but no expression, so skip over it
            while (expressionNum < exprCount) {
                if (columnNum != getOutputColumn()) {
                    CExpr expression = expressions.get(expressionNum);
                    CValue val = expression.calculate(genContext);

                    JdbcFieldFunctor jdbcFunctor = registry.get(val.getType().getDataType());

                    // At runtime a null value is bound with setNull and the functor's SQL type. A
                    // non-null value uses the setter call the functor emits for that data type.
                    If nullIf = new If();
                    Block nullBlock = nullIf.addCondition(val.nullExpr());
                    int sqlType = jdbcFunctor.getSqlType();
                    nullBlock.add(executeVar.call("setNull", CG.literal(columnNum), CG.literal(sqlType)));
                    nullIf.getElseBlock().add(jdbcFunctor.createSetCall(genContext, executeVar, CG.literal(columnNum), val));
                    genContext.add(nullIf);
                    expressionNum++;
                }
                columnNum++;
            }
        }
    }

    /**
     * Generates callPushResultsDownstream, which reads one value per result-set schema field from
     * the current row and sends them downstream. With zero fields there is no try block and no
     * result set access, but the send is still generated with an empty value list.
     */
    private void genCallPushResultsDownstream(InnerClassDecl classDecl, FieldDecl fieldDecl)
    {
        GenerationContext genContext = defineSubmethod(void.class, "callPushResultsDownstream", classDecl);

        CExprList values = new CExprList(getResultSetSchema().getFieldCount());

        if (getResultSetSchema().getFieldCount() > 0) {
            Schema.Field[] fields = getResultSetSchema().getFields();
            // The column types may be absent. In that case -1 is passed to the functor as the
            // column type of every field.
            int[] columnTypes = getSchemaBuilder().getColumnTypes();

            Try tryStmt = new Try();
            tryStmt.promoteException(SQLException.class, EvalException.class);
            genContext.add(tryStmt);
            genContext = genContext.push(tryStmt.getBlock());

            VarDecl resultSet = new VarDecl(ResultSet.class, null, new MethodCall(fieldDecl, "getResultSet"));
            genContext.add(resultSet);

            ArrayList<CType> types = new ArrayList<CType>(fields.length);

            for (int i = 0; i < fields.length; i++) {
                CType ctype = CUtil.toCType(fields[i]);
                types.add(ctype);
                JdbcFieldFunctor jdbcFunctor = registry.get(ctype.getDataType());
                int columnType = columnTypes == null ? -1 : columnTypes[i];
                Expr columnIndex;

                // When the user supplied column names, columns are read by field name. Otherwise
                // they are read by 1-based position, so field 0 reads column 1.
                if (isUserSpecifiedColumnNames()) {
                    columnIndex = CG.literal(fields[i].getName());
                } else {
                    columnIndex = CG.literal(i + 1); /* column indexes start at 1 */
                }

                // The raw getter call is handed to the functor together with the column type,
                // index and result set, so the functor can wrap it in conversion code. Values are
                // added in field order, which genSendValuesDownstream relies on.
                Expr expr = new MethodCall(resultSet, jdbcFunctor.getGetter(), columnIndex);
                values.add(jdbcFunctor.generateAssignmentFromResultSet(genContext, columnType, ctype, expr, columnIndex, resultSet));
            }
        }

        genSendValuesDownstream(genContext, values);
    }

    /**
     * The callPushNullOutput method is always defined, but its body is empty when sendNullOutput
     * is false. Otherwise it declares one null local per result-set field, and stops generation
     * with an Error on any non-scalar field. A null result-set schema yields an empty value list.
     */
    private void genCallPushNullOutput(InnerClassDecl classDecl, boolean sendNullOutput)
    {
        GenerationContext genContext = defineSubmethod(void.class, "callPushNullOutput", classDecl);

        if (sendNullOutput)
        {
            CExprList values = new CExprList();
            if (getResultSetSchema() != null) {
                Schema.Field[] fields = getResultSetSchema().getFields();
                ArrayList<CType> types = new ArrayList<CType>(fields.length);

                for (int i = 0; i < fields.length; i++) {
                    CType ctype = CUtil.toCType(fields[i]);
                    types.add(ctype);
                    if (!ctype.isScalar()) {
                        throw new Error(MessageFormat.format("Unsuported datatype {0}", ctype.getDataType()));
                    }
                    CVarDecl colVal = new CVarDecl(ctype);
                    colVal.add(genContext);
                    colVal.setNull(genContext);
                    values.add(colVal);
                }
            }
            genSendValuesDownstream(genContext, values);
        }
    }

    /**
     * The generated override passes the caught exception to the operator's error call for output
     * port 0. The method signature is taken from JdbcBatchUpdate's callHandleError.
     */
    private void genCallHandleError(InnerClassDecl classDecl)
    {
        MethodDecl handleErrorMethod = MethodDecl.override(JdbcBatchUpdate.class, "callHandleError");
        VarDecl except = handleErrorMethod.getArg(0);
        OpGenerator.generateErrorCall(
            handleErrorMethod,
            getOperator(),
            0, /* output port 0 */
            except
        );
        classDecl.add(handleErrorMethod);
    }

    /**
     * Creates a submethod of the input method inside the given class, declares EvalException on
     * it, and adds it to the class. Returns a generation context bound to that method, the
     * operator's input port, and the containing module's capture manager; callers add all
     * statements through this context.
     */
    protected GenerationContext defineSubmethod(Class<?> returnType, String name, ClassDecl enclosingClass)
    {
        CMethodDecl methodDecl = getInputMethod(INPUT_PORT).subMethod(returnType, name, 1, enclosingClass);
        methodDecl.addThrows(EvalException.class);
        enclosingClass.add(methodDecl);

        return newGenerationContextForMethod(methodDecl, getOperator().getInput(INPUT_PORT),
            new This(getItemGenerationContext().getContainingModule().getType()).call("getCaptureManager")
        );
    }

    /**
     * Fill in all the named expressions in <tt>values</tt> (in a new scope of <tt>genCtxt</tt>) and
     * create a <tt>CallOutputs</tt> in a new scope of <tt>genCtxt</tt>
     */
    private void genSendValuesDownstream(GenerationContext genCtxt, CExprList values)
    {
        // An operator without outputs gets no send code.
        if (getOutputCount() > 0) {
            // Shadows the info field with the same typecheck info, read through getTypecheckInfo.
            JDBCTypecheckInfo info = (JDBCTypecheckInfo)getTypecheckInfo();

            // Take a list of all the expressions that go into the operator's output values.
            CExprList outputs = new CExprList(info.getOutputExprs());

            // Take the list of all the values that we are being passed and assign
            // them to "transient" values in the operator's outputs.
            TupleItem tupleItem = info.getResultSetSchemaReference();
            // Each result-set field name is bound under the tuple handle to the value at the same
            // index. The values list must therefore hold at least as many entries as the schema
            // has fields, in schema order, before the output expressions refer to them.
            if (tupleItem != null) {
                Schema resultSetSchema = tupleItem.getSchema();
                for (int i = 0; i < resultSetSchema.getFieldCount(); i++) {
                    genCtxt.defineField(tupleItem.getTupleHandle(), resultSetSchema.getField(i).getName(), (CValue) values.get(i));
                }
            }

            // Generate the actual code to call the operator's output for the given instantiation of the operator.
            callOutputs(genCtxt, OUTPUT_PORT, outputs);
        }
    }

    /**
     * Every setting below except send-null-output is read from the evaluator held by info.
     */
    private Evaluator getEvaluator() {
        return info.evaluator;
    }
    private String getSql() {
        return getEvaluator().getSQLForPreparedStatement();
    }
    protected CExprList getExpressions() {
        return getEvaluator().getExpressions();
    }
    private DataSourceInfo getDataSourceInfo() {
        return getEvaluator().getDataSourceInfo();
    }
    private boolean isUseCallableStatements() {
        return getEvaluator().getUseCallableStatements();
    }
    private boolean getUsePrepareCall() {
        return getEvaluator().getUsePrepareCall();
    }
    private int getOutputColumn() {
        return getEvaluator().getOutputColumn();
    }
    private Schema getResultSetSchema() {
        return getEvaluator().getResultSetSchema();
    }
    private boolean isUserSpecifiedColumnNames() {
        return getEvaluator().getUserSpecifiedColumnNames();
    }
    private boolean isSendNullOutput() {
        // This flag is read from info itself rather than from the evaluator.
        return info.getSendNullOutput();
    }
    private SchemaBuilder getSchemaBuilder() {
        return getEvaluator().getSchemaBuilder();
    }
    /**
     * Used by subclasses that format values into the SQL text instead of binding them.
     */
    protected String getPreformattedSql() {
        return getEvaluator().getPreformattedSql();
    }
    /**
     * This flag is read both when building the field registry and when a subclass formats string
     * values.
     */
    protected boolean getQuoteStrings() {
        return getDataSourceInfo().quoteStrings();
    }
    protected int getQueryTimeoutMs() {
        return getEvaluator().getQueryTimeoutMs();
    }
}
