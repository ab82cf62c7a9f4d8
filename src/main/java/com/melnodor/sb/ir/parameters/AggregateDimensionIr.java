/*
 * Models one aggregate dimension as fourteen attribute objects: thirteen string settings and one
 * boolean. Each attribute is bound to a static descriptor that fixes its key and default. The
 * constructor creates every attribute at the node's location, getChildren exposes them in a fixed
 * order, and visit dispatches to the visitor's acceptAggregateDimension. Eleven of the settings
 * have a LocatedString getter plus two setters. The last three settings are reached only through
 * accessors that return the attribute object itself.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class AggregateDimensionIr extends BaseIr {
    /**
     * Descriptors are static and shared by every instance; only the per-instance attribute objects
     * hold values. The second constructor argument is the default.
     */
    private static final Desc<String> NAME = new Desc<String>("dimension-name", "");
    /**
     * TYPE is the only descriptor in this class marked required().
     */
    private static final Desc<String> TYPE = new Desc<String>("dimension-type", "").required();
    private static final Desc<String> VALUE = new Desc<String>("dimension-value", "");
    private static final Desc<String> OFFSET = new Desc<String>("dimension-offset", "");
    private static final Desc<String> ADVANCE = new Desc<String>("dimension-advance", "");
    private static final Desc<String> EMIT = new Desc<String>("dimension-emit", "");
    private static final Desc<String> PARTIAL = new Desc<String>("dimension-partial", "");
    private static final Desc<String> SIZE = new Desc<String>("dimension-size", "");
    /**
     * The five descriptors from here through EMIT_ALL_WINDOWS_EXPR are flagged with expr(), which
     * sets them apart from the plain string settings above.
     */
    private static final Desc<String> OPEN_PRED = new Desc<String>("dimension-open-predicate", "").expr();
    private static final Desc<String> CLOSE_PRED = new Desc<String>("dimension-close-predicate", "").expr();
    private static final Desc<String> EMIT_PRED = new Desc<String>("dimension-emit-predicate", "").expr();
    private static final Desc<String> CLOSE_ALL_WINDOWS_EXPR = new Desc<String>("dimension-close-all-predicate", "").expr();
    private static final Desc<String> EMIT_ALL_WINDOWS_EXPR = new Desc<String>("dimension-emit-all-predicate", "").expr();
    /**
     * The only non-string setting, defaulting to false.
     */
    private static final Desc<Boolean>EMIT_CLOSE_FIRST = new Desc<Boolean>("dimension-emit-close-first", false);
    
    /**
     * Each node builds its own attribute objects in the constructor, and the fields are final, so
     * they are never replaced after construction.
     */
    private final AttrString name;
    private final AttrString type;
    private final AttrString value;	
    private final AttrString advance;
    private final AttrString offset;
    private final AttrString emit;
    private final AttrString partialWin;
    private final AttrString size;
    private final AttrString openPred;
    private final AttrString closePred;
    private final AttrString emitPred;	
    private final AttrString closeAllWindowsExpr;
    private final AttrString emitAllWindowsExpr;
    private final AttrBool emitCloseFirst;
      


	/**
	 * All fourteen attributes start at the node's location holding their descriptor defaults; the
	 * constructor sets no values.
	 */
	public AggregateDimensionIr(LocatedItem location) {
		super(location);

	    name = new AttrString(NAME, location);
        type = new AttrString(TYPE, location);
        value = new AttrString(VALUE, location);	
        offset = new AttrString(OFFSET, location);
        advance = new AttrString(ADVANCE, location);
        emit = new AttrString(EMIT, location);
        partialWin = new AttrString(PARTIAL, location);
        size = new AttrString(SIZE, location);
        openPred = new AttrString(OPEN_PRED, location);
        closePred = new AttrString(CLOSE_PRED, location);
        emitPred = new AttrString(EMIT_PRED, location); 
        closeAllWindowsExpr = new AttrString(CLOSE_ALL_WINDOWS_EXPR, location);
        emitAllWindowsExpr = new AttrString(EMIT_ALL_WINDOWS_EXPR, location);
        emitCloseFirst = new AttrBool(EMIT_CLOSE_FIRST, location);
	}
	
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptAggregateDimension(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Child order differs from field order (offset comes before advance here), and anything
        // that walks the children sees this order.
        return children(name, type, value, offset, advance, emit, partialWin, size, 
            openPred, closePred, emitPred, closeAllWindowsExpr, emitAllWindowsExpr, emitCloseFirst);
    }

	/**
	 * Getters return the located value held by the attribute, not the attribute object. Each
	 * setter pair accepts a LocatedString or a plain String, and both forms delegate to the
	 * attribute's set.
	 */
	public LocatedString getName() {
	    return name.getLocated();
	}
	
    public void setName(LocatedString name) {
        this.name.set(name);
    }
    
    public void setName(String name) {
        this.name.set(name);
    }

    public LocatedString getType() {
        return type.getLocated();
    }

    public void setType(LocatedString type) {
        this.type.set(type);
    }
    
    public void setType(String type) {
        this.type.set(type);
    }
    
	public LocatedString getValue() {
	    return value.getLocated();
	}
	
    public void setValue(LocatedString value) {
        this.value.set(value);
    }
    
    public void setValue(String value) {
        this.value.set(value);
    }
    
	public LocatedString getAdvance() {
	    return advance.getLocated();
	}
	
    public void setAdvance(LocatedString advance) {
        this.advance.set(advance);
    }
    
    public void setAdvance(String advance) {
        this.advance.set(advance);
    }	
    
	public LocatedString getOffset() {
	    return offset.getLocated();
	}
	
    public void setOffset(LocatedString offset) {
        this.offset.set(offset);
    }
    
    public void setOffset(String offset) {
        this.offset.set(offset);
    }

	public LocatedString getEmit() {
	    return emit.getLocated();
	}
	
    public void setEmit(LocatedString emit) {
        this.emit.set(emit);
    }
    
    public void setEmit(String emit) {
        this.emit.set(emit);
    }
    
	public LocatedString getPartialWin() {
	    return partialWin.getLocated();
	}
	
    public void setPartialWin(LocatedString partialWin) {
        this.partialWin.set(partialWin);
    }
    
    public void setPartialWin(String partialWin) {
        this.partialWin.set(partialWin);
    }	
    
	public LocatedString getSize() {
	    return size.getLocated();
	}
	
    public void setSize(LocatedString size) {
        this.size.set(size);
    }
    
    public void setSize(String size) {
        this.size.set(size);
    }

	public LocatedString getOpenPred() {
	    return openPred.getLocated();
	}
	
    public void setOpenPred(LocatedString openPred) {
        this.openPred.set(openPred);
    }
    
    public void setOpenPred(String openPred) {
        this.openPred.set(openPred);
    }
    
	public LocatedString getClosePred() {
	    return closePred.getLocated();
	}
	
    public void setClosePred(LocatedString closePred) {
        this.closePred.set(closePred);
    }
    
    public void setClosePred(String closePred) {
        this.closePred.set(closePred);
    }
    
	public LocatedString getEmitPred() {
	    return emitPred.getLocated();
	}
	
    public void setEmitPred(LocatedString emitPred) {
        this.emitPred.set(emitPred);
    }
    
    public void setEmitPred(String emitPred) {
        this.emitPred.set(emitPred);
    }
    
    /**
     * These three have no getter/setter pair. Callers read and write through the returned
     * attribute, which is the same instance listed in getChildren.
     */
    public AttrString closeAllWindowsExpr() {
        return closeAllWindowsExpr;
    }
 
    public AttrString emitAllWindowsExpr() {
        return emitAllWindowsExpr;
    }
   
    public AttrBool emitCloseFirst() {
        return emitCloseFirst;
    }
}
