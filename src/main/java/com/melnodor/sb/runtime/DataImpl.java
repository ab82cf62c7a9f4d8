/*
 * Serves as the base of data constructs, either parsed from application IR or built directly. Only
 * parsed constructs keep their IR parameters and source location. By default a construct allows
 * its operators to be made parallel.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.util.LocatedString;

/**
 * Base of the data constructs. A construct parsed from an application file keeps its IR
 * parameters ({@link #getDataParams()}).
 */
public abstract class DataImpl extends ItemImpl implements Data {
    /**
     * Null for constructs built through the name-and-description constructor.
     */
    private final BaseIr dataParams;

    /** A construct parsed from the IR of an application file. */
    protected DataImpl(App app, DataConstructIr dataConstruct) {
        // Name and description come from the IR node, and its location is copied after the base
        // constructor runs.
        super(app, dataConstruct.name().getLocated(), dataConstruct.description().get());
        this.dataParams = dataConstruct.dataParams().get();
        setLocation(dataConstruct.getLocation());
    }

    /**
     * Leaves dataParams null and sets no location here.
     */
    protected DataImpl(App app, LocatedString name, String description) {
        super(app, name, description);
        this.dataParams = null;
    }

    /** @return the IR parameters the construct was parsed from, or null */
    public BaseIr getDataParams() {
        return dataParams;
    }

    /** Data constructs are shared safely between parallel regions unless a subclass says otherwise. */
    public boolean canBeTransformedIntoParallelOperator() {
        return true;
    }
}
