/*
 * Reuses JdbcGenerator's structure but picks the Vertica runtime base classes, and replaces
 * parameter binding with text formatting. The generated callSetStatement renders each parameter
 * value as a string and formats the strings into the preformatted SQL. It then hands the resulting
 * SQL to setSql on the generated instance. A second registry, filled once in the constructor after
 * the superclass has built the field registry, maps each data type to the code that renders a
 * non-null value. Data types that cannot be rendered raise Error when generation reaches them.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.jdbc.JDBCUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Pair;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Generates Vertica statements by formatting the parameter values into the SQL
 * text instead of binding them to a prepared statement.
 */
public class VerticaGenerator extends JdbcGenerator
{
    /**
     * Filled by initRegistry during construction and read only by genCallSetStatement.
     */
    private CType.Registry<NonNullFunctor> nonNullRegistry;

    public VerticaGenerator(JDBCTypecheckInfo info) {
        super(info);
        initRegistry();
    }

    /**
     * Same as the superclass except for the runtime base class: VerticaSelect, VerticaUpdate or
     * VerticaBatchUpdate.
     */
    @Override
    protected void generateSelect()
    {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(VerticaSelect.class, "SQLSelect");
        defineSelectMethods(getExpressions(), member.first, member.second);
    }

    @Override
    protected void generateUpdate()
    {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(VerticaUpdate.class, "SQLUpdate");
        defineUpdateMethods(getExpressions(), member.first, member.second);
    }

    @Override
    protected void generateBatchUpdate()
    {
        Pair<InnerClassDecl, FieldDecl> member = generateInnerClassMember(VerticaBatchUpdate.class, "SQLBatch");
        defineBatchUpdateMethods(getExpressions(), member.first, member.second);
    }

    /**
     * Builds one string-valued expression per parameter, in expression order. With zero
     * expressions no try block or statement local is generated, and setSql is still called with
     * the preformatted SQL and an empty argument array.
     */
    @Override
    protected void genCallSetStatement(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl)
    {
        GenerationContext genContext = defineSubmethod(void.class, "callSetStatement", classDecl);
        Expr[] exprStrings = new Expr[expressions.size()];
        if (expressions.size() > 0) {
            Try tryStmt = new Try();
            tryStmt.promoteException(SQLException.class, EvalException.class);
            tryStmt.promoteException(StreamBaseException.class, EvalException.class);
            genContext.add(tryStmt);
            genContext = genContext.push(tryStmt.getBlock());

            VarDecl executeVar = new VarDecl(Statement.class, null, new MethodCall(fieldDecl, "getStatement"));
            genContext.add(executeVar);

            for (int i = 0; i < expressions.size(); i++) {
                CExpr expression = expressions.get(i);
                CValue val = expression.calculate(genContext);

                // The functor is chosen by data type at generation time. An unsupported type
                // therefore fails while generating, not when the query runs.
                NonNullFunctor nonNullFunctor = nonNullRegistry.get(val.getType().getDataType());
                Expr notNullExpr = nonNullFunctor.getExprForNotNull(val.toExternalExpression(genContext));
                // At runtime a null value becomes the unquoted text null, and any other value
                // becomes the functor's rendering. For example, an int 42 renders as 42.
                exprStrings[i] = new Op.Ternary(val.nullExpr(), CG.literal("null"), notNullExpr);
            }
        }
        // The i-th rendered string fills the i-th slot of the preformatted SQL, so expression
        // order must match the slot order in that text.
        genContext.add(new MethodCall(fieldDecl, "setSql", new FormatExpr(getPreformattedSql(), exprStrings)));
    }

    /**
     * Returns code that turns an already non-null value expression into its SQL text.
     */
    private abstract class NonNullFunctor implements DataType.Registry.Functor {
        public abstract Expr getExprForNotNull(Expr usedExpr);
    }

    private void initRegistry() {
        nonNullRegistry = new CType.Registry<NonNullFunctor>("NonNullFunctor");

        nonNullRegistry.register(CType.BOOL, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                return new StaticMethodCall(Boolean.class, "toString", usedExpr);
            }
        });

        nonNullRegistry.register(CType.DOUBLE, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                return new StaticMethodCall(Double.class, "toString", usedExpr);
            }
        });

        nonNullRegistry.register(CType.INT, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                return new StaticMethodCall(Integer.class, "toString", usedExpr);
            }
        });

        nonNullRegistry.register(CType.LONG, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                return new StaticMethodCall(Long.class, "toString", usedExpr);
            }
        });

        // Strings are wrapped with JDBCUtil.quotedString only when the data source's quote-strings
        // flag is set; otherwise the value expression is used as is. The flag is read each time
        // this functor is used during generation.
        nonNullRegistry.register(CType.STRING, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                if (VerticaGenerator.this.getQuoteStrings()) {
                    return new StaticMethodCall(JDBCUtil.class, "quotedString", usedExpr);
                } else {
                    return usedExpr;
                }
            }
        });

        // Timestamps always go through JDBCUtil.quotedTimestamp, whatever the quote-strings flag
        // says.
        nonNullRegistry.register(CType.TIMESTAMP, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                return new StaticMethodCall(JDBCUtil.class, "quotedTimestamp", usedExpr);
            }
        });

        // This type and the ones registered after it cannot appear as parameters. Using one stops
        // generation with an Error.
        nonNullRegistry.register(CType.BLOB, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                throw new Error("Unsupported type: blob");
            }
        });

        nonNullRegistry.register(CType.TUPLE, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                throw new Error("Unsupported type: nested tuple");
            }
        });

        nonNullRegistry.register(CType.LIST, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                throw new Error("Unsupported type: list");
            }
        });

        nonNullRegistry.register(CType.CAPTURE, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                throw new Error("Unsupported type: capture field");
            }
        });

        nonNullRegistry.register(DataType.FUNCTION, new NonNullFunctor() {
            public Expr getExprForNotNull(Expr usedExpr) {
                throw new Error("Unsupported type: function");
            }
        });

        // Closes registration once every data type has a functor.
        nonNullRegistry.finishedRegistering();
    }
}
