/*
 * Holds the predicates of a filter operator, and both generates its code and prints it as
 * StreamSQL. Every output has the input schema: one output per predicate, plus one more when
 * outputNonMatching is set. The generated code tests the predicates in port order and returns
 * after the first match, so a tuple reaches at most one port. rewriteThis can replace the
 * predicates before generation, which is why that field is not final.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;

import java.util.Map;

/**
 * A filter operator: one bool predicate per output port; each input tuple goes out unchanged on
 * the first port whose predicate is true (and on the optional last port when none is, if the
 * operator has one more output than predicates). Every output has the input's schema.
 */
public class FilterTypecheckInfo extends TypecheckInfo {

    private CExprList predicates;
    private final boolean outputNonMatching;
    private final StorageMethod dataStorage;
    private final StorageMethod queueStorage;

    public FilterTypecheckInfo(Schema inputSchema, CExprList predicates, StorageMethod dataStorage,
            StorageMethod queueStorage) {
        this(inputSchema, predicates, false, dataStorage, queueStorage);
    }

    /** With outputNonMatching, a last port gets the tuples no predicate accepted. */
    public FilterTypecheckInfo(Schema inputSchema, CExprList predicates, boolean outputNonMatching,
            StorageMethod dataStorage, StorageMethod queueStorage) {
        // For example, three predicates with outputNonMatching give four outputs, all with the
        // input schema.
        super(schemas(inputSchema, predicates.size() + (outputNonMatching ? 1 : 0)));
        this.predicates = predicates;
        this.outputNonMatching = outputNonMatching;
        this.dataStorage = dataStorage;
        this.queueStorage = queueStorage;
    }

    private static Schema[] schemas(Schema s, int n) {
        Schema[] ret = new Schema[n];
        // Every slot refers to the same Schema object.
        java.util.Arrays.fill(ret, s);
        return ret;
    }

    public CExprList getPredicates() {
        return predicates;
    }

    public CExpr getPredicate(int port) {
        // Port i's predicate is at index i; the non-matching port, at index predicates.size(), has
        // no predicate here.
        return predicates.get(port);
    }

    /** Whether the last output port gets the tuples that matched no predicate. */
    public boolean outputsNonMatching() {
        return outputNonMatching;
    }

    /** Moves the predicates' reads of tuple from to tuple to (fields renamed by fieldNameMap). */
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        // The predicate list is replaced by a rewritten one, which the generator and printer then
        // use.
        predicates = predicates.rewrite(from, to, fieldNameMap);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return dataStorage;
    }

    @Override
    public StorageMethod getQueueStorageMethod() {
        return queueStorage;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each input tuple goes out unchanged on the first port whose predicate holds (a null
        // predicate counts as false), else on the non-matching port when there is one.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                // One generation context for the input tuple; each predicate opens its own branch
                // inside it.
                GenerationContext c = newGenerationContext(INPUT(0));
                for (int i = 0; i < predicates.size(); i++) {
                    GenerationContext m = c.startIf(predicates.get(i).calculate(c).asBool(false));
                    callOutputs(m, OUTPUT(i), getInputArgs(INPUT(0)));
                    // The Return ends forwarding for a matched tuple, so later predicates and the
                    // non-matching port see only tuples not yet sent.
                    m.add(new Return());
                    m.endIf();
                }
                // This point is reached only when every predicate failed, because each matching
                // branch returned.
                if (outputNonMatching)
                    callOutputs(c, OUTPUT(predicates.size()), getInputArgs(INPUT(0)));
            }
        };
    }

    /**
     * SELECT * FROM in WHERE p1 INTO out1 WHERE p2 INTO out2 ...: a tuple goes to the first
     * port whose predicate holds; the non-matching port, if any, takes WHERE true.
     */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Keyword-quoted identifiers and expression text rebuilt from the parse tree, so it reads back.
        printStreamSQLHonorKeywords(new GenerateSSQL<FilterTypecheckInfo>(rep, operator, this) {
            @Override
            public void generate() {
                // Every output is printed as a WHERE ... INTO clause of one SELECT.
                rep.print("SELECT * ").printFrom(operator).println();
                for (int i = 0; i < operator.getOutputCount(); i++) {
                    // Every clause after the first starts on a new line.
                    if (i != 0)
                        rep.println();
                    rep.print("WHERE ");
                    // Outputs beyond the predicates, which means the non-matching port, print
                    // WHERE true; because a tuple goes to the first match, true catches only the
                    // tuples nothing else took.
                    if (i < predicates.size())
                        rep.print(predicates.get(i), operator);
                    else
                        rep.print("true");
                    rep.print(" INTO ").printStreamName(operator.getOutput(i).getStream());
                }
            }
        });
    }
}
