/*
 * Builds a table index whose entries may be plain field names or expressions, storing each
 * expression's value in a hidden field with a mangled name. The constructor parses each entry
 * against a context bound to the table tuple, reports unusable entries to the given errors, and
 * assembles the key schema from plain and hidden fields in declaration order. Later steps use the
 * stored expression and mangled name pairs: addHiddenFields adds the hidden fields to a schema,
 * genFillHiddenFields emits code that computes them from a row, and name matching, named
 * expressions, order rewriting and aggregate references translate an expression into its mangled
 * field by finding an equivalent stored expression. withNumber copies an index under a new number
 * while sharing its parsed state.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexImplWithExprs extends IndexImplBase implements TableIndex {
    private static final Logger _LOGGER = LoggerFactory.getLogger(IndexImplWithExprs.class);
    /**
     * Each expression parsed in the constructor paired with the name of the hidden field that
     * holds its value; the order is the order of declaration.
     */
    private final List<Pair<CExpr,String>> exprHiddenFields;
    /**
     * Stands for the table row; expressions are parsed against its tuple handle.
     */
    private final TupleItem tupleItem;
    private final Schema keySchema;
    /**
     * The entries as declared, read back by getOriginalField and createIndexFieldArray by key
     * position.
     */
    private final List<LocatedString> fields;
    private final ExprContext exprCtxt;

    /**
     * Create an index from a list of LocatedStrings.  Each string is either a
     * simple field name of the table, e.g. custId, or an expression, e.g.
     * UCASE(custName), which is stored in a hidden field with a mangled name.
     * Problems are reported to the given errors.
     */
    public IndexImplWithExprs(Schema tableSchema, List<LocatedString> fields, IndexType type, int number, 
    	    boolean visible, ExprContext ctxt, TypecheckErrors errors) {

      super(number, type, Location.superSet(fields), visible);
      exprHiddenFields = new ArrayList<Pair<CExpr, String>>();
      // The tuple item must exist before copyExprContext, which binds current and the table name
      // to it.
      tupleItem = TupleItemFactory.create(tableSchema, "IndexImplWithExprs");
      exprCtxt = copyExprContext(ctxt, tupleItem);
      this.fields = fields;
      List<Schema.Field> indexFields = new ArrayList<Schema.Field>(fields.size());   

      for (LocatedString f : fields) {
        try {
          // A name of letters, digits and 0x5F is looked up directly in the table schema; a lookup
          // that throws TupleException is reported by the outer catch.
          if (isSimpleField(f)) {
            Schema.Field field = tableSchema.getField(Loc.unwrap(f));
            indexFields.add(field);
          }
          else {
            CExpr expr = null;
            try {
              // A parse failure leaves expr null, and the usability check below then reports it.
              expr = exprCtxt.parse(f);
            } catch (ExprException ex) {
              _LOGGER.debug("index expr not useable: {}", f);
            }
            errors.errorIfTrue(!isExpressionUsableAsIndexField(expr), f, "The expression \"{0}\" is not useable in an index", f);
            int fieldIdx = -1;
            // For a primary index the entry text is looked up as a table field; if found, its
            // position becomes the mangled-name suffix, and if the lookup throws, the entry is
            // reported as not allowed in a primary index.
            if (isPrimary()) {
              try {
                Schema.Field tbField = tableSchema.getField(LocatedString.unwrap(f));
                if (tbField != null) {
                  fieldIdx = tbField.getIndex();
                }
              } catch (TupleException e) {
                errors.error(f,  MessageFormat.format("A primary index cannot contain expressions: \"{0}\"", f));
              }
            }

            try {
              if (expr != null) {
                // Otherwise the suffix is the count of expressions stored so far, so the first
                // expression gets 0, the second 1, and so on.
                String mangledName = generateMangledName(expr, number, (fieldIdx != -1) ? fieldIdx :exprHiddenFields.size());
                exprHiddenFields.add(Pair.create(expr, mangledName));
                indexFields.add(expr.getType().toField(mangledName));
              }
            } catch (ExprException  e) {
              // The cause is preferred for the message, since it is usually the more specific
              // error.
              Throwable rethrow = e.getCause() != null ? e.getCause() : e;
              errors.error(f, rethrow.getMessage(), rethrow.getCause());
            } catch (ApplicationValidationException e) {
              errors.error(e);
            }
          }
        } catch (TupleException e) {
          errors.error(f, e.getMessage(), e);
        }
      }
      // The key schema has no name and holds plain and hidden fields in the order they were
      // accepted.
      keySchema = new Schema(null, indexFields); 	  
    }


    private IndexImplWithExprs(IndexImplWithExprs that, int number) {
      // The copy is always visible; the parsed state, key schema and declared entries are shared
      // with the source.
      super(number, that.getType(), that.getLocation(), true);
      // The mangled names in the copied list still carry the number of the source index.
      exprHiddenFields = new ArrayList<Pair<CExpr, String>>(that.exprHiddenFields);
      tupleItem = that.tupleItem;
      keySchema = that.getKeySchema();
      exprCtxt = that.exprCtxt;
      fields = that.fields;
    }

    
    private String generateMangledName(CExpr expr, int indexNumber, int fieldIndex) {
        String mangled = AppGenUtil.mangle(expr.getStringRep());
        // Example: for index 2 and suffix 1 the name is _SB_ followed by the mangled expression
        // text and _2_1.
        return '_' + "SB_" + mangled +  '_' + indexNumber + '_' + fieldIndex;
    }


    @Override
    public IndexImplWithExprs withNumber(int number) {
        // Returning this for the same number avoids a needless copy.
        if (number == getNumber()) {
          return this;
        }
      return new IndexImplWithExprs(this, number);
    }
    
    @Override
    public Schema getKeySchema() {
      return keySchema;
    }
    

    @Override
    public String getOriginalField(int keySchemaFieldIndex) {
      // Returns the text as declared, for example UCASE(custName) rather than its mangled hidden
      // name.
      return LocatedString.unwrap(fields.get(keySchemaFieldIndex));
    }


    @Override
    public TargetedSimpleExpr createNamedExpr(LocatedString key, LocatedString value, ExprContext ctxt) throws ExprException {
        // An expression key is re-parsed in this index's context and replaced by the mangled name
        // of an equivalent stored expression, keeping the key's location.
        if (!isSimpleField(key)) {
            ExprContext exprCtxt = getExprContext();
            CExpr myExpr = exprCtxt.parse(key);
            LocatedString newKey = LocatedString.wrap(getMangledName(myExpr), key);
            if (newKey == null) {
                throw new ExprException(key, MessageFormat.format("Could not find key field {0}", key));
            }
            key = newKey;
        }
        // The value is parsed in the caller's context, since it refers to the caller's data rather
        // than to the table row.
        CExpr expr = ctxt.parse(value);
        return expr.createNamedSimpleExpr(key);
    }


    @Override
    public Schema.Field findMatchingIndexField(LocatedString locKey, int schemaFieldIndex)
        throws ExprException {
     // An expression key is turned into its mangled name, so the base comparison can match it
     // against a hidden key field; no equivalent stored expression means no match.
     if (!isSimpleField(locKey)) {
        ExprContext exprCtxt = getExprContext();
        CExpr expr = exprCtxt.parse(locKey);
        String mangledName = getMangledName(expr);
        if (mangledName == null) {
            return null;
        }
        locKey = LocatedString.wrap(mangledName, locKey);
    }
    return super.findMatchingIndexField(locKey, schemaFieldIndex);
  }


    @Override
    public void addHiddenFields(List<Schema.Field> hiddenFields) {
        super.addHiddenFields(hiddenFields);

        // Now add the expressions we compiled in the constructor
        for (Pair<CExpr, String> entry : exprHiddenFields) {
            CExpr expr = entry.getFirst();
            String mangledName = entry.getSecond();
            // A field with the same mangled name may already be in the list from another index,
            // and adding it again would duplicate the field.
            boolean fieldAlreadyExists = false;
            for (Schema.Field field : hiddenFields) {
                if (field.getName().equals(mangledName)) {
                    fieldAlreadyExists = true;
                    break;
                }
            }
            if (!fieldAlreadyExists) {
                hiddenFields.add(expr.getType().createField(mangledName));
            }
        }
    }

    @Override
    public void genFillHiddenFields(final MethodDecl m, final DataClassGen dcb, 
            final Schema hiddenSchema, GenerationContext genCtxt, TupleItem ti) {
        // First binds every table schema field name to the row value at the same position, then
        // evaluates each expression into its hidden field. This assumes the row has one value
        // per table schema field.
        if (exprHiddenFields.isEmpty()) return;
        
        // Argument 0 of the generated method is cast to the data class type so its field values
        // can be read and written.
        VarDecl rowCast = dcb.cast(m, m.getArg(0));
        CLValue[] visibleValues = dcb.getValues(rowCast);
        // Without a tuple item from the caller, the expressions use the table tuple they were
        // parsed against.
        if (ti == null) {
            ti = tupleItem;
        }
        Schema tableSchema = ti.getSchema();
        for (int index = 0; index < tableSchema.getFieldCount(); ++index) {
            String name = tableSchema.getField(index).getName();
            CLValue visibleValue = visibleValues[index];
            TupleHandle tupleHandle = ti.getTupleHandle();
            genCtxt.defineField(tupleHandle, name, visibleValue);
            
        }
        for (Pair<CExpr, String> entry : exprHiddenFields) {
            CExpr myExpr = entry.getFirst();
            String mangledName = entry.getSecond();
            // For another tuple item the expression is re-parsed from its text in a context bound
            // to that item, so its field references point at the item's handle.
            if (ti != tupleItem) {
                ExprContext otherCtxt = copyExprContext(exprCtxt, ti);
                try {
                    myExpr = otherCtxt.parse(myExpr.getStringRep());
                } catch (ExprException e) {
                    throw new IllegalArgumentException("Bad expession " + myExpr);
                }
                
            }
            CValue value = myExpr.calculate(genCtxt);
            // The hidden field is located by its mangled name, so hiddenSchema must already
            // contain the fields added by addHiddenFields.
            int fieldIndex = hiddenSchema.getFieldIndex(mangledName);
            dcb.assignValue(genCtxt, fieldIndex, rowCast, value);
        }
    }


    @Override
    public TupleFieldRef getInnerFieldReference(final AggregateExpr expr, TupleHandle predHandle) throws ExprException {
        ExprContext exprCtxt = getExprContext();
        // The aggregate's text is parsed in this index's context so it can be compared with the
        // stored expressions.
        CExpr myExpr = exprCtxt.parse(expr.getStringRep());
        String mangledName = getMangledName(myExpr);
        if (mangledName != null) {
            // A matching stored expression means the value is already in a hidden field, so the
            // reference reads that field from predHandle.
            return new TupleFieldRef(myExpr.getType(), predHandle, mangledName);
        } else {
            return expr.getInnerFieldReference();
        }
    }


    private boolean isExpressionUsableAsIndexField(CExpr expr) {
        if (expr == null) {
            return false;
        }
        // Only a field from the table tuple makes an expression usable; a parse failure or an
        // expression such as UCASE('x') that reads no table field is rejected.
        Set<TupleFieldRef> fieldReferences = expr.getFunctionalInputs();
        if (fieldReferences != null && !fieldReferences.isEmpty()) {
            for (TupleFieldRef fieldReference : fieldReferences) {
                if (fieldReference.getTupleHandle().equals(tupleItem.getTupleHandle())) {
                    // The index can be formed from the table tuple
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private String getMangledName(CExpr expr) {
        for (Pair<CExpr, String> exprField : exprHiddenFields) {
            // Matching uses expression equivalence, not text equality, and the first equivalent
            // stored expression wins.
            if (exprField.getFirst().isExprEquivalent(expr)) {
                return exprField.getSecond();
            }
        }
        return null;
    }


    /**
     * An empty string counts as simple.
     */
    static boolean isSimpleField(LocatedString field) {
        String f = LocatedString.unwrap(field);
        for (int i=0; i<f.length(); i++) {
            char c = f.charAt(i);
            // Any other character marks the entry as an expression; for example custId is simple
            // while UCASE(custName) is not.
            if (!Character.isLetterOrDigit(c) && (c != 0x5F)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public OrderDefinition transformOrder(OrderDefinition order) throws ExprException {
        OrderDefinition.OrderElement[] elements = new OrderDefinition.OrderElement[order.getElements().length];
        for (int i=0; i < elements.length; i++) {
            OrderDefinition.OrderElement element = order.getElements()[i];
            String fieldName = element.getField();
            // Each order field is matched against the key, so ordering by UCASE(custName) becomes
            // ordering by its hidden field; a name that matches nothing is kept as written, and
            // options and direction are carried over.
            Schema.Field field = findMatchingIndexField(LocatedString.wrap(fieldName));
            elements[i] = new OrderDefinition.OrderElement((field == null) ? fieldName : field.getName(),
                    element.getOptions(), element.getDirection());
        }


        return new OrderDefinition(elements);
    }


    @Override
    public Expr createIndexFieldArray()
    {
      int fieldCount = getKeySchema().getFieldCount();
      Expr[] origNames = new Expr[fieldCount];
      for (int i = 0; i < fieldCount; i++) {

        String origName = getOriginalField(i);
        origNames[i] = CG.literal(origName);
      }

      // Generates Arrays.asList over a String array of the declared entries, for example custId
      // and UCASE(custName).
      return new StaticMethodCall(Arrays.class, "asList", new NewArray(String[].class, origNames));
    }


    private ExprContext getExprContext() {
        return exprCtxt; 
    }


    private ExprContext copyExprContext(ExprContext source, TupleItem ti) {
        ExprContext other;
        // With no source context, a fresh one is built from the builtin typecheck environment,
        // which has no copied constants.
        if (source == null) {
            other = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        } else {
            other = new ExprContext(source);
            other.copyConstants(source);
        }

        // Binds the tuple item under current, and below also under the table name when the schema
        // has one, so index expressions can use either to refer to the row.
        other.addFieldReferences("current", ti);
        // The index expression can refer to the table tuple using the table
        // name (and we already copied the constants)
        String tableName = ti.getSchema().getName();
        if (tableName != null) {
            other.addFieldReferences(tableName, ti);
        }
        return other;
    }

}
