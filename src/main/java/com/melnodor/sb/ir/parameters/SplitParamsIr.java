package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Parameters for the Split operator.
 */
public class SplitParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "split";

    /**
     * Marked as an expression, so the count is stored as expression text and need not be a literal
     * number.
     */
    private static final Desc<String>
            OUTPUT_COUNT = new Desc<String>("output-count", "").required().expr();

    private final AttrString outputCount;

    /**
     * Create a new <code>SplitParamsIr</code> with default values.
     * <code>getOutputCount</code> will return the expression "2".
     */
    public static SplitParamsIr createNew(LocatedItem creationLocation) {
        SplitParamsIr splitParams =  new SplitParamsIr(creationLocation);
        // New operators start with the expression "2", while createEmpty leaves the descriptor
        // default, the empty string.
        splitParams.outputCount.set("2");
        return splitParams;
    }

    public static SplitParamsIr createEmpty(LocatedItem creationLocation) {
        return new SplitParamsIr(creationLocation);
    }

    public SplitParamsIr(LocatedItem creationLocation) {
        super(creationLocation);

        this.outputCount = new AttrString(OUTPUT_COUNT, creationLocation);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> worker) throws T {
        worker.acceptSplitParams(this);
    }
    
    @Override
    public List<? extends IrObj> getOperatorParams() {
        return children(outputCount);
    }

    /**
     * Get the output count expression of this Split operator.
     *
     * @return the output count expression
     */
    public LocatedString getOutputCount() {
        return outputCount.getLocated();
    }

    /**
     * Set the output count expression of this Split operator.
     *
     * @param outputCount the output count expression
     */
    public void setOutputCount(LocatedString outputCount) {
        this.outputCount.set(outputCount);
    }
    
    public void setOutputCount(String outputCount) {
        // The wrapped string has no source location.
        setOutputCount(LocatedString.wrap(outputCount));
    }
}
