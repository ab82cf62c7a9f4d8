/*
 * Describes a query table's settings as a tree of attributes: a table-schema reference, source
 * type, storage method, three boolean flags, a connection path, a nested PreloadedData node and a
 * pointer to the delta stream port. getOperatorParams hands all nine to the base class; the
 * preload settings are grouped under one child whose own getChildren lists its five attributes.
 * Visitors reach the table through acceptQueryDataParams, while PreloadedData goes through
 * acceptBase. Data-reference code identifies every query table by the fixed id "querytable".
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * Parameters of a query table: its table schema, where its rows come from, where they are kept,
 * whether it is shared, replicated or emptied at start, rows preloaded at start, and its delta
 * stream.
 */
public class QueryDataParamsIr extends BaseOpParamsIr implements DataRefIdentified
{
    /**
     * Rows loaded into the table when it starts: none, text in the application, or a resource
     * file, as CSV, tab-separated or JSON.
     */
    public static class PreloadedData extends BaseIr
    {
        /**
         * Mode, format and header handling use enum types defined in QueryTypecheckInfo, so this
         * model and the typechecker draw on one set of values.
         */
        private static final EnumDesc<QueryTypecheckInfo.PreloadedMode> MODE =
            EnumDesc.create("preload-mode", QueryTypecheckInfo.PreloadedMode.EMPTY).noSerializeDefault();
        private static final EnumDesc<QueryTypecheckInfo.PreloadFormat> FORMAT =
            EnumDesc.create("preload-format", QueryTypecheckInfo.PreloadFormat.CSV).noSerializeDefault();
        /**
         * Unlike mode and format, this descriptor is created from the enum class rather than a
         * constant, and it is not marked noSerializeDefault.
         */
        private static final EnumDesc<QueryTypecheckInfo.PreloadHeaderHandling> HEADER =
            EnumDesc.create("preload-header", QueryTypecheckInfo.PreloadHeaderHandling.class);
        /**
         * Neither file nor text is required or marked as an expression.
         */
        private static final Desc<String> FILE = new Desc<String>("preload-file");
        private static final Desc<String> TEXT = new Desc<String>("preload-text");

        private final AttrEnum<QueryTypecheckInfo.PreloadedMode> preloadMode;
        private final AttrEnum<QueryTypecheckInfo.PreloadFormat> format;
        private final AttrEnum<QueryTypecheckInfo.PreloadHeaderHandling> headerHandling;
        private final AttrString fileForRows;
        private final AttrString textForRows;

        public PreloadedData(LocatedItem location)
        {
            super(location);
            preloadMode = new AttrEnum<QueryTypecheckInfo.PreloadedMode>(MODE, location);
            format = new AttrEnum<QueryTypecheckInfo.PreloadFormat>(FORMAT, location);
            headerHandling = new AttrEnum<QueryTypecheckInfo.PreloadHeaderHandling>(HEADER, location);
            fileForRows = new AttrString(FILE, location);
            textForRows = new AttrString(TEXT, location);
        }

        /**
         * No preloaded rows.
         */
        public static PreloadedData createEmpty()
        {
            // Built with Location.NOWHERE; each call gives a separate object with its own
            // attributes.
            return new PreloadedData(Location.NOWHERE);
        }

        @Override
        public List<? extends IrObj> getChildren()
        {
            // These five are the node's only children, so walkers reach the preload attributes
            // through this node rather than from the table directly.
            return children(preloadMode, format, headerHandling, fileForRows, textForRows);
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
        {
            // Dispatches to the visitor's acceptBase hook rather than a preload-specific one.
            visitor.acceptBase(this);
        }

        public AttrEnum<QueryTypecheckInfo.PreloadedMode> preloadMode() { return preloadMode; }
        public AttrEnum<QueryTypecheckInfo.PreloadFormat> format() { return format; }
        public AttrEnum<QueryTypecheckInfo.PreloadHeaderHandling> headerHandling() { return headerHandling; }
        public AttrString fileForRows() { return fileForRows; }
        public AttrString textForRows() { return textForRows; }
    }

    private static final EnumDesc<TableSourceType> SOURCE_TYPE =
        EnumDesc.create("source-type", TableSourceType.CONCRETE).noSerializeDefault();
    /**
     * Here the storage method is an enum attribute, while gather and iterate use an
     * AttrStorageMethod; this class does not implement IStorageMethodParamOwner.
     */
    private static final EnumDesc<StorageMethod> STORAGE_METHOD =
        EnumDesc.create("storage-method", StorageMethod.HEAP).noSerializeDefault();
    private static final Desc<Boolean> SHARED = new Desc<Boolean>("shared", false).noSerializeDefault();
    private static final Desc<Boolean> TRUNCATE = new Desc<Boolean>("truncate", false).noSerializeDefault();
    private static final Desc<Boolean> REPLICATED = new Desc<Boolean>("replicated", false).noSerializeDefault();
    /**
     * Like the preload file and text descriptors, this one has no second constructor argument and
     * is not marked required.
     */
    private static final Desc<String> CONNECTION_PATH = new Desc<String>("connection-path");

    private final TableSchemaReferenceIr tableSchemaRef;
    private final AttrEnum<TableSourceType> sourceType;
    private final AttrEnum<StorageMethod> storageMethod;
    private final AttrBool shared;
    private final AttrBool truncate;
    private final AttrBool replicated;
    private final AttrString connectionPath;
    private final PreloadedData preloadedData;
    private final ObjPtrIr<DeltaStreamPortIr> deltaStreamPort;

    public QueryDataParamsIr(LocatedItem location)
    {
        super(location);
        tableSchemaRef = new TableSchemaReferenceIr(location);
        sourceType = new AttrEnum<TableSourceType>(SOURCE_TYPE, location);
        storageMethod = new AttrEnum<StorageMethod>(STORAGE_METHOD, location);
        shared = new AttrBool(SHARED, location);
        truncate = new AttrBool(TRUNCATE, location);
        replicated = new AttrBool(REPLICATED, location);
        connectionPath = new AttrString(CONNECTION_PATH, location);
        preloadedData = new PreloadedData(location);
        // Created through the factory with the target class, so the pointer is typed to
        // DeltaStreamPortIr.
        deltaStreamPort = ObjPtrIr.create(location, DeltaStreamPortIr.class);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams()
    {
        // PreloadedData counts as one child here, and its five attributes are reached through its
        // own getChildren. A new table setting must be added to this list as well as to a field
        // and accessor.
        return Arrays.asList(tableSchemaRef, sourceType, storageMethod, shared, truncate, replicated,
                connectionPath, preloadedData, deltaStreamPort);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptQueryDataParams(this);
    }

    public TableSchemaReferenceIr tableSchemaRef() { return tableSchemaRef; }
    public AttrEnum<TableSourceType> sourceType() { return sourceType; }
    public AttrEnum<StorageMethod> storageMethod() { return storageMethod; }
    public AttrBool shared() { return shared; }
    public AttrBool truncate() { return truncate; }
    public AttrBool replicated() { return replicated; }
    public AttrString connectionPath() { return connectionPath; }
    public PreloadedData preloadedData() { return preloadedData; }
    public ObjPtrIr<DeltaStreamPortIr> deltaStreamPort() { return deltaStreamPort; }

    @Override
    public String getDataRefId()
    {
        // Same for every query table; distinct from "jdbc" and "lockset".
        return "querytable";
    }
}
