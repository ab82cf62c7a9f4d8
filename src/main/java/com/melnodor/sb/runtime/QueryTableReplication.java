/*
 * Adds a replication module for a query table when the configuration enables high availability and
 * the table is replicated. It reads the high-availability setting and builds module parameters,
 * including match expressions on the primary key. It registers an in-memory import module that
 * declares the table's schemas, resolves the replication application, and wires the table and its
 * delta stream to that module through a dispatch descriptor. The result is a one-element list
 * holding the module reference, or null when nothing is to be added.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Sets up a replication module for a replicated query table when high availability is enabled.
 */
public class QueryTableReplication {

    /**
     * The table being replicated; its owner app receives the new resolvers and the module
     * reference.
     */
    private final QueryTableImpl qt;

    public QueryTableReplication(QueryTableImpl qt){
        this.qt = qt;
    }

    /**
     * Returns null in three cases: no configuration file, a high-availability setting other than
     * TRUE or AUTO, or a table that is not replicated. Configuration, resolution and wiring errors
     * reach the caller as TypecheckException.
     */
    public List<Item> process() throws TypecheckException {

        App inApp = qt.getOwnerApp();

        // Without a configuration file high availability is off.
        if (inApp.getAppParseContext().getConfFile() == null) {
            return null;
        }
        // Overwritten by the switch on every path that does not throw.
        boolean haConfFlag = true;
        try {
            // The "enabled" parameter defaults to OFF and is uppercased, so "true" and "True" both
            // parse as TRUE.
            String enabledString = inApp.getAppParseContext().getConfFile().
                    getParameter(SBDConf.HA.EnabledValues.OFF.toString(), new String[]{"high-availability","enabled"}).toUpperCase();
            SBDConf.HA.EnabledValues enabled;
            try {
                // An unknown value becomes a TypecheckException that lists the valid values.
                enabled = SBDConf.HA.EnabledValues.valueOf(enabledString);
            } catch (IllegalArgumentException e) {
                throw new TypecheckException(Msg.format("{0}: \"{1}\" section, Invalid value \"{2}\" for param \"{3}\", valid values {4}",
                        "HA setup error", "high-availability", enabledString, "enabled", Arrays.asList(SBDConf.HA.EnabledValues.values())));
            }

            switch (enabled) {
            case TRUE: case AUTO:
                haConfFlag = true;
                break;
            default:
                haConfFlag = false;
                break;
            }


        } catch(IllegalArgumentException e) {
            throw new TypecheckException(e);
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
        if (haConfFlag){

            if(qt.isReplicated()) {
                /**
                 * We create a new Module here.
                 **/
                try {
                    /*
                      We need to create the module parse context here.
                      The imports module is provided in memory, not as a file.*/

                    String REPL_TABLE_IMPORTS = CG.unique("_SB"+qt.getName())+"REPL_TABLE_IMPORTS.ssql";
                    Params moduleParams = new Params();
                    moduleParams.addParam("REPL_CHECK_INTERVAL", CompilerProperties.getInstance().TABLEREPLICATION.CHECK_INTERVAL, qt.getLocation());
                    moduleParams.addParam("REPL_BATCH_SIZE", CompilerProperties.getInstance().TABLEREPLICATION.BATCH_SIZE, qt.getLocation());
                    // The import module name built above is passed to the module as
                    // REPL_IMPORT_FILE, and it is also the name under which the in-memory resolver
                    // is registered below, so the two must stay the same.
                    moduleParams.addParam("REPL_IMPORT_FILE", REPL_TABLE_IMPORTS, qt.getLocation());

                    // pass through the optional table-replication parameters of the configuration file
                    if ( inApp.getAppParseContext().getConfFile() != null ) {

                        // Every parameter in the table-replication section is passed through
                        // unchanged. The null check above always holds here, because process has
                        // already returned when there is no configuration file.
                        for ( Pair<String, String> param : inApp.getAppParseContext().getConfFile().
                                getAllParameters(Xml.NOT_REQUIRED, new String[]{"high-availability", "table-replication"})) {
                            moduleParams.addParam(param.first , param.second, qt.getLocation());
                        }

                    }

                    Schema keySchema = qt.getPrimaryIndex().getKeySchema();
                    SQLRep primaryKeyNewExpression = new SQLRep();
                    SQLRep primaryKeyOldExpression = new SQLRep();

                    // Builds two conditions that join each key field of the table, referred to by
                    // the configured table name, to the same field of new and of old. For example,
                    // key fields id and region with table name T give T.id == new.id && T.region
                    // == new.region, with identifiers rendered by printIdentifier.
                    for (int i = 0; i < keySchema.getFieldCount(); i++) {

                        if(i > 0) {
                            primaryKeyNewExpression.print(" && ");
                            primaryKeyOldExpression.print(" && ");
                        }

                        String keyName = keySchema.getField(i).getName();

                        primaryKeyNewExpression.printIdentifier(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME).print(".").printIdentifier(keyName);
                        primaryKeyNewExpression.print(" == new.").printIdentifier(keyName);

                        primaryKeyOldExpression.printIdentifier(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME).print(".").printIdentifier(keyName);
                        primaryKeyOldExpression.print(" == old.").printIdentifier(keyName);

                    }

                    moduleParams.addParam("REPL_PRIMARY_KEY_NEW_EXPRESSION", primaryKeyNewExpression.toString(), qt.getLocation());
                    moduleParams.addParam("REPL_PRIMARY_KEY_OLD_EXPRESSION", primaryKeyOldExpression.toString(), qt.getLocation());

                    Map<LocatedString, Relation> inputTables = new HashMap<LocatedString, Relation>();
                    // The module sees this table under the configured name, the same name used in
                    // the key expressions above.
                    inputTables.put(LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME), qt);

                    Map<LocatedString, Schema> inputStreamSchemas = Collections.emptyMap();
                    ModuleParseContext moduleContext = new ModuleParseContext(inApp,
                            new Params(),
                            moduleParams,
                            inputStreamSchemas,
                            inputTables,
                            Collections.emptyMap(),
                            ModuleParseContext.InterfaceMode.NORMAL,
                            0);

                    // Module sources come from a directory when APP_DIR is set; otherwise they
                    // come from resources under APP_JAR_DIR, read through this class's loader.
                    if ( CompilerProperties.getInstance().TABLEREPLICATION.APP_DIR != null) {
                        File replDir = new File(CompilerProperties.getInstance().TABLEREPLICATION.APP_DIR);
                        inApp.getAppParseContext().appendModuleResolver("ReplTableResolver", 
                                                                                new FileModuleLocator(replDir));
                    } else {
                        inApp.getAppParseContext().appendModuleResolver("ReplTableResolver", 
                            new ClassLoaderModuleResolver(this.getClass().getClassLoader(), 
                                CompilerProperties.getInstance().TABLEREPLICATION.APP_JAR_DIR));
                    }

                    SQLRep importsApp = new SQLRep();

                    // Declares a named schema of the table's visible fields and a named table
                    // schema with its visible indexes, for the module to import.
                    importsApp.printNamedSchemaDecl(new Schema(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_SCHEMA, qt.getSchema()));
                    importsApp.println();
                    importsApp.printNamedTableSchemaDecl(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_INTERFACE, qt.getTableSchema());

                    Msg.debug("{0}: creating import app: {1}", qt.getName(), importsApp);

                    inApp.getAppParseContext().appendModuleResolver(REPL_TABLE_IMPORTS, new MemoryModuleResolver(REPL_TABLE_IMPORTS, importsApp));
                    App moduleApp;
                    try {
                        moduleApp = inApp.resolveModule(LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.APP, qt.getLocation()),
                                moduleContext, new NullProgressMonitor());
                    } catch (StreamBaseException e) {
                        // If converting the import module produced SSQL warnings, they are
                        // attached to the error; otherwise the resolution error passes through
                        // unchanged to the catch below.
                        if (importsApp.getWarningCount() > 0) {
                            throw new TypecheckException(Msg.format("Encountered SSQL conversion problems: {0}", importsApp.getAllWarnings()), e);
                        } else {
                            throw e;
                        }
                    }

                    // Use the table's delta stream, creating it if it does not exist
                    Stream deltaStream = qt.checkDeltaStream();
                    // checkDeltaStream returns null when no stream is declared or forced, so
                    // replication creates one under the table-derived name.
                    if (deltaStream == null) deltaStream = qt.createDeltaStream();

                    LocatedString errorOutputStreamName = inApp.getErrorOutputStream() == null ? null : inApp.getErrorOutputStream().getLocatedName();
                    TypecheckErrors errors = new TypecheckErrors();
                    ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor(null, new MultiplicityIr(Location.NOWHERE) , errors);
                    // Stops here with the first error recorded while building the descriptor.
                    errors.throwFirstError();

                    // Connect the replication module to the delta stream and the table
                    mdd.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(deltaStream.getLocatedName(),
                                                            LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.DELTA_STREAM)));
                    // The delta stream feeds the module's configured delta input, and the table is
                    // bound to the module's configured table name.
                    mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(LocatedString.wrap(qt.getName()), LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME)));
                    ModuleReference ref = new ModuleReference(inApp, LocatedString.wrap("_SB_"+qt.getName()+"_Replication", qt.getLocation()),
                            LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.APP), moduleApp, mdd, 
                            errorOutputStreamName, moduleContext, new NullProgressMonitor());
                    // Records the table as the item this reference was made for.
                    ref.setOriginalItem(qt);

                    return Arrays.asList((Item)ref);
                } catch(StreamBaseException e) {
                    // Every StreamBaseException raised while building the module is rethrown with
                    // the table's location and name.
                    throw new TypecheckException(qt.getLocation(), Msg.format("Error setting up replication on table {0}", qt.getName()), e);
                }
            }
        }
        return null;
    }

}
