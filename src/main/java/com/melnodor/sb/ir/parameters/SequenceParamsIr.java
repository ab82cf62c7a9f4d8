package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Parameters for SEQUENCE operator.
 */
public class SequenceParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
    public static final String TYPE = "sequence";

    /**
     * Required, and defaults to the empty string until setOutputField is called.
     */
    private static final Desc<String>
            FIELD_NAME = new Desc<String>("field-name", "").required();

    private final AttrString outputField;
    private final AttrStorageMethod storageMethod; 

    /**
     * Create a new <code>SequenceParamsIr</code> with all values set to null.
     */
    public static SequenceParamsIr createEmpty(LocatedItem creationLocation) {
        return new SequenceParamsIr(creationLocation);
    }
    
    /**
     * Create a new <code>SequenceParamsIr</code> with all values set to default values
     */
    public static SequenceParamsIr createNew(LocatedItem creationLocation) {
        // Builds exactly what createEmpty builds, so a new sequence operator gets nothing beyond
        // the descriptors' own defaults.
        return new SequenceParamsIr(creationLocation);
    }
    
    public SequenceParamsIr(LocatedItem creationLocation) {
        super(creationLocation);

        this.outputField = new AttrString(FIELD_NAME, creationLocation);
        this.storageMethod = new AttrStorageMethod(creationLocation);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> worker) throws T {
        worker.acceptSequenceParams(this);
    }
    
    @Override
    public List<? extends IrObj> getOperatorParams() {
        // The storage method is reported as an operator parameter after the field name.
        return children(outputField, storageMethod);
    }

    /**
     * Get the name of the field to which sequence numbers will be added.
     *
     * @return a string representing the name of the output field representing the sequence 
     */
    public LocatedString getOutputField() {
        return outputField.getLocated();
    }

    /**
     * Set the name of the field to which sequence numbers will be added.
     *
     * @param outputField a string representing the name of the output field representing the sequence
     */
    public void setOutputField(LocatedString outputField) {
        this.outputField.set(outputField);
    }
    
    /**
     * Set the name of the field to which sequence numbers will be added.
     *
     * @param outputField a string representing the name of the output field representing the sequence
     */
    public void setOutputField(String outputField) {
        this.outputField.set(outputField);
    }


    /**
     * Returns the live attribute, so storage-method changes made through it apply to this
     * operator.
     */
    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
}
