/*
 * Generates the code for a sort operator that buffers incoming tuples in a heap and emits them in
 * order. Each tuple is copied into a pooled holder whose first two fields are the order-by value
 * and an arrival counter, followed by the input fields, and the holder is pushed onto a heap. When
 * the range is a count, whatever non-null holder push returns is output at once. When the range is
 * a value, holders are popped and output while the bottom value minus the interval is at least the
 * top value. With group-by, a map from group key to heap gives each group its own heap.
 * Transactional-memory storage swaps in the Dtm heap and map classes, which are fetched by path
 * and partition and deleted at shutdown.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.ObjectPoolGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.ClassLiteralRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FixedSizeHeap;
import com.melnodor.sb.runtime.Pool;
import com.melnodor.sb.runtime.VariableSizedHeap;
import com.melnodor.sb.runtime.dtm.DtmFixedSizeHeap;
import com.melnodor.sb.runtime.dtm.DtmMap;
import com.melnodor.sb.runtime.dtm.DtmVariableSizedHeap;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BSortGenerator extends OpGenerator {
	private static final boolean NO_FREES = false;
	/** Guess how much you might need for non-numeric order by (values)
	 * if fixed size (numeric) heap keys, then don't need to allocate
	 * (more than user provides anyway). */
	private static final int INITIAL_VAR_HEAP_SIZE = 100;

	/**
	 * Set only when the operator groups; otherwise it stays null and no group key is built.
	 */
	private DataClassGen groupByKeyClass;

	/** Classes for Map -> Heap map organized by groupByKeyClass and heapClass */
	private FieldDecl groupBy;

	/** Push onto this heap */
	private VarDecl heap;

	/** Generated class cached on dataclass Map */
	private TupleHolderClass tupleHolderClass;

	/** The part that is removed from the heap and output */
	private ObjectPoolGenerator tupleHolderPool;

	/**
	 * Count of holders currently buffered. Generated code increments it for each accepted tuple
	 * and decrements it for each output. It is created by setupSizeExpr, and generateForwards
	 * relies on that having happened first.
	 */
	private FieldDecl sizeField;


	private class TupleHolderClass {
		private final int sortFieldCount;
		private final DataClassGen dc;

		public TupleHolderClass(ClassDecl outerClass, String name,
				List<CFieldDecl> sortFields, List<CFieldDecl> dataFields, boolean managed) {
			// Sort fields come first and data fields follow, so index 0 is the order-by value and
			// the input fields start at sortFieldCount.
			dc = DataClassCache.createSharedDataClass(CUtil.toCTypes(Util.concat(sortFields, dataFields)), managed);
			sortFieldCount = sortFields.size();
		}

		/**
		 * @param instance Instance of the TupleHolderClass from which the sort value
		 * should be retrieved.
		 * @param sortIndex Index of the desired sort field, starting at 0 and increasing
		 * up to sortFieldCount-1.
		 * @return the sort value of the selected instance
		 */
		public CValue getSortValue(Expr instance, int sortIndex) {
			return dc.getValue(instance, sortIndex);
		}

		/** @param instance instance of the TupleHolderClass from which data values
		 * should be retrieved, i.e. those from the bsort schema, but omitting the
		 * system-defined sort fields.
		 * @return data values of the selected instance
		 */
		public CValue[] getDataValues(Expr instance) {
			// With two sort fields and a five-field schema there are seven values, so this returns
			// indices 2 through 6.
			return dc.getValues(instance, sortFieldCount, dc.getValueCount()-sortFieldCount);
		}

		public DataClassGen getDataClass() {
			return dc;
		}
	}

	@Override
	protected void generateForwards() {
		BSortTypecheckInfo ti = (BSortTypecheckInfo) getTypecheckInfo();
		boolean isManaged = ti.getDataStorageMethod().isTransactionalMemory();
		// The output has the same schema as input 0, because sorted tuples are passed through
		// unchanged.
		Schema outputSchema = getInputSchema(0);

		if (ti.doGroupBy()) {
			groupByKeyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupBy()), isManaged);
		}

		// Index 0 of each holder stores the order-by value and index 1 stores the arrival number
		// taken from counterField.
		CFieldDecl mergeField = new CFieldDecl(getLocation(), ti.getOrderOn().getType(), 0);
		CFieldDecl counterCField = new CFieldDecl(getLocation(), CType.INT, 0);

		List<CFieldDecl> sortFields = Arrays.asList(mergeField, counterCField);
		tupleHolderClass = new TupleHolderClass(
				getClassDecl(),
				createName("TupleHolder"),
				sortFields, CUtil.toFieldDecls(0, outputSchema.getFields()), isManaged);
		tupleHolderPool = addPool(tupleHolderClass.getDataClass(), getOperatorName()+"_Pool",
				CompilerProperties.getInstance().CACHE.BSORT_POOL_ROWS,
				Pool.Concurrent.OFF);

		// The heap field starts as null. With group-by it is reassigned to the current group's
		// heap for each tuple; otherwise the constructor assigns it once.
		FieldDecl heapField = new FieldDecl(getHeapClass(ti, isManaged), createName("heap"), 2, CG.Null);
		getClassDecl().add(heapField);

		heap = heapField;
		if (ti.doGroupBy()) {
			groupBy = new FieldDecl(getMapClass(isManaged), createName("groupBy"), 16);
			getClassDecl().add(groupBy);
			getClassDecl().getCtorMethodDecl().add(groupBy.assign(getMapInitializer(groupBy, isManaged)));
		}

		GenerationContext gc = newGenerationContext(INPUT(0));
		CValue sort = ti.getOrderOn().calculate(newGenerationContext(INPUT(0)));
		debug(gc, "sortvalue={0}", sort);

		If ifNull = new If();
		gc.add(ifNull);
		Block isNull = ifNull.addCondition(sort.nullExpr());
		debug(isNull, "discarding null order by value");
		// A tuple whose order-by value is null leaves before the counter, pool or size are
		// touched, so it is neither counted nor buffered.
		isNull.add(BREAK);//really discard this bad tuple

		if (ti.doGroupBy()) {
			VarDecl groupByKey = groupByKeyClass.newVarDecl("groupByKey");
			Class<?> heapKlass = getHeapClass(ti, isManaged);
			gc.add(groupByKey);
			groupByKeyClass.callSetFields(newGenerationContext(INPUT(0)), groupByKey.ref(), ti.getGroupBy());
			// The group's heap is looked up by key. If it is missing, a new heap is created and
			// stored in the map under that key.
			gc.add(heap.assign(groupBy.ref().call("get", groupByKey.ref()).cast(heapKlass)));
			If ifstmt = new If();
			gc.add(ifstmt);
			IStmtContainer notSeenBlock = ifstmt.addCondition(new Op.Equal(heap.ref(), CG.Null));
			notSeenBlock.add(heap.assign(getHeapInitializer(ti, heap, isManaged)));
			notSeenBlock.add(groupBy.ref().call("put", groupByKey.ref(), heap.ref()));
			gc.add(groupByKey.ref().call("delete"));
		} else {
			getClassDecl().getCtorMethodDecl().add(heap.assign(getHeapInitializer(ti, heap, isManaged)));
		}

		FieldDecl counterField = new FieldDecl(int.class, createName("counter"), 0, CG.literal(0));
		getClassDecl().add(counterField);
		gc.add(new Op.PreIncr(counterField.ref()));

		DataClassGen dc = tupleHolderClass.getDataClass();
		// Holders come from the pool and are returned with free only after their data has been
		// output.
		Expr holder = tupleHolderPool.alloc(gc, NO_FREES);
		CExprList exprs = new CExprList();
		exprs.add(sort);
		exprs.add(CValue.simple(CType.INT, counterField.ref()));
		CMethodArguments inputArgs = getInputArgs(0);
		Util.addAll(exprs, inputArgs.getCValues());
		// Values are set in the holder's field order: sort value, counter, then input values.
		tupleHolderClass.dc.callSetFields(gc, holder, exprs);
		debug(gc, "tupleHolder={0}", holder);
		gc.add(new Op.PreIncr(sizeField));
		// In count mode the heap's capacity is the integer range, and push hands back a holder to
		// output or null.
		if (!ti.isByValue()) {
			VarDecl output = dc.cast(gc, heap.call("push", holder));
			debug(gc, "output={0}", output);
			If ifOutput = new If();
			gc.add(ifOutput);
			Block outputBlock = ifOutput.addCondition(new Op.NotEqual(output, CG.Null));
			GenerationContext ogc = gc.push(outputBlock);
			ogc.add(new Op.PreDecr(sizeField));
			callOutputs(ogc, OUTPUT(0), tupleHolderClass.getDataValues(output));
			tupleHolderPool.free(outputBlock, output);
		} else if (ti.isByValue()) {
			gc.add(heap.call("push", holder));
			//only need to check the current top and bottom here! if other 
			//values can be popped then they must have been popped 
			//and discarded at some earlier time.
			final VarDecl top = dc.cast(gc, heap.call("getTop"));
			// Top and bottom are read only after the push, so the new tuple can itself become the
			// bottom that triggers output.
			final VarDecl bottom = dc.cast(gc, heap.call("getBottom"));
			ExprContext ctxt = newExprContext();
			ctxt.addVariable("interval", ti.getRange().value());
			ctxt.addVariable("top", tupleHolderClass.getSortValue(top, 0));
			ctxt.addVariable("bottom", tupleHolderClass.getSortValue(bottom, 0));
			// Example: with interval 10, top 5 and bottom 15, 15 - 10 >= 5 holds, so the top is
			// popped and output. If the next top is 8, 5 >= 8 fails and the loop stops. Bottom is
			// not re-read inside the loop.
			CWhile w = new CWhile("bottom - interval >= top", ctxt);
			gc.add(w);
			VarDecl output = dc.cast(w, heap.call("pop"));
			debug(w, "output={0}", output);
			If ifPoppedNull = new If();
			w.add(ifPoppedNull);
			// Leaves the loop if pop yields nothing.
			IStmtContainer nullBlock = ifPoppedNull.addCondition(new Op.Equal(output, CG.Null));
			nullBlock.add(new Break());
			If ifOutput = new If();
			w.add(ifOutput);
			Block outputBlock = ifOutput.addCondition(new Op.NotEqual(output, CG.Null));
			outputBlock.add(new Op.PreDecr(sizeField));
			callOutputs(gc.push(outputBlock), OUTPUT(0), tupleHolderClass.getDataValues(output));
			tupleHolderPool.free(outputBlock, output);
			// Top is refreshed after each pop so that the loop condition compares against the new
			// smallest buffered value; a null top ends the loop.
			w.add(top.assign(heap.call("getTop").cast(dc.getType())));
			If ifTopNull = new If();
			w.add(ifTopNull);
			IStmtContainer topNullBlock = ifTopNull.addCondition(new Op.Equal(top, CG.Null));
			topNullBlock.add(new Break());
			debug(w, "current top={0}", top);
		}
	}
	
	/**
	 * The heap class is chosen from two flags: storage (transactional memory or plain) and mode
	 * (by value or by count). By-value uses the variable-sized heap and by-count uses the
	 * fixed-size heap.
	 */
	private Class<?> getHeapClass(BSortTypecheckInfo ti, boolean isManaged) {
		Class<?> heapClass;
		if(isManaged)
			heapClass = ti.isByValue() ? DtmVariableSizedHeap.class : DtmFixedSizeHeap.class;
		else
			heapClass = ti.isByValue() ? VariableSizedHeap.class : FixedSizeHeap.class;
		
		return heapClass;
	}
	
	private Class<?> getMapClass(boolean isManaged) {
		return isManaged ? DtmMap.class : HashMap.class;
	}
	
	private Expr getHeapInitializer(BSortTypecheckInfo ti, VarDecl field, boolean isManaged) {
		Class<?> heapClass = getHeapClass(ti, isManaged);

		int initialSize;
		if (ti.isByValue()) {
			initialSize = INITIAL_VAR_HEAP_SIZE;
		} else {
			// Count mode requires an integer interval, because its value becomes the fixed heap
			// size.
			assert ti.getRange() instanceof Interval.IntInterval : ti.getRange();
			initialSize = ((Interval.IntInterval)ti.getRange()).getIntValue();
		}

		Expr initializer;
		if(isManaged) {
			// Managed structures are identified by the operator's path string, a dot and the field
			// name, together with the partition string, so getOrCreate can find an existing
			// instance.
			Expr path = Op.SUM(new MethodCall("getPathString"), CG.literal("."), CG.literal(field.getNameIfDefined()));
			Expr[] parameters = new Expr[] { path, new MethodCall("getPartitionString"), CG.literal(initialSize) };
			initializer = new StaticMethodCall(heapClass, "getOrCreate", parameters);
		} else {
			initializer = new New(heapClass, new Expr[] { CG.literal(initialSize) });
		}
		
		// Managed heaps are deleted in the shutdown block. The same step runs for each initializer
		// built, which covers each group's heap as well as the single heap.
		if(isManaged) {
			StaticMethodCall operation = new StaticMethodCall(field.getType(), "delete", field.ref());
			getItemGenerationContext().getShutdownBlock().add(operation);
		}
		
		return initializer;
	}
	
	private Expr getMapInitializer(VarDecl field, boolean isManaged) {
		Class<?> mapClass = getMapClass(isManaged);
		
		Expr initializer;
		if(isManaged) {
			Expr path = Op.SUM(new MethodCall("getPathString"), CG.literal("."), CG.literal(field.getNameIfDefined()));
			// The managed map is also given the heap's class literal, which the plain HashMap does
			// not need.
			Expr[] parameters = new Expr[] { new ClassLiteralRef(heap.getType()), path, new MethodCall("getPartitionString") };
			initializer = new StaticMethodCall(mapClass, "getOrCreate", parameters);
		} else {
			initializer = new New(mapClass);
		}
		
		if(isManaged) {
			StaticMethodCall operation = new StaticMethodCall(field.getType(), "delete", field.ref());
			getItemGenerationContext().getShutdownBlock().add(operation);
		}
		
		return initializer;
	}
	
	@Override protected Expr setupSizeExpr() {
		sizeField = new FieldDecl(int.class, createName("size"), 0);
		getClassDecl().add(sizeField);
		// The returned expression reads the size field through this, so the size can be read on
		// the generated operator instance.
		return sizeField.ref(new This(getClassDecl().getType()));
	}
}
