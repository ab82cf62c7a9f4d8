package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * Merges multiple sorted lists into a single sorted list.
 */
public class MergeList extends CAnyListOp {

    // STATIC DATA
    /** template function name */
    public static final String NAME = "mergelist";

    protected String getFunctionName()
    {
        return NAME;
    }

    /**
     * Accepts one to three arguments, and the first must be a list whose elements are lists. Any
     * other shape scores Long.MAX_VALUE so this overload is never chosen for it.
     */
    protected long scoreRemainder(TypedExpr[] exprs, boolean operatorPhase3) {
        if (exprs.length < 1 || exprs.length > 3) {
            return Long.MAX_VALUE;
        } else if (	! exprs[0].getType().isList() ||
        		! ((CListType) exprs[0].getType()).getElementType().isList()) {
                return Long.MAX_VALUE;
        }

        // Check that we have an acceptable argument list
        CompleteDataType elementType = null;
        // The comparator signature is built from the inner lists' element type. For
        // list(list(int)) that is a function of (int, int) returning long.
        CType elementCType;
        if (	exprs[0].getType().isList() &&
        		((CListType) exprs[0].getType()).getElementType().isList()) {
        	elementCType = ((CListType) exprs[0].getType()).getElementType();
        	elementType = ((CListType) elementCType).getElementType().createCompleteDataType();
        }

        // Accepted forms are (lists), (lists, bool), (lists, comparator) and (lists, bool,
        // comparator).
        switch (exprs.length) {
            case 1:
                return 0;
            case 2:
            	// With two arguments, a non-bool second argument is scored as a comparator. A bool
            	// second argument scores 0.
            	if (exprs[1].getType() != CType.BOOL)
            		return scoreCompareFunctionType(exprs[1].getType(), elementType);
                return 0;
            case 3:
            	// With three arguments the order is fixed: the ascending flag comes second and the
            	// comparator third.
            	if (exprs[1].getType() != CType.BOOL)
            		return Long.MAX_VALUE;
            return scoreCompareFunctionType(exprs[2].getType(), elementType);
            default:
                return Long.MAX_VALUE;
        }

    }

   /**
    * Lower scores mean a closer match. The argument type is scored against the comparator type
    * this operator expects.
    */
   public static long scoreCompareFunctionType(CType paramType, CompleteDataType elementType) {
        long score = CFunctionType.scoreTypeForFunctionCall(paramType,
                createCompareFunctionType(elementType)
        );
        return score;
    }

    /**
     * A comparator takes two elements named f1 and f2 and returns a long. The sign decides the
     * order, and a positive value means f1 sorts after f2.
     */
    public static CFunctionType createCompareFunctionType(CompleteDataType elementType) {
          return new CFunctionType(
            new Schema(
                null,
                new Schema.Field("f1", elementType),
                new Schema.Field("f2", elementType)
            ),
            CType.LONG
        );
    }

    /**
     * Operand 0 is the list of lists. An optional bool sets ascending order and an optional
     * function compares elements.
     */
    public CExpr instantiate(final Location loc, ExprContext exprContext, AggregateExpr[] operands) throws ExprException
    {
    	CListType outerListType = (CListType) operands[0].getType();
    	CListType listType = (CListType) outerListType.getElementType();
        int builtinDefaultArgIndex = -1;
        // Only the last operand can be a comparator, so only that position is checked for an
        // unconverted builtin function.
        if (operands.length == 2 && operands[1].getType() instanceof CBuiltinType) {
            builtinDefaultArgIndex = 1;
        }
        if (operands.length == 3 && operands[2].getType() instanceof CBuiltinType) {
            builtinDefaultArgIndex = 2;
        }
        if (builtinDefaultArgIndex != -1) {
            // We were given a defaulted function argument that's still a builtin type,
            // whose name is representative of the function's actual name, but not of
            // real parameter names to the list. Reset it to the "canonical" list function type.
            operands = CAnyListOp.convertBuiltinArgsToFunctions(
                    operands,
                    builtinDefaultArgIndex,
                    createCompareFunctionType( listType.getElementType().createCompleteDataType() )
            );
        }
        
         // The result is one level flatter than the input: list(list(T)) yields list(T).
         final CListType resultType = listType;
        return new COp.CopBasedCExpr(loc, exprContext, resultType, operands) {
			
			@Override
			public boolean isPurelyFunctional() {
				return true;
			}
			
			@Override
			protected CValue calculateImpl(GenerationContext genCtxt) {
                // Goal: iterate through the elements of the composite list.
                // For each outer list:
                //		if not null:
                //			add length to overall length
                // allocate new arrays of correct length
                // keep an int array for ea outer list of "current index"
                // loop through the correct number of times:
                // 		for each of our inner lists:
                //			check to see if current index is good
                //			look at each element of the list to find one that's lower
                // 		copy the element to the next spot in the outermost list
                //		increment this list's current index
                
                CVarDecl res = new CVarDecl(getLocation(), resultType, CG.unique("retVal"), genCtxt, resultType.createNullValue());
                
                // Result stays null when the outer list is null, because everything below is
                // generated inside this if.
                CValue listOfLists = getChild(0).calculate(genCtxt);
                
                // It's all null if passed a null... no outer lists for Step 1
                genCtxt = genCtxt.startIf( Op.NOT( listOfLists.nullExpr() ) );
                
                // Element type of the inner lists, passed on to callCompare.
                CListType innerList = (CListType)((CListType) listOfLists.getType()).getElementType();
                CType elementType = innerList.getElementType();
                
                // Grab a boolean value to be used to tell if the merge is ascending or descending,
                // with an in-line null check.
                VarDecl ascending = null;
                CExpr func = null;
                
                // A bool second argument is the order flag. Otherwise the second argument is the
                // comparator.
                if (getChildCount() >= 2) {
                    if (getChild(1).getType() == CType.BOOL) {
                        // Defaults to ascending. A null flag leaves the default in place.
                        ascending = new VarDecl(com.melnodor.sb.codegen.cg.Type.BOOLEAN, CG.unique("asc"), CG.BOOL_TRUE).addTo(genCtxt);
                        CValue boolVal = getChild(1).calculate(genCtxt);
                        genCtxt = genCtxt.startIf(Op.NOT(boolVal.nullExpr()));
                        genCtxt.add(ascending.assign(boolVal.asPrimitiveBool()));
                        genCtxt = genCtxt.endIf();                        
                        if (getChildCount() == 3) {
                            func = (CExpr) getChild(2);
                        }
                    } else {
                        func = (CExpr) getChild(1);
                    }
                }
                                
                CVarDecl funcVar = null;
                if (func != null) {
                    // The comparator is evaluated once into a local and then reused for every
                    // comparison.
                    funcVar = new CVarDecl(func.getType(), CG.unique("cmpFunc"), genCtxt, func.calculate(genCtxt));
                }
                
                // Loop once through to get the length of the final array
                VarDecl numberOfLists = outerListType.createLengthInElementsDecl(listOfLists, genCtxt);
                VarDecl index = new VarDecl(com.melnodor.sb.codegen.cg.Type.INT).addTo(genCtxt);
                VarDecl len = new VarDecl(com.melnodor.sb.codegen.cg.Type.INT ,null, CG.literal(0)).addTo(genCtxt);
                GenerationContext loopCtxt = genCtxt.push(
                		CListType.createElementLoop(index, numberOfLists, genCtxt)
                		);
                
                // Null inner lists are skipped, so they add nothing to the total length.
                CValue oneList = outerListType.getElementValue(listOfLists, index);
                loopCtxt = loopCtxt.startIf(oneList.nullExpr() );
                loopCtxt.add( new Continue() );
                loopCtxt = loopCtxt.endIf();
                // And then to increase the length
                loopCtxt.add(new Op.PlusAssign(len, listType.getLength(oneList)));
                // Set up new arrays
                listType.generateNewArrays(res, len, genCtxt);
                
                // This holds the indices to merge from for each list... i.e. where to start consuming
                VarDecl counters = new VarDecl(
                		com.melnodor.sb.codegen.cg.Type.INT.array(), null, new NewArray(com.melnodor.sb.codegen.cg.Type.INT, numberOfLists)).addTo(genCtxt);
                // Java zero-fills the counters array, so every inner list starts at its first
                // element.
                VarDecl resIndex = new VarDecl(com.melnodor.sb.codegen.cg.Type.INT ,null, CG.literal(0)).addTo(genCtxt);
                // Now start the loops.
                // Len = total length of all inner lists
                loopCtxt = genCtxt.push(CListType.createElementLoop(resIndex, len, genCtxt));
                
                // Reset to -1 for each output slot. Only len - resIndex elements remain, and that
                // is at least one, so some list is always chosen before the copy.
                VarDecl bestElementSource = new VarDecl(Type.INT, null, CG.literal(-1)).addTo(loopCtxt);
                
                // The current element of the list chosen as best so far
                CValue currentBest = listType.getElementValue(
                											outerListType.getElementValue( listOfLists, bestElementSource),
                											counters.arrayElement(bestElementSource));
                
                // Now look at each list, one at a time, to see if any are better
                
                VarDecl innerIndex = new VarDecl(Type.INT, null, CG.literal(0));
                loopCtxt.add(innerIndex);
                
                // Inner list currently being examined. A null entry or an exhausted entry is
                // passed over.
                CValue listToConsider = outerListType.getElementValue(listOfLists, innerIndex);
                
                For innerLoop = new For(innerIndex.assign(CG.literal(0)),
                					new Op.LT(	innerIndex,
                							listType.getLength(listOfLists)
                							),
                					new Op.PreIncr(innerIndex)
                			);
                
                loopCtxt.add(innerLoop);
                GenerationContext innerLoopCtxt = loopCtxt.push(innerLoop);
                // Next unconsumed position in the list under consideration.
                Op.ArrayRef positionToConsider = counters.arrayElement(innerIndex);
                CValue underConsideration = listType.getElementValue(listToConsider, positionToConsider);
                
                // If this element is out of bounds, or is NULL, try the next one.
                GenerationContext ifOut = innerLoopCtxt.startIf(
                		Op.OR(listToConsider.nullExpr(),
                			  new Op.GTE(positionToConsider, listType.getLength(listToConsider))
                			  ) );
                
                    // Nothing left to offer from this list.
                    ifOut.add(new Continue());
                ifOut.endIf();
            
                // If there is no best yet, this one is the best.
                // Use -1 as a magic number which isn't the best.
                GenerationContext ifNoneYet = innerLoopCtxt.startIf(new Op.Equal(bestElementSource, CG.literal(-1)) );
                    // The first live list becomes the provisional best without any comparison.
                    ifNoneYet.add(bestElementSource.assign(innerIndex));
                    // Skips the comparison for this first candidate.
                    ifNoneYet.add(new Continue());
		        ifNoneYet.endIf();
                
                // Now check to see if this element is better (i.e. of lower value).
                VarDecl compareResult = new VarDecl(Type.LONG, null, callCompare(currentBest, underConsideration, funcVar, elementType, innerLoopCtxt)).addTo(innerLoopCtxt);
                // Descending order reverses the comparison
                if (ascending != null) {
                	// Negating the comparison result turns the selection of the smallest element
                	// into a selection of the largest one.
                	innerLoopCtxt.startIf( new Op.Not(ascending)).add(compareResult.assign(new Op.UMinus(compareResult)));                	
                }
                // Strictly greater only. On a tie the earlier list keeps the slot, so equal
                // elements come out in list order.
                GenerationContext ifLess = innerLoopCtxt.startIf(Op.GT(compareResult, CG.literal(0)));
                    ifLess.add( bestElementSource.assign(innerIndex));
                ifLess.endIf();
                
                // Once we're done looping through the list-to-consider list, we know who the best is, so copy it
                listType.getElementLValue(res, resIndex).assignFrom(loopCtxt, currentBest);
                // And also increment the index of the list it came from.
                loopCtxt.add( new Op.PreIncr(new Op.ArrayRef(counters, bestElementSource)) );

                // Closes the non-null check opened above, so res is either filled in or left null.
                genCtxt = genCtxt.endIf();
                return res;
			}
			
			// Returns a long expression. Without a user comparator it falls back to the element
			// type's natural ordering.
			private Expr callCompare(CValue left, CValue right, CExpr function, CType elementType, GenerationContext genCtxt) {
				if (function == null) {
					return left.compareToExpr(right, genCtxt);
				}
				
				 // Arguments go in the order (best so far, candidate), matching f1 and f2.
				 CValue[] args = new CValue[] { left, right };
				 return new CFunctionCallExpr(Location.NOWHERE, function, args)
		           			.calculate(genCtxt)
		           			.toExternalExpression(genCtxt);

			}
		};
    }

}
