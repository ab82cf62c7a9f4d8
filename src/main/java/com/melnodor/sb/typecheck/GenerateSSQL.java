/*
 * Holds what a StreamSQL printer for one operator needs: the output rep, the operator and its
 * typed typecheck info. A subclass implements generate to print the statement from these three
 * fields.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.runtime.Operator;

/**
 * Prints one operator as StreamSQL: the statement text goes to rep; the operator and its
 * typecheck info give what to print.
 */
public abstract class GenerateSSQL<T extends TypecheckInfo> {

    protected final SQLRep rep;
    protected final Operator operator;
    protected final T typecheckInfo;

    /**
     * Keeps the three references as given, without checking them for null.
     */
    protected GenerateSSQL(SQLRep rep, Operator operator, T typecheckInfo) {
        this.rep = rep;
        this.operator = operator;
        this.typecheckInfo = typecheckInfo;
    }

    public abstract void generate() throws NoSQLRepException;
}
