package com.melnodor.sb.convert;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.Subst;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A class that buffers the output of the SQL renderer, and provides lots
 * of utility functions for formatting SQL code. */
public class SQLRep implements CharSequence {
    private static final Pattern COLON = Pattern.compile(":");
    private final ArrayList<String> lineWarnings = new ArrayList<String>();

    private final StringBuilder out =  new StringBuilder( );
    private int warnings = 0;
    private int indentLevel = 0;
    private boolean lineBeginning = false;

    private String firstWarning;

    private Map<Schema,Schema> namedSchemas = new HashMap<Schema,Schema>();

    private Map<TableSchema,String> namedTableSchemas = new HashMap<TableSchema, String>();

    /** Matches references to unbound epl/ssql inputs of the form inputN
     * (the number N may be omitted, meaning the first input), which may be
     * followed by a character "." but not by more of a name (inputPort is a field).
     */
    static public final Pattern PATTERN_INPUT = Pattern.compile("(?<![.a-zA-Z])input(\\d*)(?!\\w)");

    /** Alternative syntax #"inputN". See PATTERN_INPUT */
    static public final Pattern PATTERN_INPUT_EXOTIC = Pattern.compile("(?<![.a-zA-Z])#\\\"input(\\d*)\\\"(?=\\.)?");

    /** Returns a count of the number of warnings that have been printed. */
    public int getWarningCount() {
        return warnings;
    }

    /** Returns the text of the first warning printed, or null if there were no warnings. */
    public String getFirstWarning() {
        return firstWarning;
    }

    /** Returns the first warning together with the pending line warnings. */
    public List<String> getAllWarnings() {
        // firstWarning may also still be among the pending line warnings.
        return Util.concat(firstWarning, lineWarnings);
    }

    /** Returns true if any warnings have been generated in this object. */
    public boolean hasWarnings() {
        return warnings != 0;
    }

    /** In most cases you should use {@link #println} instead. This function
     * simply denotes a place in the text where you would like to start a new
     * line, and perhaps process a trailing comment.  This function prints
     * nothing---it's just a placeholder for other functions like
     * {@link #printLineComment}, which write their comments to where the
     * cursor is.
     */
    public SQLRep startLine() {
        // Printing an empty string emits any pending indentation, so the cursor sits after the
        // indent.
        return print("");
    }

    /** Increase the indentation of this object by 4 spaces. */
    public void increaseIndent() {
        increaseIndent(4);
    }

    /** Increase the indentation of this object by "spaces" spaces. */
    public void increaseIndent(int spaces) {
        indentLevel += spaces;
    }

    /** Decrease the indentation of this object by "spaces" spaces. */
    public void decreaseIndent(int spaces) {
        indentLevel -= spaces;
        // Clamped at zero, with a warning, so unbalanced decreases cannot produce a negative
        // indent.
        if (indentLevel < 0) {
            indentLevel = 0;
            Msg.warn("Indent underflow in conversion");
        }
    }

    /** Decrease the indentation of this object by 4 spaces. */
    public void decreaseIndent() {
        decreaseIndent(4);
    }
    
    /** Maps the name of a stream into a string suitable for use in SSQL code. 
     *  ":"s are not allowed in SSQL identifiers, so we rename them
     *  all to double underscores. */
    static public String mangleStreamName(Stream stream) {
    	return mangleStreamName(stream.getName());
    }
    
    static public String mangleStreamName(CharSequence stream) {
        // Every ':' becomes "__". For example, "a:b:c" becomes "a__b__c".
        return COLON.matcher(stream).replaceAll("__");
    }
    
    /** Print the given SBC targetList into a valid SQL targetList, both used
     * in expressions. */
    public SQLRep printTargetList(TargetList targets, Operator operator) {
        return printTargetList(targets, operator, null, null);
    }
    
    /** Print the given SBC targetList into a valid SQL targetList, both used
     * in expressions. */
    public SQLRep printTargetList(TargetList targets, Operator operator, 
                 StringProcessor pre, StringProcessor post) {
        boolean first = true;
        if (targets.getGoalSchema() != null) {
            // The goal schema is not rendered; only a line warning is recorded.
            addLineWarning("SSQL does not support a goal schema for targetList");
        }
        
        increaseIndent();
        for(TargetList.ExprAction action : targets.getActions()) {
            // The separator goes before every action except the first.
            if (!first)
                println(",");
            first = false;
            switch(action.getAction()) {
            case INCLUDE:
                print(action.getExpr(), operator, pre, post);
                break;
            case REMOVE:
                print("EXCEPT ").print(action.getTarget().toHumanString());
                break;
            case REPLACE:
                print("REPLACE ").print(action.getExpr(), operator, pre, post);
                break;
            case SET:
                print("SET ").print(action.getExpr(), operator, pre, post);
                break;
            case DECLARE:
                print("DECLARE ").print(action.getExpr(), operator, pre, post);
                break;
            }
        }
        // No actions were printed; an empty list is rendered as the empty tuple.
        if (first) // Empty aggregate list in StreamBase
            print("emptytuple().* as *");
        
        decreaseIndent();
        return this;
    }

    public SQLRep print(SBExpr expr, Operator operator) {
        return print(expr, null, operator, null, null);
    }

    public SQLRep print(SBExpr expr, Operator operator, StringProcessor pre,
                        StringProcessor post) {
        return print(expr, null, operator, pre, post);
    }

    /**
     * Render expr to a string representation, and mangle input references in the given operator
     * (if there is an operator).  The optional pre and post StringProcessors are applied
     * before and after the mangling.
     */
    public SQLRep print(SBExpr expr, String name, final Operator operator, StringProcessor pre, StringProcessor post) {
        String rep = null;
        // An expression that already carries its name (or keeps the text of one) is named once
        while (name != null && expr instanceof AggregateExpr && ((AggregateExpr) expr).getChildCount() == 1
                && (expr instanceof TargetedExpr || ((AggregateExpr) expr).getOnlyChild() instanceof TargetedExpr)) {
            expr = ((AggregateExpr) expr).getOnlyChild();
        }
        try {
            rep = (name == null) ? expr.getStringRep() : expr.createNamedExpr(name).getStringRep();
        } catch (ExprException e) {
            // ExprException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
        if (rep == null) {
            Msg.debug("No string representation for "
                    + expr.getClass().getName());
            addLineWarning("Expression parse tree lacks string representation");
            // Prints the placeholder "unknown" and records a line warning instead of failing.
            return print("unknown");
        }

        // pre sees the text before inputN references are mangled; post sees the final text with
        // stream names.
        if (pre != null)
            rep = pre.process(rep);

        if (operator != null) {
            Subst.Substitution subst = new Subst.Substitution() {
                @Override
                public String substitute(Matcher matcher) {
                    String group = matcher.group(1);
                    // An empty number means the first input, so "input" and "input1" both refer to
                    // port 0.
                    int input = group.length() == 0 ? 1 : Integer.parseInt(group);
                    // References beyond the operator's inputs do not map to an
                    // input port, so they are left unchanged.
                    if (input > operator.getInputCount())
                        return "input" + input;
                    // Input numbers are 1-based and ports are 0-based, so "input2" becomes the
                    // mangled name of the stream on port 1.
                    return mangleStreamName(operator.getInput(input - 1).getStream());
                }
            };
            // The exotic form must be replaced first: PATTERN_INPUT would otherwise match the
            // inputN inside #"inputN" and leave the #"..." quoting around the mangled name.
            rep = Subst.subst(rep, PATTERN_INPUT_EXOTIC, subst);
            rep = Subst.subst(rep, PATTERN_INPUT, subst);
        }

        if (post != null)
            rep = post.process(rep);

        return print(rep);
    }

    public SQLRep print(CExprList keyExprs, Operator operator)
            throws NoSQLRepException {
    	return print(keyExprs,operator,null);
    }
    
    /** Print an integer. */
    public SQLRep print(int val) {
        return print(Integer.toString(val));
    }

    /** Print anything. All output that reaches the CharSequence in this
     * object passes through this method in one way or another. */
    public SQLRep print(Object obj) {
        // Indentation is written lazily by the first print after a newline, so an indent change
        // made after println still applies to the next line. The flag is cleared before
        // printSpaces, whose own print calls would otherwise recurse forever.
        if (this.lineBeginning) {
            this.lineBeginning = false;
            printSpaces(this.indentLevel);
        }
        out.append(obj);
        return this;
    }

    public SQLRep printIdentifier(String identifier) {
        return print(SSQLUtil.maybeQuoteIdentifier(identifier));
    }

    /** Writes the name of a field to the output.  If the field name
     * is already quoted, we print it verbatim.  Otherwise, we apply SSQL's
     * rule of quoting any reserved word. */
    public SQLRep printFieldName(String fieldName) {
        // A name containing '#' is taken as already quoted and printed verbatim.
        if (fieldName.contains("#"))
            return print(fieldName);
        
        if (SSQLUtil.isReservedWord(fieldName))
            return print("#").printStringLiteral(fieldName);

        print(fieldName);
        return this;
    }

    /** Prints a TableSchema as columns and an optional set of keys */
    public SQLRep printTableSchema(TableSchema scm) {
        // Matches by sameAs against every registered schema rather than by map lookup. Any
        // registered schema that sameAs accepts is printed by its registered name.
        for (TableSchema s : namedTableSchemas.keySet()) {
            if (scm.sameAs(s)) {
                print(namedTableSchemas.get(s));
                return this;
            }
        }

        printSchema(scm.getSchema());
        for (TableIndex ind : scm.getIndexes()) {
            // Each index goes on its own line after the columns, prefixed by a tab.
            println().print("\t");
            printKey(ind);
        }
        return this;
    }

    public void printNamedTableSchemaDecl(String name, TableSchema scm ) {
        print("CREATE TABLE SCHEMA ");
        print(name).print(" ");
        printTableSchema(scm);
        println(";");
        // Registered only after printing, so the declaration itself spells out the columns rather
        // than printing its own name.
        registerNamedTableSchema(name, scm);
    }

    /** Do not use directly unless you've just printed the schema */
    public void registerNamedTableSchema(String name, TableSchema scm) {
        namedTableSchemas.put(scm, name);
    }

    /** Auxiliary method called in printTableSchema */
    private void printKey(TableIndex ind) {
        // Index number 0 is the primary key; any other number is a secondary key.
        if (ind.getNumber() == 0)
            print("PRIMARY ");
        else
            print("SECONDARY ");

        print("KEY (");
        String[] fieldNames = ind.getKeySchema().getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            // Iterates over the key schema's field count but prints each index's original field
            // name.
            printFieldName(ind.getOriginalField(i));
            if (i < fieldNames.length - 1)
                print(", ");
        }
        print(") ");
        print("USING ").print(ind.getType().toString().toUpperCase());
    }
    
    /** Print a Newline. In general you should always prefer this
     * method to printing '\n' manually.  Examines all warnings that were
     * issued for this line, and prints them as a series of line comments.
     * Do not use this method prior to calling a method that calls
     * {@link #println}, such as {@link #printLineComment}.
     * @see #startLine()
     */
    public SQLRep println() {
        // Warnings collected for this line are flushed as one trailing comment, joined by "; ",
        // and cleared so each appears only once.
        if(!lineWarnings.isEmpty()) {
            print(" -- WARN: ");
            for (int i = 0; i < lineWarnings.size(); i++) {
                if (i != 0) {
                    print("; ");
                }
                print(lineWarnings.get(i));
            }
            lineWarnings.clear();
        }

        print("\n");
        lineBeginning = true;
        return this;
    }

    /** Print the given number of spaces.  Probably you want to call
     * increaseIndent and decreaseIndent instead.
     */
    private SQLRep printSpaces(int howMany) {
        for (int i = 0; i < howMany; i++)
            print(" ");
        return this;
    }

    /** Pass through to {@link #print}, then print a newline. */
    public SQLRep println(Object obj) {
        return print(obj).println();
    }

    public SQLRep printStreamName(Stream stream) {
        return printIdentifier(mangleStreamName(stream));
    }
    
    public SQLRep printStreamName(CharSequence streamName) {
        return printIdentifier(mangleStreamName(streamName));
    }
    
    /** return mangled name of table */
    static public String getTableName(Relation relation) {
        String name = relation.getName();
        // Only the last ":querytable" and anything after it are removed. For example,
        // "m:t:querytable" becomes "m__t".
        int index = name.lastIndexOf(":querytable");
        if (index >= 0)
            name = name.substring(0, index);
        return mangleStreamName(name);
    }

    /**
     *  print mangled name of table */
    public SQLRep printTableName(Relation relation) {
        return printIdentifier(getTableName(relation));
    }
    
    /** Prints the given CharString as a string literal. */
    public SQLRep printStringLiteral(CharSequence string) {
        return print(ExprUtil.quote(string.toString()));
    }

    /** Returns the entire contents of the CharSequence built thus far. */
    public String toString() {
        return out.toString();
    }

    /** Print a single warning, one comment line per line of the message,
     * and count it. */
    public SQLRep warn(String message) {
        String[] lines = message.split("\n");
        for (int i = 0; i < lines.length; i++) {
            print("-- WARN: ").println(lines[i]);
        }
        // Counts once per message, however many comment lines it took.
        this.warnings++;
        if (this.firstWarning == null)
            this.firstWarning = message;
        return this;
    }

    /**
     * Record a warning to be appended as an inline comment when the current line ends.
     * @param warning The warning message.
     */
    public void addLineWarning(String warning) {
        this.lineWarnings.add(warning);
        // Counted now, but printed only at the next println.
        this.warnings++;
        if (this.firstWarning == null)
            this.firstWarning = warning;
    }

    /** Print parameters for a CREATE OPERATOR statement. */
    public SQLRep printParams(Map<String,String> params) {
        return printParamsInner(params);
    }

    public SQLRep printPropertyValueParams(Map<String, JavaTypecheckInfo.PropertyValue> params) {
        return printParamsInner(params);
    }

    public SQLRep printLocatedStringParams(Map<LocatedString,LocatedString> params) {
        return printParamsInner(params);
    }

    private SQLRep printParamsInner(Map params) {
        // An empty map prints nothing, not even the parentheses.
        if (!params.isEmpty()) {
            // Print parameters.
            println(" (");
            increaseIndent();
            for (Iterator i = params.entrySet().iterator();
                 i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                printIdentifier(entry.getKey().toString()).print(" = ");
                // for property values, need to parse out the param value
                Object value = entry.getValue();
                if (value instanceof JavaTypecheckInfo.PropertyValue) {
                    JavaTypecheckInfo.PropertyValue propValue =
                            (JavaTypecheckInfo.PropertyValue) entry.getValue();
                    if (!propValue.isString()) {
                        // Non-string property values are written as a string literal starting with
                        // "=" followed by the expression text, to tell them apart from plain
                        // strings.
                        printStringLiteral("=" + propValue.getCExprValue().getStringRep());
                    } else {
                        printStringLiteral(propValue.getStringValue());
                    }
                } else {
                    printStringLiteral(value.toString());
                }
                // The comma goes before the newline, so each parameter sits on its own line.
                if (i.hasNext())
                    print(", ");
                println();
            }
            decreaseIndent();
            print(")");
        }
        return this;
    }

    public SQLRep printFrom(Operator operator) {
        if (operator.getInputCount() != 0) {
            print("FROM ");
            for (int i = 0; i < operator.getInputCount(); i++) {
                if (i != 0) {
                    print(", ");
                }
                printStreamName(operator.getInput(i).getStream());
            }
        }
        return this;
    }

    public SQLRep printFrom(Operator operator, String extraTable) {
        if (operator.getInputCount() != 0) {
            print("FROM ");
            for (int i = 0; i < operator.getInputCount(); i++) {
                if (i != 0) {
                    print(", ");
                }
                printStreamName(operator.getInput(i).getStream());
            }
            print(", ");
            print(extraTable);
        } else {
            print("FROM ");
            print(extraTable);
        }
        return this;
    }

    public SQLRep printFrom(Operator operator, List<String> aliases) {
        if (operator.getInputCount() != 0) {
            print("FROM ");
            for (int i = 0; i < operator.getInputCount(); i++) {
                if (i != 0) {
                    print(", ");
                }
                printStreamName(operator.getInput(i).getStream());
                // aliases must have at least as many entries as the operator has inputs.
                print(" AS " + aliases.get(i));
            }
        }
        return this;
    }

    public SQLRep printInto(Operator operator) {
        if (operator.getOutputCount() != 0) {
            print("INTO ");
            for (int i = 0; i < operator.getOutputCount(); i++) {
                if (i != 0) {
                    print(", ");
                }
                printStreamName(operator.getOutput(i).getStream());
            }
        }
        return this;
    }

    public SQLRep printFromInto(Operator operator) {
        // Each clause is printed on a new line, and only if the operator has streams on that side.
        if (operator.getInputCount() != 0) {
            println();
            printFrom(operator);
        }
        if (operator.getOutputCount() != 0) {
            println();
            printInto(operator);
        }
        return this;
    }

    public SQLRep print(double doubleValue) {
        return print(Double.toString(doubleValue));
    }
    /** Print an long integer. */
    public SQLRep print(long longValue) {
        return print(Long.toString(longValue));
    }

    /** Convenience method */
    public SQLRep print(List<? extends AggregateExpr> keyExprs,
            Operator operator, Schema schema) throws NoSQLRepException {
    	return print(keyExprs,operator,schema,null,null);
    }
    
    
    public SQLRep print(List<? extends AggregateExpr> keyExprs,
                        Operator operator, Schema schema, StringProcessor pre,
                        StringProcessor pp) throws NoSQLRepException {
        // When given, the schema supplies the output name of each expression by position.
        assert schema == null || schema.getFieldCount() == keyExprs.size();
        int i;
        for (i = 0; i < keyExprs.size(); i++) {
            if (i != 0) {
                print(", ");
            }
            // A null name renders the expression without naming it.
            String name = schema == null ? null : schema.getField(i).getName();
            print(keyExprs.get(i), name, operator, pre, pp);
        }
        // i stays 0 only when keyExprs is empty.
        if (i == 0) {
            // Empty tuple
            print("emptytuple().* as *");
        }
        return this;
    }

    
    /** Guarantee that the cursor is positioned at the very beginning of
     * a line */
    public void printlnNoSkip() {
        // Adds a newline only when the buffer is non-empty and not already at a line start, so no
        // blank line is produced.
        if (this.out.length() == 0 || this.out.charAt(this.out.length()-1) == '\n')
            return;
        println();
    }

    public void unprintln() {
        // Removes one trailing character, but never a newline and never from an empty buffer.
        if (this.out.length() == 0 || this.out.charAt(this.out.length()-1) == '\n')
            return;
        this.out.setLength(this.out.length()-1);
    }

    public void printNamedSchemaDecl(Schema s) {
        print("CREATE SCHEMA ");
        print(s.getName());
        print(" ");
        printAnonymousSchema(s);
        print(";");
        // Registered after printing, so this declaration prints the fields instead of referring to
        // itself by name.
        registerNamedSchemaDecl(s);
    }

    /** Do not use directly unless you've just printed the schema */
    public void registerNamedSchemaDecl(Schema s) {
        namedSchemas.put(s,s);
    }

    public void printAnonymousSchema(Schema s) {
        printAnonymousSchema(s, NORMAL);
    }

    public static final int NORMAL = 0;
    public static final int OMIT_EXTRA_WHITESPACE = 1;

    public void printAnonymousSchema(Schema s, int flags) {
        // flags is a bit mask; NORMAL (0) sets no bits.
        boolean omitSpace = (flags & OMIT_EXTRA_WHITESPACE) != 0;
        // Check for EXTENDS Schema
        boolean printParents = false;
        Schema fieldsToPrint = s;
        // With parent schemas, only locally defined fields are listed after the EXTENDS clause.
        // Parents go through printSchema, so named parents print by name.
        if (!Util.isEmpty(s.getParentSchemas())) {
            printParents = true;
            fieldsToPrint = s.getLocallyDefinedFields();
        }

        if (printParents) {
            print(" EXTENDS ");
            boolean firstParent = true;
            for (Schema par : s.getParentSchemas()) {
                if (!firstParent) {
                    print(", ");
                }
                firstParent = false;
                printSchema(par, flags);
            }
            print(" ");
        }
        print("(");
        if (!omitSpace) {
            println();
        }
        increaseIndent();
        for (Schema.Field f : fieldsToPrint.getFields()) {
            printField(f, flags);
            // Relies on getIndex being the field's position within fieldsToPrint to omit the comma
            // after the last field.
            if (f.getIndex() != fieldsToPrint.getFieldCount() - 1) {
                print(",");
            }
            if (!omitSpace) {
                // Also ends the line; with OMIT_EXTRA_WHITESPACE no line breaks are printed and
                // all fields stay on one line.
                printLineComment(f.getDescription());                
            }
        }
        decreaseIndent();
        print(")");
    }

    /** Print a line comment. Also terminates the line; continuation lines
     * of the comment are aligned with the first one.
     */
    public SQLRep printLineComment(CharSequence comment) {
        if (Util.isEmpty(comment)) {
            println();
            return this;
        }

        // Scan out to see if our indent is good enough
        int beginningOfLine = Math.max(out.lastIndexOf("\r"), out.lastIndexOf("\n")) + 1;
        if (beginningOfLine < 0)
            beginningOfLine = 0;
        // Column of the cursor minus the current indent. Raising the indent by this much makes
        // continuation lines of the comment start where the first " -- " does. For example, with
        // indent 4 and the line "    a int," (10 chars), neededIndent is 6 and later lines are
        // indented 10. The decrease below restores the old indent.
        int neededIndent = out.length() - beginningOfLine - indentLevel;
        increaseIndent(neededIndent);
        String[] lines = comment.toString().split("\r\n|\r|\n");
        for (String commentLine : lines) {
            print(" -- ").println(commentLine);
        }
        decreaseIndent(neededIndent);
        return this;
    }

    public void printSchema(Schema s) {
        printSchema(s, NORMAL);
    }

    public void printSchema(Schema s, int flags) {
        // Schemas registered with registerNamedSchemaDecl print by name; all others print inline.
        Schema namedSchema = namedSchemas.get(s);
        if (namedSchema != null) {
            // Registered names are printed as they stand, without mangling, so they must not
            // contain ':'.
            assert !namedSchema.getName().contains(":");
            print(namedSchema.getName());
        } else {
            printAnonymousSchema(s, flags);
        }
    }

    public void printField(Schema.Field field, int flags) {
        printIdentifier(field.getName());
        print(" ");
        printFieldType(field.getCompleteDataType());
    }

    public SQLRep printInterval(Interval i) {
        // Interval kinds not listed here print nothing.
        if (i instanceof Interval.IntInterval) {
            print(((Interval.IntInterval)i).getIntValue());
        } else if (i instanceof Interval.LongInterval) {
            print(((Interval.LongInterval)i).getLongValue());
        } else if (i instanceof Interval.DoubleInterval ||
                   i instanceof Interval.TimestampInterval) {
            print(i.getDoubleValue());
        }
        return this;
    }
    
    public SQLRep printIntervalExpr(IntervalExpr expr) {
        print(expr.getExprString()); 
        return this;
    }

    static {
        DataType.Checklist check = new DataType.Checklist();

        // These all match the SSQL names; printFieldType relies on that.
        check.check(DataType.SIMPLE_TYPES);
        check.check(DataType.TUPLE, DataType.LIST, DataType.CAPTURE,
                DataType.FUNCTION);

        check.finishedRegistering();
    }

    public void printFieldType(CompleteDataType dataType) {
        // Lists and function types recurse, so nested types print as, for example,
        // list(list(int)).
        switch (dataType.getDataType()) {
        case TUPLE:
            printSchema(dataType.getSchema());
            break;
        case LIST:
            print("list(");
            printFieldType(dataType.getElementType());
            print(")");
            break;
        case CAPTURE:
            print("@");
            print(((CompleteDataType.CaptureType) dataType).getCaptureName());
            break;
        case FUNCTION:
            printSchema(dataType.getArgumentSchema());
            print(" -> ");
            printFieldType(dataType.getReturnType());
            break;
        default:
            // The default branch uses the SSQL name of the data type; the check list in the static
            // block covers the cases handled above.
            print(dataType.getDataType().getSSQLName());
        }
    }
    
    @Override
    public char charAt(int index) {
        // The CharSequence methods expose the output built so far, so callers can inspect it while
        // printing.
        return out.charAt(index);
    }

    @Override
    public int length() {
        return out.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return out.subSequence(start, end);
    }

    
    public void printTableParams(Data d) {
    	if (d instanceof ConcreteQueryTable) {
    		AppQueryTable qt = (AppQueryTable)d;
    		// Parameters are printed only for replicated tables, so the value written is always
    		// "true".
    		if (qt.isReplicated()) {
    			print(" WITH PARAMETERS ");
    			Map<String, String> params = new HashMap<String, String>();
    			params.put("replicated", String.valueOf(qt.isReplicated()));
    			printParams(params);    			
    		}
    	}
    }

    public void printWithParameters(Map<String, String> paramMap) {
        // A null or empty map prints nothing.
        if (paramMap == null || paramMap.size() == 0) {
            return;
        }

        print(" WITH PARAMETERS (");
        boolean first = true;
        for (String key : paramMap.keySet()) {
            if (first) {
                first = false;
            } else {
                print(", ");
            }
            // Keys and values are printed unquoted, unlike printParams, which quotes values as
            // string literals. Order follows the map's iteration order.
            print(key + "=" + paramMap.get(key));
        }
        print(")");
    }

    static public interface StringProcessor {
        public String process(String input);
    }

    static public class CompoundStringProcessor implements StringProcessor {
        private final StringProcessor[] pp;

        public CompoundStringProcessor(StringProcessor... pp) {
            this.pp = pp;
        }

        @Override
        public String process(String input) {
            // Processors run in array order, each on the previous result; null entries are
            // skipped.
            for (int i = 0; i < pp.length; i++)
                if (pp[i] != null)
                    input = pp[i].process(input);
            return input;
        }
    }

    static public class WordSubstitutor implements StringProcessor {
        private final HashMap<String,String> map = new HashMap<String, String>();
        public WordSubstitutor(String[] subst) {
            // subst holds alternating word/replacement pairs. An odd length throws
            // ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < subst.length; i += 2)
                map.put(subst[i], subst[i+1]);
        }

        @Override
        public String process(String input) {
            return Subst.subst(input, WORD, new Subst.Substitution() {
                                   @Override
                                   public String substitute(Matcher matcher) {
                                       String replacement = map.get(matcher.group(1));
                                       // Words with no mapping are kept as they are.
                                       return replacement != null ? replacement : matcher.group(1);
                                   }
                               });
        }

        /**
         * Matches whole words only. For example, with {"a","b"}, "a+ab" becomes "b+ab".
         */
        static private final Pattern WORD = Pattern.compile("\\b(\\w+)\\b");
    }
}
