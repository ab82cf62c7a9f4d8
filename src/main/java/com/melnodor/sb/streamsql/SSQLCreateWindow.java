package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;
import java.util.Optional;

/**
 * Encapsulates information about an SSQL create window statement. It will
 * register itself with an application as a window.
 * 
 */
public class SSQLCreateWindow extends SSQLStatement {

	/**
	 * This is the actual java object this statement represents
	 */
	private final Window spec;

	/**
	 * If this statement is just a reference to defined window, this is the name
	 * being reference
	 */
	private final LocatedString windowReferenceString;

	public SSQLCreateWindow(App app, LocatedString name,
		Loc<WindowTypes> type, SBExpr size, SBExpr advance, Boolean isPartial)
			throws SSQLException, ExprException {
		// currItem tracks which expression is being checked, so errors point at either the size or
		// the advance.
		LocatedItem currItem = (LocatedItem) size;
		try {
			LocatedString sizeValue = size == null ? null : LocatedString.wrap(size.getStringRep(), size);
			
			String advanceStr = advance == null ? null : advance.getStringRep();
			
			// An advance written as "null" (any case) means no advance.
			LocatedString advanceValue = advanceStr == null || advanceStr.equalsIgnoreCase("null") ? null
					: LocatedString.wrap(advanceStr, advance);
			ExprContext intervalCtxt = app.newExprContext();
			// The window is registered before the values are checked because checkIntervalValue
			// reads the window type from spec.
			spec = app.addWindow(name, type,sizeValue, advanceValue);
			checkIntervalValue(sizeValue, intervalCtxt);
			// The error target switches to advance before the advance is checked.
			currItem = (LocatedItem) advance;
			checkIntervalValue(advanceValue, intervalCtxt);
			// A null isPartial leaves the window's partial setting unchanged.
			if (null != isPartial) spec.setPartial(isPartial);
		} catch (StreamBaseException e) {
			throw new SSQLException(e, currItem);
		}
		// The statement's location spans the name, type, size and advance together.
		this.setLocation(Location.superSet(name, type, size, advance));
		windowReferenceString = name;
	
	}

	/**
	 * Creates a new windspec reference
	 * @param app
	 * @param otherWindow
	 * @throws SSQLException
	 */
	public SSQLCreateWindow(App app, LocatedString otherWindow) throws SSQLException {
		// No new window is created; this statement shares the window already defined under that
		// name, so the setters below modify it.
		this.windowReferenceString = otherWindow;
		this.spec = app.getWindow(otherWindow);
		if (this.spec == null) {
			throw new SSQLException(
					MessageFormat.format("Could not find window {0}", otherWindow),
					otherWindow);
		}
		this.setLocation(otherWindow.getLocation());
	}

	/**
	 * makesure the value is parsable as appropriate.
	 * @param value
	 * @param ctxt
	 * @throws ExprException
	 * @throws EvalException
	 * @throws TypecheckException
	 */
	private void checkIntervalValue(LocatedString value, ExprContext ctxt)
			throws ExprException, EvalException, TypecheckException {
		/*
		 * Parse the value as the type the window type expects.
		 */
		if (value == null)
			return;
		else
			switch (this.getType().getValue()) {
			case TIME:
				// The expression is built only so that its parse throws on text that is invalid
				// for the window type.
				new IntervalExpr(ctxt, value, Optional.empty(), CType.TIMESTAMP);
				break;
			// TUPLE values must parse as INT intervals; VALUE values are not parsed here.
			case TUPLE:
				new IntervalExpr(ctxt, value, Optional.empty(), CType.INT);
			case VALUE:
				break;
			default:
				throw new TypecheckException(this.getType(),Msg.format("Unknown window type: \"{0}\"", String.valueOf(this.getType())) );
			}
	}

	public void setValidAlways(boolean validAlways) {
		this.spec.setValidAlways(validAlways);
	}

	/**
	 * @param offset
	 * @throws TypecheckException 
	 * @throws ExprException 
	 */
	public void setOffset(SBExpr offset) throws ExprException, TypecheckException {
		this.spec.setOffset(LocatedString.wrap(offset.getStringRep(), offset));
	}

	/**
	 * @return the name of the window this statement refers to
	 */
	public LocatedString getWindowName() {return windowReferenceString;}
	
	/**
	 * @param timeout
	 * @throws TypecheckException 
	 * @throws ExprException 
	 */
	public void setTimeout(LocatedString timeout) throws TypecheckException, ExprException {
		this.spec.setTimeout(timeout);
	}

	public void setEmitInterval(SBExpr uses) {
		this.spec.setEmitInterval(uses);
	}
	
	/**
	 * Check to see if the emit interval is set.
	 * 
	 * @return {@code true}, if and only if an emit interval has been set.
	 */
	public boolean isEmitIntervalSet(){ return null!=this.spec.getEmitInterval();}
	
	public void setEmitPredicate(SBExpr pred) {
		this.spec.setEmitPredicate(pred);
	}

	/**
	 * Check to see if the emit predicate is set.
	 * 
	 * @return {@code true}, if and only if an emit predicate has been set.
	 */
	public boolean isEmitPredicateSet(){ return null!=this.spec.getEmitPredicate();}
	
	public void setOpen(SBExpr open) {
		this.spec.setOpen(open);
	}

	/**
	 * Check to see if the open predicate is set.
	 * 
	 * @return {@code true}, if and only if an open predicate has been set.
	 */
	public boolean isOpenSet(){ return null!=this.spec.getOpen();}
	
	public void setClose(SBExpr close) {
		this.spec.setClose(close);
	}

	/**
	 * Check to see if the close predicate is set.
	 * 
	 * @return {@code true}, if and only if an close predicate has been set.
	 */
	public boolean isCloseSet(){ return null!=this.spec.getClose();}
	
	public void setByValueField(LocatedString field) {
		this.spec.setByValueField(field);
	}

	public void addPartitionAttribute(LocatedString attr) {
		this.spec.addPartitionAttribute(attr);
	}
	
	@Override
	public SSQLStatement setLocationFrom(AST root) 
	{
		super.setLocationFrom(root);
		// The window takes the statement's location so that its errors point at this statement.
		this.spec.setLocation(getLocation());
		return this;
	}
	
	@Override
	public void modifyApp(SSQLApplication app)
		throws StreamBaseException
	{
		// Nothing more is added here; the window was registered with the app in the constructor.
		super.modifyApp(app);
	}
	
	/**
	 * @return the type
	 */
	public Loc<WindowTypes> getType() {
		return this.spec.getType();
	}

	/**
	 * @return the spec
	 */
	public Window getWindow() {
		return spec;
	}
	
}
