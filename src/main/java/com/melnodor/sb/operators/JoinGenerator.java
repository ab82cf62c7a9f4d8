package com.melnodor.sb.operators;

import com.lanbeto.platform.annotation.ByReference;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.ForEach;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.dtm.DtmLinkedList;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.typecheck.JoinTypecheckInfo.JoinBufferInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.LinkedList;
import java.util.Optional;

public class JoinGenerator extends OpGenerator {
	
	/** The static number of inputs accepted by this operator. */
	private static final int INPUT_COUNT = 2;

	private FieldDecl sizeField;
	private FieldDecl recursiveGuard;
	private FieldDecl recursiveHandlerGuard;
    private FieldDecl recursiveQueue;
	
	private abstract class JoinBuffer {
		/** The join information for this buffer, containing details on
		 * schemas, current sizes etc. */
		final JoinTypecheckInfo.JoinBufferInfo joinInfo;
		
		/** The data class which is used to hold all information about
		 * an object in this buffer */
		final DataClassWrapperGen tupleHolder;
		
		/** A tuple pool to save on allocations. */
		final ObjectPoolGenerator tupleHolderPool;
		
		/** The buffer is used to hold tupleHolder objects */
		final FieldDecl buffer;
		
		/** The temporary variable used to refer to the current
		 * iteration's tuple holder */
		private final VarDecl instance;
		
		protected final CFieldDecl timeoutField;
		
		/**
		 * Create a new buffer for the given input.
		 * @param joinInfo the join information for this buffer; its input number must be 0 or 1
		 */
		protected JoinBuffer(JoinBufferInfo joinInfo) {
			this.joinInfo = joinInfo;
			// Input numbers map to the Left/Right names and to array slots 0 and 1, so any other
			// value is rejected.
			if (joinInfo.input != 0 && joinInfo.input != 1) {
				throw new IllegalArgumentException(Messages.getString("JoinGenerator.InvalidInputNumberInternalError"));
			}
			boolean managed = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();
			// The application type, operator name and side are combined so that each side gets its
			// own data class name.
			String name = getOperator().getOwnerApp().getTypeName() + getOperatorName() +
					(joinInfo.input == 0 ? "Left" : "Right");
			this.tupleHolder = DataClassWrapperGen.createDataClassWrapper(
					getClassDecl(),
					Optional.of(name),
					CUtil.toCTypes(joinInfo.schema.getFields()),
					managed
				);
			tupleHolder.populate();

			tupleHolderPool = addPool(tupleHolder,
					getOperatorName() + "_tuplePool" + joinInfo.input,
					CompilerProperties.getInstance().CACHE.JOIN_POOL_ROWS,
					Pool.Concurrent.OFF);
			
			// The buffer has no given name, so it receives a generated unique variable name and
			// the two sides' buffers do not collide.
			buffer = generateLinkedListField(tupleHolder.getType(), Optional.empty());
			getStateClassDecl().add(buffer);
			
			instance = new VarDecl(tupleHolder.getType(), "instance");
			
			// The extra timestamp field exists only when a timeout is configured. Otherwise
			// timeoutField stays null and every use of it is guarded by hasTimeout().
			if (joinInfo.typecheckInfo.hasTimeout()) {
				timeoutField = new CFieldDecl(CType.TIMESTAMP, 1);
				timeoutField.addTo(tupleHolder.getClassDecl());
			} else {
				timeoutField = null;
			}
		}
		
		/**
		 * Generates code to check the contents of the buffer against the given input
		 * (available via getInputArgs), and generate output when there is a match.
		 * @param genCtxt the context with the host class, typically added to
		 *                the relevant receive function 
		 */
		public final void generateJoin(GenerationContext genCtxt) {
			debug(genCtxt, "generateJoin for buffer " + JoinTypecheckInfo.inputName(joinInfo.input));
			ForEach f = new ForEach(buffer.ref(getStateClassRef()), tupleHolder.getType());
			genCtxt.add(f);
			
			// Removal and skip checks run before the instance is bound and the predicate is
			// evaluated, so pruned or skipped tuples never produce output.
			generateCheckRemove(f);
			
			f.add(instance);
			f.add(instance.assign(f.getVariable()));
			
			GenerationContext thiscnt = genCtxt.push(f);
			TupleItem otherItem = joinInfo.inputItem;
			Msg.debug2("Other item ({0}) tuple handle is {1}", JoinTypecheckInfo.inputName(joinInfo.input), otherItem.getTupleHandle());
			
			Schema is = otherItem.getSchema();
			// Bind the other input's field names to the buffered tuple's values, so the predicate
			// and output expressions read them by that input's name.
			for (int i = 0; i < is.getFieldCount(); ++i) {
				thiscnt.defineField(otherItem.getTupleHandle(), is.getField(i).getName(),
		        		tupleHolder.getValue(f.getVariable(), i));
			}
			
			Expr predv = joinInfo.typecheckInfo.getPredicate()
			           .calculate(thiscnt)
			           .asBool(false);
			
			If ifPred = new If();
			f.add(ifPred);
			Block predTrue = ifPred.addCondition(predv);
			debug(predTrue, "Predicate matched inputs against buffered tuple {0}", instance.ref());
			
			GenerationContext outContext = thiscnt.push(predTrue);
			callOutputs(outContext, OUTPUT(0), joinInfo.typecheckInfo.getExprs());
			
			debug(ifPred.getElseBlock(), "Predicate did not match against buffered tuple {0}", instance.ref());
		}
		
		/**
		 * Generates the check for buffered tuples to remove; does nothing unless overridden.
		 */
		protected void generateCheckRemove(ForEach f) {
			comment(f, "generateCheckRemove doing nothing by default");
		}
		
		/**
		 * Generates the check for out-of-order input; does nothing unless overridden.
		 */
		protected void generateCheckOrder(GenerationContext genCtxt, CValue incomingOrder) {
			comment(genCtxt, "generateCheckOrder doing nothing by default");
		}
		
		/**
		 * Insert the tuple to the buffer, and do any necessary pruning of the buffer.
		 * @param genCtxt the context, typically the input method for this join
		 * @param th the new tupleHolder to insert.
		 */
		public final void generateInsert(GenerationContext genCtxt, Expr th) {
			debug(genCtxt, "generateInsert for buffer " + JoinTypecheckInfo.inputName(joinInfo.input));
			// The order check runs before addLast, so an out-of-order tuple throws and is never
			// added to the buffer. A schema with no fields has no order field to read, so an empty
			// value is passed instead.
			generateCheckOrder(genCtxt,
					joinInfo.schema.getFieldCount() == 0 ? CLValue.EMPTY_CLVALUE :
					       tupleHolder.getValue(th, joinInfo.typecheckInfo.getOrderOnIndex(joinInfo.input))
			);
			
			debug(genCtxt, "Adding element {0} to {1} join buffer", th, JoinTypecheckInfo.inputName(joinInfo.input));
			
			populateTupleHolderExtraFields(genCtxt, th); 
			
			// And insert the value to the buffer.
			genCtxt.add(buffer.ref(getStateClassRef()).call("addLast", th));
			// There is a single size field for the operator, so it counts the buffered tuples of
			// both sides together.
			genCtxt.add(new Op.PreIncr(sizeField.ref(getStateClassRef())));
			
			generateCheckFull(genCtxt, th);
		}
		
		/**
		 * Creates a tuple holder instance with the provided values stored in it.
		 * @param genCtxt the generation context
		 * @param values the values to initialize it with
		 * @return an expression that references the new tuple holder instance
		 */
		private final Expr generateInitTupleHolder(GenerationContext genCtxt, CValue[] values) {
			// Holders come from a per-side pool and go back to it whenever a buffered tuple is
			// removed.
			Expr th = tupleHolderPool.alloc(genCtxt, false);
			for (int i = 0; i < values.length; ++i) {
				CValue v = values[i];
				tupleHolder.assignValue(genCtxt, i, th, v);
			}
			return th;
		}

		protected final void populateTupleHolderExtraFields(GenerationContext genCtxt,
				Expr th) {
			if (joinInfo.typecheckInfo.hasTimeout()) {
				// Record the insertion time, which the timeout checks compare against now().
				timeoutField.select(th).assignFrom(genCtxt, CValue.eval(genCtxt, "now()"));
			}
		}
		
		/**
		 * Handle the full condition of the buffer; does nothing unless overridden.
		 */
		protected void generateCheckFull(IStmtContainer block, Expr newTupleHolder) {
			comment(block, "generateCheckFull doing nothing by default");
		}
		
		/**
		 * Remove the oldest element in the buffer and return the generated code. */
		protected final Stmt removeElement() {
			Block b = new Block();
			debug(b, "Removing element {0} from {1} join buffer", buffer.ref(getStateClassRef()).call("getFirst"), JoinTypecheckInfo.inputName(joinInfo.input));
			// addLast inserts at the tail, so removeFirst always takes the oldest tuple. The
			// holder is then returned to the pool.
			VarDecl holder = new VarDecl(tupleHolder.getType(), null,
					buffer.ref(getStateClassRef()).call("removeFirst").cast(tupleHolder.getType()));
			b.add(holder);
			b.add(new Op.PreDecr(sizeField.ref(getStateClassRef())));
			
			tupleHolderPool.free(b, holder);
			return b;
		}
    }
	
	/**
	 * A buffer which removes its oldest tuples once it holds more than the
	 * configured number of tuples, or once they have timed out.
	 */
	private class TuplesJoinBuffer extends JoinBuffer {
		
		public TuplesJoinBuffer(JoinBufferInfo joinInfo) {
			super(joinInfo);
		}
		
		@Override
		protected void generateCheckFull(IStmtContainer block, Expr newTupleHolder) {
			ExprContext ctxt = newExprContext();
			ctxt.addVariable("currentSize", CValue.simple(CType.INT,
					buffer.ref(getStateClassRef()).call("size")));
			ctxt.addVariable("maxSize", joinInfo.size.value());

			// This is checked after the new tuple is added. For example, with maxSize 3, adding a
			// fourth tuple removes the oldest one.
			String condition = "currentSize > maxSize";
			
			if (joinInfo.typecheckInfo.hasTimeout()) {
				ctxt.addVariable("isEmpty", CValue.simple(CType.BOOL,
						buffer.ref(getStateClassRef()).call("isEmpty")));
				
				ctxt.addVariable("firstTime", timeoutField.select(buffer
						.ref(getStateClassRef()).call("getFirst").cast(tupleHolder.getType())));
				
				ctxt.addVariable("timeout", joinInfo.typecheckInfo.getTimeout());
				
				// The isEmpty test short-circuits before getFirst, which would fail on an empty
				// list. Tuples are appended in arrival order, so the loop stops at the first tuple
				// that has not timed out.
				condition += " || (!isEmpty && firstTime + timeout < now())";
			}
			

			// The condition is re-evaluated after each removal, so several expired tuples can be
			// dropped in one insert.
			CWhile whileFull = new CWhile(condition, ctxt);
			block.add(whileFull);

			whileFull.add(removeElement());
		}
	}
	
	/**
	 * A buffer which compares the order-on values of buffered tuples with the
	 * incoming value on the opposite side to determine which tuples to remove or skip.
	 */
	private final class ValuesJoinBuffer extends JoinBuffer {
		protected final CFieldDecl highestVal;

	    public ValuesJoinBuffer(JoinBufferInfo joinInfo) {
	    	super(joinInfo);
			
			// highestVal is the highest value we've seen on this port
			this.highestVal = new CFieldDecl(joinInfo.schema.getField(joinInfo.typecheckInfo.getOrderOnIndex(joinInfo.input)), null, 1);
			getStateClassDecl().add(highestVal.getFieldDecls());
		}
	    
	    /**
	     * Ensure that the order-on field is never smaller than the previous one,
	     * throwing an exception otherwise.
	     */
	    @Override
	    protected void generateCheckOrder(GenerationContext ctxt, CValue incomingOrder) {
			// If incomingOrder < highest, out of order, throw exception
			// Otherwise highest = incomingOrder.
			If ifOutOfOrder = new If();
			CValue highest = highestVal.select(getStateClassRef());
			
			ExprContext exprContext = newExprContext();
			exprContext.addVariable("highest", highest);
			exprContext.addVariable("current", incomingOrder);
			// Equal values are accepted; only a strictly smaller order value throws. On a throw,
			// highest is left unchanged.
			CExpr check = CValue.eval(ctxt, "current < highest", exprContext);
			Block outOfOrderBlock = ifOutOfOrder.addCondition(check.calculate(ctxt).toExternalExpression(ctxt));
			outOfOrderBlock.add(new Throw(
					OutOfOrderException.class,
					new FormatExpr("Tuples received out of order: {0} before {1}", highest.toExternalExpression(ctxt), incomingOrder.toExternalExpression(ctxt))));
			
			// Save current value as the new highest
			highestVal.select(getStateClassRef()).assignFrom(ifOutOfOrder.getElseBlock(), incomingOrder);
			ctxt.add(ifOutOfOrder);
			
	    }
	    
	    /**
	     * Generate code to remove the current tuple or skip it if necessary.
	     * The current tuple is removed if the incoming value from the other
	     * input exceeds the buffered value by more than size, or if it has
	     * timed out. It is skipped if the buffered value exceeds the incoming
	     * value by more than the other buffer's size.
	     * @param f the for-each loop to alter in
	     */
	    @Override
		protected void generateCheckRemove(ForEach f) {
	    	GenerationContext fContext = newGenerationContext(f);
			ExprContext ctxt = newExprContext();
			ctxt.addVariable("size", joinInfo.size.value());
			ctxt.addVariable("otherSize", joinInfo.otherSize.value());

			int index = joinInfo.typecheckInfo.getOrderOnIndex(joinInfo.input);
			CValue bufferedValue = tupleHolder.getValue(
			                            f.getVariable(), index);
            ctxt.addVariable("buffered", bufferedValue);
            
            // This is not this tuple, this is the tuple from the other input
			int otherInput = JoinTypecheckInfo.otherInput(joinInfo.input);
            int index1 = joinInfo.typecheckInfo.getOrderOnIndex(otherInput);
            // The value comes from the incoming tuple's arguments on the other port, not from this
            // buffer.
            CValue thisValue = getInputArgs(otherInput).getCValues()[index1];
            ctxt.addVariable("this", thisValue);
			
			// Drop buffered tuples that lag the other input's incoming order value by more than
			// size. For example, with size 10 and buffered 5, an incoming 16 gives 11 > 10 and
			// removes it, while an incoming 15 keeps it.
			String removeExpr = "this - buffered > size";
			
			if (joinInfo.typecheckInfo.hasTimeout()) {
				
				ctxt.addVariable("time",
						timeoutField.select(f.getVariable()));
				ctxt.addVariable("timeout", joinInfo.typecheckInfo.getTimeout());
				
				removeExpr += " || (time + timeout < now())";
			}
            Expr remove = CValue.eval(fContext, removeExpr, ctxt)
                        .asPrimitiveBool();
            
            If ifRemove = new If();
            fContext.add(ifRemove);
			IStmtContainer removeBlock = ifRemove.addCondition(remove);
			// The shared size counter is decremented before removeAndContinue ends this iteration.
			// Placed after it, the decrement would never run.
			removeBlock.add(new Op.PreDecr(sizeField.ref(getStateClassRef())));
			removeBlock.add(f.removeAndContinue(tupleHolderPool));
			
			// Skip, but keep, buffered tuples that run ahead of the incoming value by more than
			// otherSize. For example, with otherSize 10, buffered 30 and incoming 16 give 14 > 10,
			// so the predicate is not evaluated for that tuple.
			String skipExpr = "buffered - this > otherSize";
            Expr skip = CValue.eval(fContext, skipExpr, ctxt)
				.asPrimitiveBool();
            
            If ifSkip = new If();
            fContext.add(ifSkip);
			IStmtContainer skipBlock = ifSkip.addCondition(skip);
			skipBlock.add(new Continue());
	    }
	}

	@Override
	protected void generateForwards() {
		recursiveGuard = new FieldDecl(boolean.class, createName("recursive"),
				1, CG.literal(false));
        getStateClassDecl().add(recursiveGuard);
        recursiveHandlerGuard = new FieldDecl(boolean.class, createName("recursiveHandler"),
        		1, CG.literal(false));
        getStateClassDecl().add(recursiveHandlerGuard);
		
    	boolean managed = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();
        // In managed mode, queued runnables extend TransactionalMemory, so the queue is typed to
        // match.
        Type elementType = managed ? Type.forClass(TransactionalMemory.class) : Type.forClass(Object.class);
		recursiveQueue = generateLinkedListField(elementType, Optional.of("recursiveQueue"));
        getStateClassDecl().add(recursiveQueue);
		
		JoinTypecheckInfo ti = (JoinTypecheckInfo) getTypecheckInfo();
		
		JoinBuffer[] joinBuffers = new JoinBuffer[INPUT_COUNT];
		joinBuffers[0] = createJoinBuffer(ti.getLeftJoinBufferInfo());
		joinBuffers[1] = createJoinBuffer(ti.getRightJoinBufferInfo());
		
		for (int input = 0; input < INPUT_COUNT; ++input) {
			int otherInput = JoinTypecheckInfo.otherInput(input);
			
			GenerationContext genCtxt = newGenerationContext(input);
			
			// Check whether we're in recursive mode
			If recursiveCheck = new If();
			genCtxt.add(recursiveCheck);
			GenerationContext recursiveCase = genCtxt.push(
					recursiveCheck.addCondition(recursiveGuard.ref(getStateClassRef())));
			
			// In recursive mode we enqueue the inputs and runnables for later, and
			// run them in order.
			generateRecursiveCaseAndRunner(input, recursiveCase);
			
			// Now when we are not in recursive mode, we do the normal
			// processing and enqueuing of outputs.
			GenerationContext nonRecursiveCase = createGuardedTry(genCtxt.push(recursiveCheck.getElseBlock()), recursiveGuard.ref(getStateClassRef()));
			
			Expr th = joinBuffers[input].generateInitTupleHolder(nonRecursiveCase, getInputArgs(input).getCValues());
			// Join against the other input's buffer.
			joinBuffers[otherInput].generateJoin(nonRecursiveCase);
			// And insert the value to the buffer.
			joinBuffers[input].generateInsert(nonRecursiveCase, th);
			
			// Run the queued recursive inputs unless a handler is already running them
			If handleRecursiveBlock = new If();
			nonRecursiveCase.add(handleRecursiveBlock);
			// Only the outermost call drains the queue. A runnable that re-enters sees the handler
			// flag set, skips this block, and leaves draining to the call already in progress.
			Block recursiveHandler = handleRecursiveBlock.addCondition(Op.NOT(recursiveHandlerGuard.ref(getStateClassRef())));
			// Clear the recursive flag before draining the queue. Each queued runnable re-enters
			// the input method and must take the normal path rather than be queued again. This
			// still runs inside the outer guarded try, so its finally has not reset the flag yet.
			recursiveHandler.add(recursiveGuard.ref(getStateClassRef()).assign(CG.literal(false)));
			GenerationContext handlerCtxt = createGuardedTry(genCtxt.push(recursiveHandler), recursiveHandlerGuard.ref(getStateClassRef()));
			handlerCtxt.add(new StaticMethodCall(EvalUtil.class, "runAll", recursiveQueue.ref(getStateClassRef())));
		}
	}

	//create a field to store a linked list, optionally
	//with a name
    private FieldDecl generateLinkedListField(Type itemType, Optional<String> name) {
    	boolean isManaged = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();
    	String fieldName;
    	if (name.isPresent()) {
    		fieldName = createName(name.get());
    	} else {
    		fieldName = JaninoUtil.makeUniqueVariable("");
    	}
        Type type = Type.forClass(isManaged ? DtmLinkedList.class : LinkedList.class);
        Expr initializer;
        if (isManaged) {
            // A managed list is looked up or created under this state's path plus the field name,
            // so the same name resolves to the same list.
            Expr path = Op.SUM(
            		new MethodCall("getPath"),
            		CG.literal("."),
            		CG.literal(fieldName));
            Expr[] parameters = new Expr[] {
                new StaticMethodCall(
                		Type.forClass(Util.class),
                		"getClass",
                        new MethodCall(new This(), "getClass")
                                .call("getClassLoader"),
                        CG.literal(itemType.getName()),
                        CG.literal(0)),
                path,
                new MethodCall("getPartition")
            };
            initializer = new StaticMethodCall(type, "getOrCreate", parameters);
        } else {
            initializer = new New(type);
        }
        FieldDecl field = new FieldDecl(type, fieldName, 16);
        // The list is created in the state class constructor, not at the declaration.
        getStateClassDecl().getCtorMethodDecl().add(field.assign(initializer));
        
        if (isManaged) {
            Expr[] deleteParameters = new Expr[] {
                new FieldRef(
                    getItemGenerationContext()
                        .getAppgen()
                        .getTransactionalMemoryFieldRef(),
                    field.getName())
            };
            StaticMethodCall operation =
                new StaticMethodCall(DtmLinkedList.class, "delete", deleteParameters);
            // Managed lists are deleted at shutdown. insertFirst places the delete ahead of the
            // shutdown steps already present.
            getItemGenerationContext().getShutdownBlock().insertFirst(operation);
        }
		return field;
	}
    
    /**
     * Returns a generation context which is the surrounding try-finally block
     * of the provided context.
     * The finally block sets the field to false,
     * the try block sets the field to true at the beginning.
     * By using this method, one can guarantee that no matter how the surrounding
     * block ends, the field will be set to false at the end. This way, the field
     * can be accessed from code used later on in the method.
     * @param ctxt the original generation context to add the try-finally block to
     * @param field the variable to use as the guard
     * @return a generation context behaving like ctxt, assuming the field is true
     */
    private GenerationContext createGuardedTry(GenerationContext ctxt, VarDecl field) {
    	// The flag is set at the start of the try and cleared in the finally. This keeps it false
    	// afterwards even if the body throws.
    	Try recTry = new Try();
		recTry.getBlock().add(field.assign(CG.literal(true)));
		recTry.getFinallyBlock().add(field.assign(CG.literal(false)));
		ctxt.add(recTry);
		return ctxt.push(recTry.getBlock());
    }
    
    /**
     * This generates a runnable class for the given input port, and the supporting
     * code to enqueue it for later execution, and puts it in the given generation
     * context.  It generates an inner class for a runnable of all the required
     * state information, and enqueues an instance of that class in the
     * recursiveQueue.  The process of running the contents of the recursiveQueue
     * is generated in the main body of the method, not in the recursive check.
     * 
     * @param i The input port to generate code for
     * @param recursiveCase The generation context containing the case where we are already in a recursive state
     */
    private void generateRecursiveCaseAndRunner(int i, GenerationContext recursiveCase) {
    	// Generate class for the input values
    	boolean managed = getTypecheckInfo().getDataStorageMethod().isTransactionalMemory();
        DataClassGen inputHolder = DataClassCache.createSharedDataClass(getInputSchema(i), managed);
        // Generate an inner class for the runnable
        InnerClassDecl runnable = new InnerClassDecl(getClassDecl(),
        		getOperatorScopedName("Port_" + i + "_Runnable"), 9,
        		managed ? TransactionalMemory.class : Object.class);
        runnable.addImplements(Runnable.class);
        runnable.addComment("Runnable for " + getOperatorName() + " input port " + i);

        
        // Field holding the containing module
        FieldDecl module = runnable.addField(
        		getItemGenerationContext().getContainingModule().getType(),
        		"m_module", (b) -> b.withModifiers(ModifierBuilder::_final));
        // Field holding the input values
        FieldDecl inputField = inputHolder.FieldDecl("m_dc", 16, null);
        runnable.add(inputField);
        
        // The module reference in a managed runnable is held by reference.
        if(managed) {
        	module.addAnnotation(ByReference.class);
        }
        
        getClassDecl().add(runnable);
        
        VarDecl dcArg = new VarDecl(inputHolder.getType(), "dc");
        VarDecl modArg = new VarDecl(getItemGenerationContext().getContainingModule().getType(), "module");
        CtorMethodDecl ctor;
        if(managed) {
        	VarDecl path = new VarDecl(Type.STRING, "path");
        	VarDecl partition = new VarDecl(Type.STRING, "partition");
        	ctor = new CtorMethodDecl(runnable, 0, dcArg, modArg, path, partition);
        	// Managed runnables pass their path and partition to the TransactionalMemory
        	// superclass.
        	ctor.add(new CallConstructor.CallSuper(path, partition));
        }
        else
        	ctor = new CtorMethodDecl(runnable, 0, dcArg, modArg);
        ctor.add(inputField.assign(dcArg));
        ctor.add(module.assign(modArg));
        runnable.add(ctor);
        
        MethodDecl runMethod = new MethodDecl("run", 1, void.class, new VarDecl[0]);
        runnable.add(runMethod);
        
        // If we get an EvalException here, we have to generate a call
        // to our error ports.
        Try tryBlock = new Try();
        runMethod.add(tryBlock);
        VarDecl evalException = new VarDecl(EvalException.class);
		IStmtContainer catchStmt = tryBlock.addCatch(evalException);
		generateErrorCall(catchStmt, getOperator(), i, evalException, module);
		
        GenerationContext runCtxt = new GenerationContext(tryBlock.getBlock(), getClassDecl());
        
        CMethodDecl target = getInputMethod(i);
        VarDecl inputArg = inputField;
        if(managed)
        {
            // In managed mode, the input values are copied into a non-managed counterpart before
            // calling the input method.
            VarDecl dcCast = new VarDecl(inputHolder.getType(), "dcCast", inputField);
            runCtxt.add(dcCast);
            VarDecl nonManaged = new VarDecl(inputHolder.getNonManagedCounterPart(), "nonManaged", inputHolder.getNonManagedCounterPart().New());
            runCtxt.add(nonManaged);
            CExprList exprs = new CExprList(getInputArgs(i).getCValues());
            inputHolder.callSetFields(runCtxt, nonManaged, exprs);
            inputArg = nonManaged;
        }
        // Calls the module's own input method, so the deferred tuple passes the recursive-guard
        // check again.
        runCtxt.add(new MethodCall(module, target.getName(), inputArg));
        
        VarDecl inputs = inputHolder.newVarDecl(null).addTo(recursiveCase);
		CMethodArguments inputArgs = getInputArgs(i);
		CExprList exprs = new CExprList(inputArgs.getCValues());
		// Capture the current input values so the queued runnable can replay them later.
		inputHolder.callSetFields(recursiveCase, inputs, exprs);
		Expr instance;
		if (managed) {
			instance = new 
				New(runnable.getType(),
					inputs,
					new This(getItemGenerationContext().getContainingModule()
						.getType()),
					new MethodCall("getPathString"),
					new MethodCall("getPartitionString")
				);
		} else {
			instance = new
				New(runnable.getType(),
					inputs,
					new This(getItemGenerationContext().getContainingModule()
						.getType())
				);
		}
		// Runnables are appended at the tail, so queued inputs are replayed in arrival order.
		recursiveCase.add(recursiveQueue.ref(getStateClassRef()).call("addLast", instance));
    }


	@Override
	protected Expr setupSizeExpr() {
        // This field also backs the operator's size expression.
        sizeField = new FieldDecl(int.class, createName("size"), 1);
        getStateClassDecl().add(sizeField);
		return sizeField.ref(getStateClassRef());
	}
	
	private JoinBuffer createJoinBuffer(JoinBufferInfo joinInfo) {
		if (joinInfo.typecheckInfo.joinByTuples()) {
			return new TuplesJoinBuffer(joinInfo);
		} else if (joinInfo.typecheckInfo.joinByValues()) {
			return new ValuesJoinBuffer(joinInfo);
		}
		// Only join-by-tuples and join-by-values are supported; any other join-by type is rejected
		// here.
		throw new IllegalArgumentException(Msg.format(
        		Messages.getString("JoinGenerator.InvalidJoinByValueException"), Util.quote(joinInfo.typecheckInfo.getJoinByType())));
	}
}
