/*
 * Registers a query table for a CREATE TABLE statement. modifyApp picks a source type: a
 * definition with no schema is an unbound submodule import, an input-marked one is an input table,
 * a connection parameter makes an externally connected table, and anything else is concrete.
 * Visibility comes from isOutput and whether the scope is PUBLIC, so makeOutputTable,
 * makeInputTable and setScope must be called before modifyApp. The table is added to the
 * application and marked replicated when the replicated parameter is true.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableSourceDefinition;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

/**
 * Encapsulates information about an SSQL CREATE TABLE component.
 *
 * 
 */
public class SSQLCreateTable extends SSQLStatement 
{
    private final LocatedString name;
    private final SSQLTableDefinition tableDef;
    /**
     * These two are not final; they are set after construction by makeOutputTable and setScope.
     */
    private boolean isOutput;
    
    private com.melnodor.sb.runtime.Module.Scope scope;
    
    public SSQLCreateTable(LocatedString name, SSQLTableDefinition tdef)
    {
        this.name = name;
        this.tableDef = tdef;
    }

    public LocatedString getName() 
    {
        return this.name;
    }
    
    @Override 
    public void modifyApp(SSQLApplication app) throws StreamBaseException 
    {
        super.modifyApp(app);
        
        AppQueryTable qt;
        SSQLParameterList params = this.tableDef.getParams();
        
        SSQLParameterPair connectionParam = null;
        if (params != null)
        {
        	connectionParam = params.get("connection");
        }
        // Visibility is computed once, before the branches; for example, an output table with
        // PUBLIC scope calls fromSharedExposed(true, true).
        TableVisibility visibility = TableVisibility.fromSharedExposed(isOutput, this.scope == com.melnodor.sb.runtime.Module.Scope.PUBLIC);
        TableSourceType sourceType;
        if (!this.tableDef.isDefined())
        {
            // Table definition without a schema is ok only if it's marked as a
            // submodule parameter (import).
            
            sourceType = TableSourceType.SUBMODULE;
            
            // A connection needs a schema because the CONNECTION branch builds the table from the
            // row schema and keys.
            if (connectionParam != null)
            {
                throw new SSQLException(Msg.format("Externally connected table {0} requires a schema", this.name),
                                        getLocation());
            }
        }
        else
        {
            // Input is tested first, so an input-marked table that also has a connection parameter
            // is treated as INPUT.
            if (this.tableDef.isInput())
                sourceType = TableSourceType.INPUT;
            else if (connectionParam != null)
                sourceType = TableSourceType.CONNECTION;
            else
                sourceType = TableSourceType.CONCRETE;
        }
        
        TypecheckErrors errors = app.getErrors();

        switch (sourceType)
        {
        case SUBMODULE:
            assert !this.tableDef.isDefined() && connectionParam == null;
            //no schema is known for an unbound import table
            
            qt = ImportQueryTable.createUnboundImportTable(this.name, app,
                                                           StorageMethod.HEAP, visibility, errors);
            break;
        case CONNECTION:
            // The connection parameter's value is used as the path of the external source.
            TableSourceDefinition source = new TableSourceDefinition(sourceType, new Path(connectionParam.getValue().getString()));
            qt = ImportQueryTable.createHygenicInputTable(this.name, app, tableDef.getRowSchema(),
                                                          this.tableDef.getKeys(),
                                                          StorageMethod.HEAP,
                                                          visibility, source, errors, null);
            break;
        case INPUT:
            // input tables of the main module (not an interface) become concrete tables
            if (app.isInterface() || !app.isMainModule())
            {
				qt = app.makeInputTable(this.name, this.tableDef.getTableSchema(), StorageMethod.HEAP, visibility, getLocation(),
						 errors, null);
				break;
			}
            //fall through
        case CONCRETE:
            ConcreteQueryTable cqt = new ConcreteQueryTable(app, this.name, "querytable",
                this.tableDef.getRowSchema(),
                this.tableDef.getStorageMethod(),
                this.tableDef.getKeys(),visibility, null);
            // Only the fall-through from INPUT reaches here with INPUT, and such a table is
            // flagged as an input.
            if (sourceType == TableSourceType.INPUT)
                cqt.setInput(true);
            cqt.setTableSchemaName(this.tableDef.getTableSchemaName());
            qt = cqt;
            break;
        default:
            throw new IllegalStateException("Unexpected table source type " + sourceType);
        }
        
        app.addData(qt);
        if (this.scope == com.melnodor.sb.runtime.Module.Scope.PUBLIC)
        {
        }

        if (params != null)
        {
	        SSQLParameterPair replParam = params.get("replicated");
	        // The parameter's value is tested as text, so whatever Util.isTrue accepts marks the
	        // table replicated.
	        if (replParam != null && Util.isTrue(replParam.getValue().toString())) 
	        {
	            qt.markReplicated();
	        }
        }
    }
    
    /**
     * This delegates to the table definition, which may refuse with an SSQLException.
     */
    public void makeInputTable() throws SSQLException
    {
    	tableDef.setInput();
    }
    
    public void makeOutputTable()
    {
    	isOutput = true;
    }
    
    public void setScope(com.melnodor.sb.runtime.Module.Scope scope)
    {
    	this.scope = scope;
    }
}
