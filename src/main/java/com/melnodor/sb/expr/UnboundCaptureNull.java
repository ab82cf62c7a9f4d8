/*
 * Unbound leaf for "@name()". Binding ignores the context and produces a captured value of a
 * capture type named after name, whose current value is always null.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;

import java.util.Collections;
import java.util.List;

public class UnboundCaptureNull extends UnboundExpr {
    private final LocatedString name;
    public UnboundCaptureNull(LocatedString name) throws ExprException {
        super(name.getLocation(), Collections.<SBExpr>emptyList());
        this.name = name;
    }
    
    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // An anonymous subclass supplies the text form and the null value; the capture type is
        // built from the unwrapped name.
        return new CCapturedValue(getLocation(), new CCaptureType(Loc.unwrap(name)), CG.Null) {
            @Override
            protected String getStringRepImpl() {
                return "@" + LocUtil.unwrap(UnboundCaptureNull.this.name) + "()";
            }
            
            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) {
                return null;
            }
        };
    }
    
    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return "@" + LocUtil.unwrap(name) + "()";
    }
    
    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // There are no children, so the given list is ignored and a fresh node with the same name
        // is returned.
        return new UnboundCaptureNull(this.name);
    }
}
