/*
 * Holds the parameters of a materialized-window operator as IR attribute objects: the window type,
 * window size, an optional value expression, a primary index, the storage method, a list of
 * secondary indexes and a shared flag. Each attribute is built from a static descriptor and tied
 * to the location given to the constructor. getOperatorParams exposes all of them as children in a
 * fixed order, and visit passes the object to the visitor's materialized-window callback. Getters
 * and setters forward to the attribute objects, so values can carry a source location through Loc
 * and LocatedString.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class WindowsParamsIr extends BaseOpParamsIr implements DataRefIdentified {

    /**
     * getDataRefId returns this constant, so every instance reports the same data-reference id
     * whatever its contents.
     */
    public static final String     TYPE               = "materializedwindow";

    /**
     * The descriptors are static and shared by every instance; required() marks type, window size
     * and storage method as mandatory, while the value expression has no such mark.
     */
    private static final EnumDesc<MaterializedWindowTypes> WINDOW_TYPE        = EnumDesc.create( "type", MaterializedWindowTypes.VALUE ).required();
    private static final Desc<String> WINDOW_SIZE       = new Desc<String>( "window-size" ).required();
    private static final Desc<String> VALUE_EXPR        = new Desc<String>( "value-expression" );
    private static final EnumDesc<StorageMethod>   STORAGE_METHOD     = EnumDesc.create( "storage-method",StorageMethod.HEAP ).required();
    private static final ListDesc<SecondaryIndexIr>                  SECONDARY_INDEX    = ListDesc.createParam( "index", SecondaryIndexIr.class );
    /**
     * SHARED defaults to false and is the only parameter here flagged as an XML attribute.
     */
    private static final Desc<Boolean>             SHARED             = new Desc<Boolean>( "shared", Boolean.FALSE ).xmlAttr();

    private final AttrEnum<MaterializedWindowTypes> type;
    private final AttrString windowSize;
    private final AttrString valueExpression;
    /**
     * The primary index is a PrimaryIndexIr object rather than a descriptor-backed attribute, so
     * it has no static descriptor of its own.
     */
    private final PrimaryIndexIr primaryKeyPartition;
    private final AttrEnum<StorageMethod> storageMethod;
    private final ListIrObjs<SecondaryIndexIr> secondaryKeyFields;
    private final AttrBool shared;

    /**
     * createNew and createEmpty both call the same constructor, so they produce identical objects.
     */
    public static WindowsParamsIr createNew( LocatedItem location ) {
        return new WindowsParamsIr( location );
    }

    public static WindowsParamsIr createEmpty( LocatedItem location ) {
        return new WindowsParamsIr( location );
    }

    /**
     * Every attribute is created with the same location that this object is given.
     */
    public WindowsParamsIr( LocatedItem location ) {
        super( location );
        this.type = new AttrEnum<MaterializedWindowTypes>( WINDOW_TYPE, location );
        this.windowSize = new AttrString( WINDOW_SIZE, location );
        this.valueExpression = new AttrString( VALUE_EXPR, location );
        this.primaryKeyPartition = new PrimaryIndexIr( location );
        this.storageMethod = new AttrEnum<StorageMethod>( STORAGE_METHOD, location );
        this.secondaryKeyFields = new ListIrObjs<SecondaryIndexIr>( SECONDARY_INDEX, location );
        this.shared = new AttrBool( SHARED, location );
    }

    @Override
    public List<? extends IrObj> getOperatorParams() {
        // The child order is fixed as type, size, value expression, primary index, storage method,
        // secondary indexes, shared; anything walking the children sees them in that order.
        return children( this.type, this.windowSize, this.valueExpression, this.primaryKeyPartition, this.storageMethod, this.secondaryKeyFields, this.shared );
    }

    @Override
    public <T extends Exception> void visit( IrVisitor<T> visitor ) throws T {
        visitor.acceptAppMaterializedWindowParams( this );
    }

    public Loc<StorageMethod> getStorageMethod() {
        return storageMethod.getLocated();
    }

    /**
     * This overload keeps the location carried by the caller's value; the overload below takes a
     * bare enum.
     */
    public void setStorageMethod( Loc<StorageMethod> storageMethod ) {
        this.storageMethod.set( storageMethod );
    }

    public void setStorageMethod( StorageMethod storageMethod ) {
        this.storageMethod.set( storageMethod );
    }

    /**
     * Returns the live list, so adding or removing entries changes this object's secondary indexes
     * directly.
     */
    public ListIrObjs<SecondaryIndexIr> getSecondaryKeyFields() {
        return this.secondaryKeyFields;
    }

    public Loc<MaterializedWindowTypes> getType() {
        return this.type.getLocated();
    }

    public void setType( Loc<MaterializedWindowTypes> type ) {
        this.type.set( type );
    }

    public void setType( MaterializedWindowTypes type ) {
        this.type.set( type );
    }

    public LocatedString getWindowSize() {
        return this.windowSize.getLocated();
    }

    public void setWindowSize( LocatedString windowSize ) {
        this.windowSize.set( windowSize );
    }

    public void setWindowSize( String windowSize ) {
        this.windowSize.set( windowSize );
    }

    public LocatedString getValueExpression() {
        return this.valueExpression.getLocated();
    }

    public void setValueExpression( LocatedString valueExpression ) {
        this.valueExpression.set( valueExpression );
    }

    public void setValueExpression( String valueExpression ) {
        this.valueExpression.set( valueExpression );
    }

    /**
     * Returns the same PrimaryIndexIr instance held in the field, typed as IndexIr, so callers
     * change the index in place.
     */
    public IndexIr primaryKeyPartition() {
        return this.primaryKeyPartition;
    }

    /**
     * Returns the attribute object itself rather than its boolean value, so callers read or set it
     * through AttrBool.
     */
    public AttrBool shared() {
        return this.shared;
    }
    
    @Override
    public String getDataRefId() {
        return TYPE;
    }
}
