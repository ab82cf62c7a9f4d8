/*
 * Records how a module reference binds its ports and spreads tuples across instances, given a
 * multiplicity of SINGLE, CONCRETE or INTERFACE held in a MultiplicityIr. The constructors fix the
 * multiplicity and, for CONCRETE, a parallel count expression. buildInputMap and buildOutputMap
 * turn the reference's IR port bindings into port dispatch descriptors. Most descriptors pass
 * through addPort, whose visitor rejects dispatch kinds that the multiplicity does not allow
 * before appending to the shared descriptor list. getModuleParseContext later reads that list to
 * hand outer stream schemas and tables to the inner module's parse, and getConcreteModules
 * resolves each instance of an extension point and checks its stream schemas. preparseModule and
 * resolveSingleStreamCase fill in inner port names that were left unspecified.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.BaseReferenceIr;
import com.melnodor.sb.ir.ConstantIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.MultiplicityIr.MultiplicityType;
import com.melnodor.sb.ir.OutputPortIr;
import com.melnodor.sb.ir.TableExportIr;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App.AppAnnotation;
import com.melnodor.sb.runtime.ModuleParseContext.InterfaceMode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Owns one multiplicity IR and one ordered list of port descriptors; every check and every getter
 * below reads those two.
 */
public class ModuleDispatchDescriptor implements LocatedItem {

	/**
	 * Source of the multiplicity type, parallel key, count text, queue settings, inline concrete
	 * instances and extension point id; getLocation also reports its location.
	 */
	private MultiplicityIr multiplicity;
	/**
	 * Application-wide fallback used by getParallelRegionQueueStorageMethod; it is null when there
	 * is no application or when the three-argument-free constructors are used.
	 */
	private StorageMethod defaultModuleStorageMethod;
	/**
	 * Application-wide fallback for the data distribution policy; an empty value is treated as
	 * unset by getParallelRegionQueueDataDistributionPolicy.
	 */
	private String defaultDataDistributionPolicy;

	/**
	 * One method per concrete descriptor class, so a visitor must handle every kind; E lets a
	 * visitor throw a checked exception, as addPort does with TypecheckException.
	 */
	public interface PortDispatchVisitor<E extends Throwable> {
		void visitSingleton(SingletonStreamDispatch singletonStreamDispatch) throws E;
		void visitRoundRobin(RoundRobinStreamDispatch streamDispatch) throws E;
		void visitNumerical(NumericalStreamDispatch streamDispatch) throws E;
		void visitName(NameStreamDispatch nameStreamDispatch) throws E;
		void visitBroadcast(BroadcastStreamDispatch streamDispatch) throws E;
		void visitBasicOutput(BasicOutputStreamDispatch disp) throws E;
		void visitBasicInputTable(BasicInputTableDispatch disp) throws E;
		void visitBasicOutputTable(BasicOutputTableDispatch disp) throws E;
	}

	/**
	 * Returned by dispatchesWhat; getModuleParseContext and resolveSingleStreamCase branch on it.
	 */
	public enum PortType { INPUT_STREAM, OUTPUT_STREAM, INPUT_TABLE, OUTPUT_TABLE }
	
	/**
	 * Each constant's display name is loaded from the Messages bundle when the enum is
	 * initialized.
	 */
	public enum DispatchType {
		SIMPLE(Messages.getString("dispatchtype.simple")), //$NON-NLS-1$
		BROADCAST(Messages.getString("dispatchtype.broadcast")), //$NON-NLS-1$
		ROUND_ROBIN(Messages.getString("dispatchtype.roundrobin")), //$NON-NLS-1$
		NUMERICAL(Messages.getString("dispatchtype.numeric")), //$NON-NLS-1$
		NAME(Messages.getString("dispatchtype.name")); //$NON-NLS-1$
		private final String displayName;
		private DispatchType(String displayName) { this.displayName = displayName; }
		public String getDisplayName() { return displayName; }
	}

	/**
	 * Outer name is the stream or table in the containing application; inner name is the port
	 * inside the module. The inner name may be null until resolveSingleStreamCase fills it in.
	 */
	public static abstract class PortDispatchDescriptor { 
		private LocatedString outerName;
		private LocatedString innerName;
		public PortDispatchDescriptor(LocatedString outerName, LocatedString innerName) {
			this.outerName = outerName;
			this.innerName = innerName;
		}
		public LocatedString getOuterName() { return outerName; }
		public LocatedString getInnerName() { return innerName; }
		public abstract PortType dispatchesWhat();
		/**
		 * Each subclass calls the visitor method for its own class, so a visitor can act by
		 * concrete kind without instanceof checks.
		 */
		public abstract <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E;
		/**
		 * Meant to be called only once, to replace a null inner name; the assertion catches a
		 * second assignment when assertions are enabled.
		 */
		public void setInnerName(LocatedString nameInModule) {
			assert innerName == null;
			innerName = nameInModule;
		}
		/**
		 * Renders as outer then inner, for example "Quotes->In" for outer name Quotes and inner
		 * name In.
		 */
		@Override public String toString() { return outerName + "->" + innerName; } //$NON-NLS-1$
	}
	
	/**
	 * addPort accepts this kind for every multiplicity.
	 */
	public static class BasicOutputStreamDispatch extends PortDispatchDescriptor {
		public BasicOutputStreamDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}

		@Override
		public PortType dispatchesWhat() { return PortType.OUTPUT_STREAM; }
		
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitBasicOutput(this); }
	}

	/**
	 * Goes through addPort like every other stream binding; output streams are never rejected
	 * there.
	 */
	public void addOutputStreamDispatch(LocatedString outerName, LocatedString innerName) throws TypecheckException {
		addPort(new BasicOutputStreamDispatch(outerName, innerName));
	}
	
	/**
	 * addPort accepts input tables for every multiplicity.
	 */
	public static class BasicInputTableDispatch extends PortDispatchDescriptor {
		public BasicInputTableDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}

		@Override
		public PortType dispatchesWhat() { return PortType.INPUT_TABLE; }
		
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitBasicInputTable(this); }
	}
	
	/**
	 * addPort rejects this kind unless the multiplicity is SINGLE.
	 */
	public static class BasicOutputTableDispatch extends PortDispatchDescriptor {
		public BasicOutputTableDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}

		@Override
		public PortType dispatchesWhat() { return PortType.OUTPUT_TABLE; }
		
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitBasicOutputTable(this); }
	}
	
	/**
	 * Groups the five input stream strategies; all of them report INPUT_STREAM, so only the
	 * visitor tells them apart.
	 */
	public static abstract class InputStreamDispatch extends PortDispatchDescriptor {
		public InputStreamDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}
		@Override
		public PortType dispatchesWhat() { return PortType.INPUT_STREAM; }
	}
	
	/**
	 * Allowed by addPort only with SINGLE multiplicity.
	 */
	public static class SingletonStreamDispatch extends InputStreamDispatch {
		public SingletonStreamDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitSingleton(this); }
	}
	
	/**
	 * Picks a dispatch from the multiplicity alone. SINGLE gets a singleton. Otherwise an empty
	 * parallel key gives round robin, and a non-empty key gives numerical dispatch on that key,
	 * bound in ctxt.
	 */
	public void addInputStreamDispatch(LocatedString outerName, LocatedString innerName, ExprContext ctxt, String errorName) throws TypecheckException {
		InputStreamDispatch dispatch;
		if (getMultiplicityType() == MultiplicityType.SINGLE) {
			dispatch = new SingletonStreamDispatch(outerName, innerName);
		} else if (Util.isEmpty(multiplicity.parallelKey().getLocated())) {
			dispatch = new RoundRobinStreamDispatch(outerName, innerName);
		} else {
			// The key text is parsed unbound here; the NumericalStreamDispatch constructor binds
			// it against ctxt and checks its type.
			dispatch = new NumericalStreamDispatch(
					   outerName, innerName, 
					   ExprUtil.parseUnbound(multiplicity.parallelKey().getLocated()), 
					   ctxt, 
					   errorName);
		}
		// addPort can still reject the chosen dispatch if the multiplicity type does not allow it.
		addPort(dispatch);
	}

	/**
	 * Turns one IR input port into a descriptor. With no explicit dispatch type it uses the
	 * multiplicity-derived choice; otherwise it uses the explicit type and key. Any
	 * StreamBaseException is rethrown as a TypecheckException.
	 */
	public void addInputStreamDispatch(InputPortIr port, ExprContext ctxt, String errorName) throws TypecheckException {
		try {
			LocatedString outerName = port.stream().getLocated();
			LocatedString innerName = port.name().getLocated();
			// An unnamed port binds to the module stream of the same name, for example outer
			// stream Quotes with no name maps to inner Quotes.
			if (Util.isEmpty(innerName)) {
				innerName = outerName;
			}
			if (port.dispatch().isEmpty()) {
				addInputStreamDispatch(outerName, innerName, ctxt, errorName);
			} else {
				addInputStreamDispatch(
						ctxt,
						outerName, 
						innerName, 
						port.dispatch().getLocated(), 
						port.key().getLocated(),
						errorName
				);
			}
		} catch (StreamBaseException e) {
			// The error location is taken from the exception, or from the port when the exception
			// has none.
			throw new TypecheckException(LocUtil.coalesce(e, port), e);
		}
	}

	/**
	 * Builds the descriptor for an explicit dispatch type. SIMPLE, BROADCAST and ROUND_ROBIN must
	 * have no key. NUMERICAL and NAME need both a key and a context to bind it in.
	 */
	public void addInputStreamDispatch(
			ExprContext ctxt, 
			LocatedString outerName,
			LocatedString innerName, 
			Loc<DispatchType> dispatchType, 
			LocatedString key, 
			String errorName) throws TypecheckException {
		InputStreamDispatch dispatch;
		switch (Loc.unwrap(dispatchType)) {
		case SIMPLE: 
			dispatch = new SingletonStreamDispatch(outerName, innerName);
			// The key is checked after the descriptor is built, so a stray key fails before
			// addPort runs.
			expectNoKey(key);
			break;
		case BROADCAST:
			dispatch = new BroadcastStreamDispatch(outerName, innerName);
			expectNoKey(key);
			break;
		case ROUND_ROBIN:
			dispatch = new RoundRobinStreamDispatch(outerName, innerName);
			expectNoKey(key);
			break;
		case NUMERICAL:
			// A null context is a caller bug rather than user input, so it raises an unchecked
			// exception instead of a typecheck error.
			if (ctxt == null) {
				throw new RuntimeException("addInputStreamDispatch may only be called with a null ctxt when it is surely not NUMERICAL"); //$NON-NLS-1$
			}
			
			// The missing-key error points at the dispatch type, since no key location exists.
			if (Util.isEmpty(key)) {
				throw new TypecheckException(dispatchType, "Missing dispatch key for numerical dispatch"); //$NON-NLS-1$
			}
			dispatch = new NumericalStreamDispatch(
					outerName, 
					innerName, 
					ExprUtil.parseUnbound(key),
					ctxt,
					errorName);
			break;
		case NAME:
			if (ctxt == null) {
				throw new RuntimeException("addInputStreamDispatch may only be called with a null ctxt when it is surely not NAME"); //$NON-NLS-1$
			}
			
			if (Util.isEmpty(key)) {
				throw new TypecheckException(dispatchType, "Missing dispatch key for name dispatch"); //$NON-NLS-1$
			}
			dispatch = new NameStreamDispatch(
					outerName, 
					innerName, 
					ExprUtil.parseUnbound(key),
					ctxt,
					errorName);
			break;
		// Reached only if DispatchType gains a constant that has no case above.
		default: throw new RuntimeException("Out of options"); //$NON-NLS-1$
		}
		// addPort then checks the pairing, for example BROADCAST on a SINGLE module fails there.
		addPort(dispatch);
	}
	/**
	 * The error points at the key text itself.
	 */
	private static void expectNoKey(LocatedString key) throws TypecheckException {
		if (! Util.isEmpty(key)) {
			throw new TypecheckException(key, "Unexpected dispatch key for this dispatch type"); //$NON-NLS-1$
		}
	}

	/**
	 * Fails with a message such as "For NUMERICAL dispatch, multiplicity type must be CONCRETE;
	 * found SINGLE", where the allowed set is joined with " or ".
	 */
	private void requireMultiplicity(Loc<MultiplicityType> typ, EnumSet<MultiplicityType> allowed, DispatchType dispatchType) throws TypecheckException {
		if (! allowed.contains(Loc.unwrap(typ))) {
			throw new TypecheckException(typ, 
				MessageFormat.format("For {0} dispatch, multiplicity type must be {1}; found {2}",  //$NON-NLS-1$
					dispatchType, 
					Util.join(" or ", allowed),  //$NON-NLS-1$
					Loc.unwrap(typ)
				)
			);
		}
	}

	/**
	 * Allowed by addPort only with CONCRETE multiplicity.
	 */
	public static class RoundRobinStreamDispatch extends InputStreamDispatch {
		public RoundRobinStreamDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitRoundRobin(this); }
	}
	
	/**
	 * The key is bound against the outer stream's fields and must be coercible to int. It is
	 * stored as bound, with its own type, not coerced.
	 */
	public static class NumericalStreamDispatch extends InputStreamDispatch {
		private CExpr key;

		public NumericalStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr key, ExprContext ctxt, String errorName) throws TypecheckException {
			super(outerName, innerName);
			try {
				// A bind failure becomes a typecheck error that names errorName, for example "In
				// parallel key expression for input 2: ...".
				this.key = (CExpr)key.bindSingle(ctxt);
			} catch (ExprException e) {
				throw new TypecheckException(key, 
					MessageFormat.format("In parallel key expression for {0}: {1}",  //$NON-NLS-1$
						errorName,
						e.getMessage()
					)
				);
			}
			CType keyType = this.key.getType();
			// Any type that Coercer can turn into INT passes; others fail with the key text in the
			// message.
			if (! Coercer.canCoerce(keyType, CType.INT)) {
				throw new TypecheckException(key, Msg.format("Key expression \"{0}\" for {1} is not an integer", //$NON-NLS-1$
						key,
						errorName
					));
			}
		}

		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitNumerical(this); }

		public CExpr getKey() { return key; }
	}
	
	/**
	 * Allowed by addPort only with INTERFACE multiplicity. The key must be coercible to string.
	 */
	public static class NameStreamDispatch extends InputStreamDispatch {
		private final CExpr key;

		public NameStreamDispatch(LocatedString outerName, LocatedString innerName, SBExpr key, ExprContext ctxt, String errorName) throws TypecheckException {
			super(outerName, innerName);
			try {
				CExpr k = (CExpr)key.bindSingle(ctxt);
				CType keyType = k.getType();
				if (! Coercer.canCoerce(keyType, CType.STRING)) {
					throw new TypecheckException(key, Msg.format("Key expression \"{0}\" for {1} is not a string", //$NON-NLS-1$
						key,
						errorName
					));
				}
				// Unlike the numerical key, this one is stored already coerced, so getKey always
				// yields a STRING-typed expression.
				this.key = Coercer.coerce(k, CType.STRING);
			} catch (ExprException e) {
				throw new TypecheckException(key, 
						MessageFormat.format("In parallel key expression for {0}: {1}",  //$NON-NLS-1$
								errorName,
								e.getMessage()
						)
				);
			}
		}
		
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitName(this); }

		public CExpr getKey() { return key; }
	}
	
	/**
	 * Allowed by addPort with CONCRETE or INTERFACE multiplicity.
	 */
	public static class BroadcastStreamDispatch extends InputStreamDispatch {
		public BroadcastStreamDispatch(LocatedString outerName, LocatedString innerName) {
			super(outerName, innerName);
		}
		@Override
		public <T, E extends Throwable> void visit(PortDispatchVisitor<E> v) throws E { v.visitBroadcast(this); }
	}
	
	
	/**
	 * Kept in insertion order: addPort appends, and buildOutputMap appends output tables directly.
	 */
	private List<PortDispatchDescriptor> dispatchDescriptors;
	/**
	 * Set only when the multiplicity type is CONCRETE; null otherwise.
	 */
	private CExpr dataParallelCountExpr;

	/**
	 * Delegates with count 1 and no type, so the multiplicity becomes SINGLE (1 is not greater
	 * than 1), with no parallel key.
	 */
	public ModuleDispatchDescriptor(Location location) {
		this(false, 1, null, location, null);
	}
	
	/**
	 * Takes the storage and policy defaults from the application. For CONCRETE it parses the count
	 * in the application's expression context and checks it is an int. If the count can be
	 * evaluated statically, it must also be non-null and at least 1. Problems go to the errors
	 * collector rather than being thrown, so construction still completes.
	 */
	public ModuleDispatchDescriptor(EventFlowApplication app, MultiplicityIr multiplicity, TypecheckErrors errors) {
		// A generated module reference (table replication) has no EventFlow application
		this.defaultModuleStorageMethod = app == null ? null : app.getDefaultModuleStorageMethod();
		this.defaultDataDistributionPolicy = app == null ? null : app.getDataDistributionPolicy();
		this.multiplicity = multiplicity;
		
		this.dispatchDescriptors = new ArrayList<ModuleDispatchDescriptor.PortDispatchDescriptor>();
		dataParallelCountExpr = null;
		if (multiplicity.multiplicityType().get() == MultiplicityType.CONCRETE) {
			// app is dereferenced here, so a CONCRETE multiplicity requires a non-null
			// application.
			ExprContext ctxt = app.newExprContext();
			LocatedString countStr = multiplicity.getParallelCount();
			try {
				dataParallelCountExpr = ctxt.parse(countStr);
				// The int-type result is reused below to guard the Integer cast.
				boolean intType = CType.INT.canAssignFrom(dataParallelCountExpr.getType());
				errors.errorIfTrue(!intType, countStr, Msg.format("Multiplicity count {0} is of type {1} but must be an int",
						countStr, dataParallelCountExpr.getType()));
				// Need to check for null (dont know) and zero.
				if (dataParallelCountExpr.isStaticallyEvaluatable()) {
					try {
						Object obj = dataParallelCountExpr.getStaticValue();
						errors.errorIfTrue(obj == null, countStr, 
								"Multiplicity count {0} is null, must be a positive integer", countStr);
						// Casting only when the type is int avoids a ClassCastException on a value
						// of another type that was already reported.
						if (intType) {
							Integer count = (Integer)obj;
							errors.errorIfTrue(count != null && count < 1, countStr, 
									Msg.format("Multiplicity count {0} is less than 1, must be a positive integer", countStr));
						}
					} catch (EvalException e) {
						// Ignore: assume is a runtime error during eval.
					}
				}
			} catch (ExprException e) {
				errors.error(dataParallelCountExpr, e);
			}
		}
	}
	
	/**
	 * Builds a fresh multiplicity IR at generalLocation. A null type is derived from the count: 3
	 * gives CONCRETE with literal count 3, and 1 gives SINGLE with a null count. An explicit
	 * CONCRETE type with count 1 still gets literal 1.
	 */
	public ModuleDispatchDescriptor(boolean parallel, 
			int parallelCount, 
			LocatedString parallelKey, 
			LocatedItem generalLocation,
			Loc<MultiplicityType> type) {
		multiplicity = new MultiplicityIr(generalLocation);
		multiplicity.parallel().set(Loc.wrap(parallel, generalLocation));
		// With NONE here and no application default, getParallelRegionQueueStorageMethod returns
		// NONE for descriptors built this way.
		multiplicity.parallelRegionQueueStorageMethod().set(Loc.wrap(StorageMethod.NONE, generalLocation));
		if (type == null) {
			type = Loc.wrap(parallelCount > 1 ? MultiplicityType.CONCRETE : MultiplicityType.SINGLE, generalLocation);
		}
		multiplicity.multiplicityType().set(type);
		multiplicity.parallelKey().set(parallelKey);
		if (Loc.unwrap(type) == MultiplicityType.CONCRETE) {
			dataParallelCountExpr = CValue.literal(parallelCount);
		} else {
			dataParallelCountExpr = null;
		}
		
		dispatchDescriptors = new ArrayList<ModuleDispatchDescriptor.PortDispatchDescriptor>();
	}
	
	/**
	 * Appends without checking the name; duplicates are caught by checkConcreteInstances when the
	 * instances are read.
	 */
	public void addConcreteInstance(LocatedString name, LocatedString file, Params params) throws TypecheckException {
		multiplicity.concreteInstances().add(new ConcreteInstanceSpecIr(name, file, params.getMap()));
	}
	
	/**
	 * Throws on the second spec whose located name is already in the set, naming that instance in
	 * the message.
	 */
	private void checkConcreteInstances() throws TypecheckException {
		Set<LocatedString> foundNames = new HashSet<LocatedString>();
		for (ConcreteInstanceSpecIr spec : multiplicity.concreteInstances()) {
			if (foundNames.contains(spec.name().getLocated())) {
				throw new TypecheckException(spec.name(), MessageFormat.format("Extension point may only contain one instance named \"{0}\"", spec.getName())); //$NON-NLS-1$
			} else {
				foundNames.add(spec.name().getLocated());
			}
		}
	}
	
	/**
	 * With no extension point id, the inline instances are checked for duplicate names and
	 * returned by name. With an id, inline instances are forbidden and the contents come from the
	 * parse context for that id.
	 */
	public LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> getConcreteInstances(AppParseContext ctxt) throws TypecheckException {
		if (multiplicity.extensionPointId().getLocated() == null) {
			checkConcreteInstances();
			return multiplicity.concreteInstances().getNameMap();
		} else {
			if (! Util.isEmpty(multiplicity.concreteInstances())) {
				// The error location spans all the inline instances.
				throw new TypecheckException(Location.superSet(multiplicity.concreteInstances()),
						"Externally configured extension point must not have inline instances defined"); //$NON-NLS-1$
			} 
			return ctxt.getExtensionPointContents(multiplicity.extensionPointId().get());
			
		}
	}
	
	/**
	 * Returns the live list, not a copy, so callers see later additions and can alter it.
	 */
	public List<PortDispatchDescriptor> getPortDescriptors() {
		assert dispatchDescriptors != null;
		return dispatchDescriptors;
	}

	/**
	 * The assertion documents the precondition; with assertions off, a non-CONCRETE descriptor
	 * returns null.
	 */
	public CExpr getDataParallelCountExpr() {
		assert multiplicity.multiplicityType().get() == MultiplicityType.CONCRETE;
		return dataParallelCountExpr;
	}

	public LocatedString getDataParallelKey() {
		return multiplicity.parallelKey().getLocated();
	}
	
	public MultiplicityType getMultiplicityType() {
		return multiplicity.multiplicityType().get();
	}
	
	public boolean isParallel() {
		return multiplicity.parallel().get();
	}
	
	/**
	 * Uses the multiplicity's own method unless it is null or NONE, then the application default,
	 * then NONE; for example own NONE with an application default returns that default.
	 */
	public StorageMethod getParallelRegionQueueStorageMethod() {
		StorageMethod sm = multiplicity.parallelRegionQueueStorageMethod().get();
		if (sm != null && sm != StorageMethod.NONE) {
			return sm;
		}
		
		return (defaultModuleStorageMethod == null ? StorageMethod.NONE : defaultModuleStorageMethod);
	}
	
	/**
	 * A non-null own policy is returned as is, even if empty. Only a null own policy falls back to
	 * the application default, and an empty default becomes null.
	 */
	public String getParallelRegionQueueDataDistributionPolicy() {
		String policy = multiplicity.parallelRegionQueueDataDistributionPolicy().get();
		if (policy == null) {
			// the application holds an unset policy as ""
			return Util.isEmpty(defaultDataDistributionPolicy) ? null : defaultDataDistributionPolicy;
		}
		return policy;
	}
	
	/** Returns -1 if the value has not been set */
	public int getParallelRegionQueueInitialBufferSize() {
		Integer val = multiplicity.parallelRegionQueueInitialBufferSize().get();
		return val == null ? -1 : val;
	}
	
	/** Returns -1 if the value has not been set */
	public int getParallelRegionQueueMaxBufferSize() {
		Integer val = multiplicity.parallelRegionQueueMaxBufferSize().get();
		return val == null ? -1 : val;
	}
	
	/** Returns -1 if the value has not been set */
	public int getParallelRegionQueueMaxOutstandingTuples() {
		Integer val = multiplicity.parallelRegionQueueMaxOutstandingTuples().get();
		return val == null ? -1 : val;
	}
	
	/** Returns -1 if the value has not been set */
	public int getParallelRegionQueueMaxProcessingBatchSize() {
		Integer val = multiplicity.parallelRegionQueueMaxProcessingBatchSize().get();
		return val == null ? -1 : val;
	}
	
	/**
	 * Returned as stored; null when the multiplicity does not set it.
	 */
	public String getParallelRegionQueueWaitStrategy() {
		return multiplicity.parallelRegionQueueWaitStrategy().get();
	}
	
	/**
	 * Always null in this class.
	 */
	public String getNameOverride() {
		return null;
	}
	
	/**
	 * SINGLE maps to SIMPLE and INTERFACE to BROADCAST. Any other type maps to NUMERICAL, located
	 * at the key, when a key exists, else to ROUND_ROBIN. The key test here is for null only,
	 * while the multiplicity-based addInputStreamDispatch tests for emptiness.
	 */
	public Loc<DispatchType> getDefaultDispatchType() {
		Loc<DispatchType> ret;
		switch (getMultiplicityType()) {
		case SINGLE: ret = Loc.wrap(DispatchType.SIMPLE, getLocation()); break;
		case INTERFACE: ret = Loc.wrap(DispatchType.BROADCAST, getLocation()); break;
		default:
			if (getDataParallelKey() != null) {
				ret = Loc.wrap(DispatchType.NUMERICAL, getDataParallelKey());
			} else {
				ret = Loc.wrap(DispatchType.ROUND_ROBIN, getLocation());
			}
			break;
		}
		return ret;
	}

	/**
	 * Maps each module input name to the outer stream feeding it and registers a dispatch for each
	 * input port, then adds input tables. The returned map keeps ports first, then tables, in
	 * iteration order.
	 */
	public Map<LocatedString, LocatedString> buildInputMap(LocatedString refName, BaseReferenceIr ref, EventFlowApplication app, Map<LocatedString, Relation> inputTables) throws StreamBaseException {
		LinkedHashMap<LocatedString, LocatedString> inputMap = new LinkedHashMap<LocatedString, LocatedString>();
		int i = 0;
		for (InputPortIr inputPort : ref.inputPorts()) {
			
			LocatedString nameInModule = inputPort.name().getLocated();
			LocatedString streamNameInThisApp = inputPort.stream().getLocated();
			// put returns the previous binding, so a non-null result means two ports target the
			// same module input.
			if (inputMap.put(nameInModule, streamNameInThisApp) != null) {
				throw new TypecheckException(inputPort, 
					Msg.format(Messages.getString("App.ModuleRef.DuplicateInputBindingException"), //$NON-NLS-1$
						refName, 
						nameInModule
					)
				);
			}
			Stream streamInThisApp = app.getStream(streamNameInThisApp);
			// A new context per port means a dispatch key binds only to the fields of the stream
			// feeding that port.
			ExprContext outerContext = new ExprContext(app.getTypecheckEnv()); 
			outerContext.addFieldReferences(streamInThisApp);
			// Incremented before use, so error messages count from "input 1".
			++i;
			addInputStreamDispatch(inputPort, outerContext, "input " + i); //$NON-NLS-1$
		}

		//Add the input tables
		for (Map.Entry<LocatedString, Relation> ent : inputTables.entrySet()) {
			inputMap.put(ent.getKey(), ent.getValue().getLocatedName());
			// The relation's name is the outer side and the map key is the inner side, matching
			// the descriptor convention.
			addPort(new BasicInputTableDispatch(ent.getValue().getLocatedName(), ent.getKey()));
		}

		return inputMap;
	}
	
	/**
	 * Registers output stream and exported table bindings. The local map is used only to detect
	 * two bindings to the same module name; streams and tables share it, so a stream and a table
	 * with the same inner name also collide.
	 */
	public void buildOutputMap(LocatedString refName, BaseReferenceIr ref, EventFlowApplication app, App subApp) throws StreamBaseException {
		LinkedHashMap<LocatedString, LocatedString> outputMap = new LinkedHashMap<LocatedString, LocatedString>(); 
		for (OutputPortIr outputPort : ref.outputPorts()) {
			LocatedString nameInModule = outputPort.name().getLocated();
			LocatedString streamNameInThisApp = outputPort.stream().getLocated();
			Stream streamInThisApp = app.getStream(streamNameInThisApp);
			if (streamInThisApp == null) {
				// A missing outer stream is created with no schema; the cast selects the String
				// overload of addStream.
				app.addStream(streamNameInThisApp, (String) null);
			}
			if (outputMap.put(nameInModule, streamNameInThisApp) != null) {
				throw new TypecheckException(outputPort, 
					Msg.format(Messages.getString("App.ModuleRef.DuplicateOutputBindingException"), //$NON-NLS-1$
						refName, 
						nameInModule, 
						ref.file().getLocated()
					)
				);
			}
			
			addPort(new BasicOutputStreamDispatch(streamNameInThisApp, nameInModule));
		}
		
		for (TableExportIr tableExport : ref.tableExports()) {
			// Checks the reference IR's multiplicity, and does so for each export, so any export
			// on a non-SINGLE reference fails.
			switch (ref.multiplicity().multiplicityType().get()) {
			case INTERFACE:
			case CONCRETE: {
				throw new TypecheckException(tableExport, 
					Msg.format("Unable to export table(s).  Module reference \"{0}\" does not have multiplicity \"single\"", refName) //$NON-NLS-1$
				);
				}
			case SINGLE:
			default:
				LocatedString nameInModule = tableExport.name().getLocated();
				// An empty alias keeps the module's table name in the outer application.
				LocatedString tableNameInThisApp = tableExport.alias().getLocated();
				if (Util.isEmpty(tableNameInThisApp)) {
					tableNameInThisApp = nameInModule;
				}
				// An exported table may not shadow a table the outer application already has.
				if (app.getTable(tableNameInThisApp) != null) {
					throw new TypecheckException(tableExport, MessageFormat.format("Cannot override table {0} already present in app", tableNameInThisApp)); //$NON-NLS-1$
				} else {
					AppQueryTable tableInModule = subApp.getTable(nameInModule);
					if (tableInModule == null) {
						throw new TypecheckException(
								nameInModule,
								Msg.format(
										"Cannot re-export table {0}: a table of that name does not appear in the module", //$NON-NLS-1$
										nameInModule));
					} else {
						// The outer application gets an unbound shared import table that uses the
						// module table's storage method.
						ImportQueryTable iqt = ImportQueryTable.createUnboundImportTable(tableNameInThisApp, app, tableInModule.getStorageMethod(), TableVisibility.SHARED, app.getErrors());
						app.addData(iqt);
					}
				}
				if (outputMap.put(nameInModule, tableNameInThisApp) != null) {
					throw new TypecheckException(tableExport, 
							Msg.format(Messages.getString("App.ModuleRef.DuplicateOutputBindingException"), //$NON-NLS-1$
									refName, 
									nameInModule, 
									ref.file().getLocated()
									)
							);
				} else {
					// Added directly rather than through addPort; the multiplicity switch above
					// has already ruled out the cases addPort would reject.
					dispatchDescriptors.add(new BasicOutputTableDispatch(tableNameInThisApp, nameInModule));
				}
			}

		}
	}

	
	/**
	 * Adds a port dispatch descriptor and checks that it is allowed for the module's multiplicity settings.
	 * @param port the descriptor to add
	 * @throws TypecheckException if the dispatch type is inconsistent with the multiplicity
	 */
	public void addPort(PortDispatchDescriptor port) throws TypecheckException {
		// The allowed pairs are as follows. Output streams and input tables are always accepted.
		// Output tables are accepted only when the multiplicity is not INTERFACE or CONCRETE.
		// Broadcast needs CONCRETE or INTERFACE. Numerical and round robin need CONCRETE.
		// Singleton needs SINGLE, and name dispatch needs INTERFACE.
		port.visit(new PortDispatchVisitor<TypecheckException>() {
			@Override public void visitBasicInputTable(BasicInputTableDispatch disp) throws TypecheckException {}
			@Override public void visitBasicOutput(BasicOutputStreamDispatch disp) throws TypecheckException { }
			@Override public void visitBasicOutputTable(BasicOutputTableDispatch disp) throws TypecheckException { 
				switch (getMultiplicityType()) {
				case INTERFACE: throw new TypecheckException(disp.getInnerName(), 
						MessageFormat.format("Cannot bind output table {0}; extension points do not support output tables", disp.getInnerName())); //$NON-NLS-1$
				case CONCRETE: throw new TypecheckException(disp.getInnerName(), 
						MessageFormat.format("Cannot bind output table {0}; modules with multiple instances do not support output tables", disp.getInnerName())); //$NON-NLS-1$
				default:
				}
			}
			@Override public void visitBroadcast(BroadcastStreamDispatch disp) throws TypecheckException { 
				requireMultiplicity(multiplicity.multiplicityType().getLocated(), 
						EnumSet.of(MultiplicityType.CONCRETE, MultiplicityType.INTERFACE),
						DispatchType.BROADCAST);
			}
			@Override public void visitNumerical(NumericalStreamDispatch disp) throws TypecheckException { 
				requireMultiplicity(multiplicity.multiplicityType().getLocated(), 
						EnumSet.of(MultiplicityType.CONCRETE),
						DispatchType.NUMERICAL);
			}
			@Override public void visitRoundRobin(RoundRobinStreamDispatch disp) throws TypecheckException { 
				requireMultiplicity(multiplicity.multiplicityType().getLocated(), 
						EnumSet.of(MultiplicityType.CONCRETE),
						DispatchType.ROUND_ROBIN);
			}
			@Override public void visitSingleton(SingletonStreamDispatch disp) throws TypecheckException { 
				requireMultiplicity(multiplicity.multiplicityType().getLocated(), 
						EnumSet.of(MultiplicityType.SINGLE),
						DispatchType.SIMPLE);
			}
			@Override public void visitName(NameStreamDispatch nameStreamDispatch) throws TypecheckException {
				requireMultiplicity(multiplicity.multiplicityType().getLocated(),
						EnumSet.of(MultiplicityType.INTERFACE),
						DispatchType.NAME);
			}
		});
		// Appended only after the visitor returns, so a rejected descriptor never enters the list.
		dispatchDescriptors.add(port);
	}

	/**
	 * The full variant: outer stream schemas are looked up and checked.
	 */
	public ModuleParseContext getModuleParseContext(App outerApp, Params moduleParams, ModuleParseContext.InterfaceMode mode, Map<String, ConstantIr> constOverrides) throws StreamBaseException {
		return getModuleParseContext(outerApp, moduleParams, mode, false, constOverrides);
	}
	
	/**
	 * Gathers, keyed by inner name, the outer schema for each input stream and the outer relation
	 * for each input table. It then builds the module's parse context with them, passing 2 when
	 * parallel and 0 otherwise. Output descriptors contribute nothing.
	 */
	private ModuleParseContext getModuleParseContext(App outerApp, Params moduleParams, ModuleParseContext.InterfaceMode mode, boolean forPreparse, Map<String, ConstantIr> constOverrides) throws StreamBaseException {

		Map<LocatedString, Schema> overriddenInputStreamSchemas = new HashMap<LocatedString, Schema>();
		Map<LocatedString, Relation> inputTables = new HashMap<LocatedString, Relation>();

		for (PortDispatchDescriptor pdd : dispatchDescriptors) {

			switch (pdd.dispatchesWhat()) {
			case INPUT_STREAM: {
				// During preparse, input stream schemas are skipped, but input tables are still
				// looked up.
				if (!forPreparse) {
					Stream outerStream = outerApp.getStream(pdd.getOuterName());
					if (outerStream.getSchema() == null) {
						throw new TypecheckException(pdd.getOuterName(),
								Msg.format("Stream \"{0}\" does not have a schema defined", outerStream.getName())); //$NON-NLS-1$
					}
					// Keyed by inner name so the module sees the outer schema under its own port
					// name.
					overriddenInputStreamSchemas.put(pdd.getInnerName(), outerStream.getSchema());
				}
				break;
			}
			case INPUT_TABLE:
			{
				Relation outerRel = outerApp.getTable(pdd.getOuterName());
				if (outerRel.getSchema() == null) {
					throw new TypecheckException(pdd.getOuterName(),
							Msg.format("Table \"{0}\" does not have a schema defined", outerRel.getName())); //$NON-NLS-1$
				}
				inputTables.put(pdd.getInnerName(), outerRel);
				break;
			}
			default:
			}

		}

		/*
		 * At this point, we have identified both the input streams available
		 * to the module and the schemas bound for these streams.  Create a
		 * new ParseContext to be used when recursively parsing the module.
		 */
		return new ModuleParseContext(
				outerApp, 
				outerApp.getContainerScopeParams(), 
				moduleParams, 
				overriddenInputStreamSchemas,
				inputTables,
				constOverrides,
				mode,
				isParallel() ? 2 : 0);
	}

	/**
	 * Resolves each concrete instance into an App, keyed by instance name in order. Each instance
	 * is checked to match the requested hygiene, and the outer schema of each overridden input
	 * stream must map onto the instance's stream.
	 */
	public LinkedHashMap<String, App> getConcreteModules(App inApp, ModuleParseContext ctxt, boolean hygienic, IProgressMonitor monitor) throws StreamBaseException {
		LinkedHashMap<LocatedString, ConcreteInstanceSpecIr> instances = getConcreteInstances(inApp.getAppParseContext());
		// No instances yields an empty map without touching the progress monitor.
		if (Util.isEmpty(instances)) {
			return new LinkedHashMap<String, App>();
		}
		LinkedHashMap<String, App> ret = new LinkedHashMap<String, App>();
		// One unit of work per instance; each resolve gets a child of one unit.
		SubMonitor progress = SubMonitor.convert(monitor, instances.size());
		for (LocatedString name : instances.keySet()) {
			Params params = new Params(instances.get(name).getParams());
			// Each instance gets its own parameters but shares the containing context's table and
			// constant overrides. Schema overrides are left empty; schemas are checked against the
			// outer ones after resolving.
			ModuleParseContext newContext = new ModuleParseContext(
					ctxt.getContainingApplication(),
					ctxt.getContainingApplication().getContainerScopeParams(),
					params,
					new HashMap<LocatedString, Schema>(),
					ctxt.getTableOverrides(),
					ctxt.getConstantOverrides(),
					InterfaceMode.NORMAL,
					isParallel() ? 2 : 0
			);
			LocatedString file = instances.get(name).getModule();

			App inner;
			try {
				inner = inApp.resolveModule(
						file, 
						newContext,
						progress.newChild(1));
				ret.put(Loc.unwrap(name), inner);
			} catch (TypecheckException e) {
				// The error is relocated to the instance's file reference, keeping the inner
				// location as a reference.
				throw new TypecheckException(file.getLocation().withLocationReference(e.getLocation()), e);
			}
			
			// get schemas from surrounding app and type-check stream bindings
			EnumSet<CoercionOptions> options = EnumSet.noneOf(CoercionOptions.class);
			// Hygienic instances permit flat-to-raw capture when mapping schemas.
			if (inner.hasAnnotation(AppAnnotation.HYGIENIC)) {
				options.add(CoercionOptions.CAPTURE_FLAT_TO_RAW);
			}

			// For example, hygienic true and an instance without the annotation reports "Instance
			// f is not hygienic. All instances in this extension point must be hygienic to match
			// the interface."
			if (inner.hasAnnotation(AppAnnotation.HYGIENIC) != hygienic) {
				throw new StreamBaseException(getLocation(), 
						Msg.format("Instance {0} is {1}hygienic.  All instances in this extension point must {2}be hygienic to match the interface.", //$NON-NLS-1$
								file,
								hygienic ? "not " : "", //$NON-NLS-1$ //$NON-NLS-2$
								hygienic ? "" : "not "	 //$NON-NLS-1$ //$NON-NLS-2$
								)
				 );
			}
			// An overridden stream that this instance does not declare is skipped, so instances
			// may use a subset of the interface's inputs.
			for (LocatedString streamName : ctxt.getSchemaOverrides().keySet()){
				Stream innerStream = inner.getStream(streamName);
				if (innerStream == null) {
					continue;
				}
				
				// The instance's own schema is passed as the fallback when no override applies.
				Schema outerSchema = ctxt.getSchemaOverride(streamName, innerStream.getSchema());

				// note that names here don't do a lot; only used in error msg
				FieldMapUtil.map(
						name.getLocation(), 
						outerSchema, 
						"the extension point's input port",  //$NON-NLS-1$
						innerStream.getSchema(),
						MessageFormat.format("the inner stream {0}", streamName), //$NON-NLS-1$
						options, 
						ctxt.getCapturedSchemaBindings()
				);
			}
		}
		
		return ret;
	}
	/**
	 * Resolves the module for typechecking at a stage before all the needed
	 * information for typing the module may have been collected.  Failures to
	 * resolve the module are silently dropped.
	 * @param outer the containing App for this reference
	 * @param fileName The name of the file containing the dynamically included module.
	 */
	public void preparseModule(App outer, LocatedString fileName, Params moduleParams) throws StreamBaseException {
		// Resolves with forPreparse true, so outer stream schemas that may not exist yet are not
		// required, and with no constant overrides.
		App module;
		try {
			module = outer.resolveModule(fileName, 
					getModuleParseContext(outer, moduleParams, InterfaceMode.NORMAL, true, Collections.<String, ConstantIr>emptyMap()),
					new NullProgressMonitor());
		} catch (StreamBaseException ex) {
			// preparse is not critical to correct typecheck
			return;
		}
		// Reached only when resolution succeeded; it may still throw if an inner name cannot be
		// inferred.
		resolveSingleStreamCase(module);
	}

	/* When there is a unique source or target of the type
	 * indicated by the dispatch descriptor, repair a null name by taking the
	 * only option.  E.g. an input dispatch descriptor with an empty inner
	 * stream name will become one with the name set to the only option
	 * available in the dynamic module.
	 */
	void resolveSingleStreamCase(App module) throws TypecheckException {
		// For each descriptor with a null inner name, looks for explicit, non-generated module
		// streams of the same direction. A second match and no match are both errors.
		for (PortDispatchDescriptor portDescriptor : dispatchDescriptors) {
			LocatedString nameInModule = portDescriptor.getInnerName();
			if (nameInModule == null) {
				boolean done = false;
				for (Stream s : module.streams()) {
					if (! s.isInternallyGenerated()) {
						if ((s.isExplicitInputStream() && portDescriptor.dispatchesWhat() == PortType.INPUT_STREAM) ||
								(s.isExplicitOutputStream() && portDescriptor.dispatchesWhat() == PortType.OUTPUT_STREAM)) {
							// A second candidate means the name cannot be inferred, so the
							// descriptor is left unresolved and an error is raised.
							if (done) {
								throw new TypecheckException(getLocation(), "Inner stream name may only be unspecified if there is only one option"); //$NON-NLS-1$
							} else {
								nameInModule = s.getLocatedName();
								done = true;
							}
						}
					}
				}
				// Table descriptors never match a stream, so they reach this error; the message
				// says "output" for every kind other than input stream.
				if (nameInModule == null) {
					throw new TypecheckException(getLocation(), Msg.format("Module {0} contains no {1} streams", //$NON-NLS-1$
							module.getFilename(),
							portDescriptor.dispatchesWhat() == PortType.INPUT_STREAM ? "input" : "output")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The inner name was null on entry, so setInnerName's assertion holds.
				portDescriptor.setInnerName(nameInModule);
			}
		}
	}

	/**
	 * All errors that the descriptor raises about itself use this location.
	 */
	@Override
	public Location getLocation() { return multiplicity.getLocation();	}

	/**
	 * Setting an id makes getConcreteInstances take instances from the parse context and forbid
	 * inline ones.
	 */
	public void setExtensionPointId(LocatedString extensionPointId) {
		multiplicity.extensionPointId().set(extensionPointId);
	}
	
	public LocatedString getExtensionPointId() {
		return multiplicity.extensionPointId().getLocated();
	}
}
