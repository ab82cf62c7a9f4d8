package com.melnodor.sb.convert;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.ir.ModuleParameterDefsIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ImplementsItem;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleParameters;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.SchemaItem;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Convert a EventFlowApplication into StreamSQL.
 * 
 */
public class AppToSQL extends NoopAppItemVisitor<StreamBaseException, Object> {

	/**
	 * The EventFlowApplication being converted
	 */
	private final EventFlowApplication app;

	/**
	 * The {@link SQLRep}. This will be populated by a series of
	 * visit methods and then converted using {@link #toString()}
	 */
	private final SQLRep rep = new SQLRep();

	/**
	 * All of the {@link Stream} that we've seen so far
	 */
	private final Set<Stream> convertedStreams = new HashSet<Stream>();

	/**
	 * Construct an {@link AppToSQL} converter to convert the given
	 * EventFlowApplication to SQL
	 * @param app
	 */
	private AppToSQL(EventFlowApplication app) {
		this.app = app;
	}

	/**
	 * Convert the {@link #app} to {@link ConversionResults}
	 * @return the non-<code>null</code> {@link ConversionResults}
	 * @throws StreamBaseException 
	 */
	private ConversionResults convert() throws StreamBaseException {
		// The hygienic directive is printed before anything else, so it heads the output. After it
		// come parameters, imports, schemas and declarations, then items, and the dynamic-variable
		// updates come last.
		if (app.hasAnnotation(App.AppAnnotation.HYGIENIC)) {
			rep.println("USING HYGIENIC;");
		}
		checkDynamicVariables();
		convertModuleParameters(app.getParameterDefinitions());
		convertImports(app);
		convertNamedSchemas(app.getNamedSchemas());
		convertTableSchemas(app);
		convertStreamsAndTables();
		rep.println();
		
		Collection<Item> items;
		// The flag chooses between expanded and original items. The same choice is made again in
		// convertStreamsAndTables.
		if( CompilerProperties.getInstance().SSQLCONVERSION.CONVERT_EXPANDED_APP )
			items = app.items();
		else
			items = app.originalItems();

		for (final Item item : items) {
			try {
				if (!item.isImported()) {
					item.visit(this, null);
				}
			} catch (StreamBaseException ex) {
				// A failing item becomes a warning and conversion goes on with the next item. Any
				// warning makes the result report failure, since success means a warning count of
				// zero.
				rep.warn(MessageFormat.format("Exception converting item {0}", item
						.getName()));
			}
		}
		//output dynamic variable "update stream" statements after all operators and
		//other statements have been printed
		for (final Item d : items) {
			if (d instanceof ModuleDynamicVariable && !d.isImported()) {
				convertModuleDynamicVariableUpdateStreams((ModuleDynamicVariable) d);
			}
		}
		return new ConversionResults(rep.toString(), rep.getWarningCount() == 0, rep
				.getFirstWarning());
	}
	
	private void convertStreamsAndTables(){
		// Walk the app visiting all of the streams that are not otherwise
		// converted
		for (final Stream stream : app.streams()) {
			if (stream.isBoundaryStream() && !stream.isErrorStream()) {
				convertStream(stream, true);
			}
		}
		
		if (app.getErrorInputStream() != null) {
			convertErrorInputStream();
		}
		
		Collection<Item> items;
		if( CompilerProperties.getInstance().SSQLCONVERSION.CONVERT_EXPANDED_APP )
			items = app.items();
		else
			items = app.originalItems();
		
		//pull out the queries
		for (final Item d : items) {
			if (d instanceof AppQueryTable) {
				final AppQueryTable table = (AppQueryTable) d;
				printDescription(table);
				rep.print("CREATE ");
				// A shared output takes precedence over input. The storage method is printed only
				// for non-input tables whose storage is not NONE.
				if (table.getVisibility().isSharedOutput()) {
               rep.print("OUTPUT ");
            } else if (table.isInput()) {
               rep.print("INPUT ");
            }
				if (!table.isInput() && 
					 table.getStorageMethod() != StorageMethod.NONE){
					rep.print(table.getStorageMethod().toString());
				}
				if (SSQLUtil.isReservedWord(table.getName())) {
            // This is only a warning. The name is still emitted as given.
            rep.warn("Using reserved word \"" + table.getName()
                  + "\" as tablename could cause parse error.");
         }
				rep.print(" TABLE ").printTableName(
						table).println(" ");
				//if generated from an import this is a set of insert statements, or a query table is not declared in streamsql
				//So we print out the schema name/schema and the options. 
				if (table.isInput() || !(table instanceof ImportQueryTable)) {
					// A named table schema is referenced by name. Otherwise the schema is written
					// inline.
					if( !Util.isEmpty( table.getTableSchemaName() ) ){
						rep.print( table.getTableSchemaName());
					}else{
						rep.printTableSchema(table.getTableSchema());
					}
					rep.printTableParams(table);
				}
				rep.println(";");
				rep.println();
			}
		}
	}


	/**
	 * Generate SQL for the imports of the app
	 * @param app the app to generate import SQL
	 */
	private void convertImports(final App app) {
		for (Import listItem : app.getImports()) {
			rep.print("IMPORT ");
			if( listItem.isImportEverything() ){
				rep.print( "*" );
				rep.print(" FROM ").printStringLiteral(listItem.getFileFrom()).print(" ");
				// The pattern is prefix, then "*", then postfix. For example, prefix "a_" with no
				// postfix prints "AS a_*". With neither, no AS clause is printed.
				if( !Util.isEmpty( listItem.getPrefix() ) ||
					 	!Util.isEmpty( listItem.getPostfix() ) ){
					rep.print( "AS " );
					rep.print( Util.isEmpty( listItem.getPrefix() ) ? "" : listItem.getPrefix() );
					rep.print( "*" );
					rep.print( Util.isEmpty( listItem.getPostfix() ) ? "" : listItem.getPostfix() );
				}
			}else{
				rep.print( listItem.getOriginalName() );
				rep.print(" FROM ").printStringLiteral(listItem.getFileFrom()).print(" ");
				if( !Util.isEmpty( listItem.getAlias() ) ){
					rep.print("AS ").print( listItem.getAlias() );
				}
			}
			rep.println(";");
		}
	}
	
	@Override
	public void visitStream(final Stream item, final Object visitContext) {
		// Intentionally NOOP
	}

	@Override
	public void visitUnnamedSchema(SchemaItem item, Object context) {
		// nothing to do
	}
	
	@Override
	public void visitNamedSchema(NamedSchemaItem item, Object context) {
		// nothing to do
	}

	@Override
	public void visitJDBC(final AppJDBCTable item, final Object visitContext) {
		// Intentionally NOOP
	}

	@Override
	public void visitImplements(final ImplementsItem item, final Object context) {
		String quotes = "";
		// A file name containing a dot is printed in double quotes, and one without a dot is
		// printed bare.
		if( Loc.unwrap( item.getFileName() ).contains( "." ) ){
			quotes = "\"";
		}
		rep.print("IMPLEMENTS ").print(quotes).print( item.getFileName() ).print(quotes).println(";");
	}
	
	@Override
	public void visitDefault(Item item, Object visitor) {
		this.rep.warn("Cannot convert item " + item.getName() + " of type "
				+ item.getClass().getName());
	}

	/**
	 * Convert module dynamic variable to SQL
	 */
	@Override
	public void visitModuleDynamicVariable(final ModuleDynamicVariable item, final Object visitContext) {
		final String name = item.getName();
		final Schema.Field field = item.getTupleFieldRef().getType().createField( name );
		rep.print("DECLARE ");
		rep.printField(field, 1);
		rep.print(" DEFAULT ").print(item.getInitialExpr(), null).println(";");
			
		//print all updates
		final List<Stream> updateStreams = item.getSetterStreams();
		final List<CExpr> updateExprs = item.getSetterExprs();
		// Only the setter streams are declared here. Their UPDATE statements wait for
		// convertModuleDynamicVariableUpdateStreams at the end of convert().
		for (int i = 0; i < updateExprs.size(); i++) {
			final Stream s = updateStreams.get(i);
			convertStream( s, true );
		}

		
	}

	private void convertModuleDynamicVariableUpdateStreams(final ModuleDynamicVariable item){
		final String name = item.getName();
		//print all updates
		final List<Stream> updateStreams = item.getSetterStreams();
		final List<CExpr> updateExprs = item.getSetterExprs();
		// The loop is bounded by the expression list, so the setter stream list must be at least
		// as long. Each stream pairs with the expression at the same index.
		for (int i = 0; i < updateExprs.size(); i++) {
			final CExpr e = updateExprs.get(i);
			final Stream s = updateStreams.get(i);
			rep.print("UPDATE ").printIdentifier( name ).print(" FROM (SELECT ");
			if( e != null ){
				rep.print( e,
						null,
						null,
						null,
						new SQLRep.StringProcessor() {
							@Override
							public String process(String input) {
								// replace input. with stream name.
								Pattern inputDot = Pattern.compile("\\binput\\.");
								// Only whole-word "input." is rewritten. For stream S, "input.x"
								// becomes "S.x", but "myinput.x" is left as is because no word
								// boundary comes before "input".
								return inputDot.matcher(input).replaceAll(s.getName() + ".");
							}
						});
				rep.print(" AS ").printIdentifier(name);
			}else{
				// With no setter expression, the whole stream row is selected.
				rep.print("*");
			}
			
			rep.print(" FROM ").printStreamName( s ).println(");");
		}
		
	}
	
	@Override
	public void visitConstant(final ConstantItem item, final Object context) {
		if( !item.isImported() ){
			rep.print("CREATE CONSTANT ").print( item.getName() ).print(" ")
					.print( item.getExpr(), null).println(";");
		}
	}
	
	/**
	 * Generate SQL for the Named Schemas of the name App
	 * @param namedSchemas list of schemas to declare
	 */
	private void convertNamedSchemas(final List<Schema> namedSchemas) {
		for (final Schema s : namedSchemas) {
			Item it = app.getItem( s.getName() );
			// This only holds when assertions are enabled. Otherwise a name with no item fails at
			// the isImported call.
			assert( it instanceof NamedSchemaItem );
			// Imported schemas are registered rather than printed, so the output does not declare
			// them again.
			if( !it.isImported() ){
				if( !Util.isEmpty( s.getDescription() ) ){
					rep.printLineComment( s.getDescription() );
				}
				rep.printNamedSchemaDecl(s);
				rep.println();
			}else{
				rep.registerNamedSchemaDecl( s );
			}
		}
	}

	/**
	 * Print an error input stream to a SQL sink
	 */
	private void convertErrorInputStream() {
		final Stream error = app.getErrorInputStream();
		if( convertedStreams.contains( error ) ){
			// Already converted
			return;
		}
		rep.print("CREATE ERROR INPUT STREAM ");
		rep.printStreamName( error );
		rep.println(";");
		markStreamConverted( error );
	}
	
	/**
	 * Check for duplicate dynamic variable declarations
	 *
	 */
	private void checkDynamicVariables() {
		HashMap<String,List<String>> definedDynamicVariables = new HashMap<String,List<String>>();
		for( Operator op: app.operators() ){
			final List<OperatorDynamicVariable> vars = op.getDynamicVariables();
			for( final OperatorDynamicVariable dynVar: vars ){
				// This maps each variable name to the operators that declare it. For example, "x"
				// in A and B warns with [A, B]. An operator declaring "x" twice is listed twice.
				List<String> opList = definedDynamicVariables.get(dynVar.getName());
				if(opList == null ){
					opList = new ArrayList<String>();
				}
				opList.add( op.getName() );
				definedDynamicVariables.put(dynVar.getName(), opList);
			}
		}
		for( Map.Entry<String, List<String>> entry: definedDynamicVariables.entrySet()){
			final String name = entry.getKey();
			final List<String> opList = entry.getValue();
			if(opList.size() > 1){
				rep.warn(Msg.format("Duplicate dynamic variable detected: {0} in operators: {1}", 
						name, opList));
			}
		}
		
		
	}
	

	
	/**
	 * Generate SQL for the parameter declarations
	 * @param parameterDefinitions the {@link ModuleParameters} for this application.  May be <code>null</code>
	 * @throws StreamBaseException if the module paramater list is malformed.
	 */
	private void convertModuleParameters(final ModuleParameters parameterDefinitions)
			throws StreamBaseException {
		// Null or empty parameter definitions print nothing and give no warning.
		if (parameterDefinitions == null) {
			return;
		}
		
		final ModuleParameterDefsIr paramList = parameterDefinitions.getParameters();
		if (paramList.size() == 0) {
			return;
		}
		
		rep.print("CREATE PARAMETERS (");
		
		for (int i=0; i < paramList.size(); i++) {
			if (i > 0) {
				rep.print(", ");
			}
			ModuleParameterDefIr param = paramList.get(i);
			rep.printIdentifier(param.getName());
			
			if (param.getDefaultValue() != null) {
				rep.print(" DEFAULT ");
				rep.printStringLiteral(param.getDefaultValue());
			}
				
		}
		
		rep.println(");");
		// The warning is always given once parameters exist, so such a conversion never reports
		// success. It names the first parameter, as in ${p}.
		rep.warn(Msg.format("All references to module parameters (e.g. {0}) have been " +
				"replaced with the parameter''s default value", "${" + paramList.get(0).getName() + "}"));
		rep.println();
	}
	
	@Override
	public void visitMaterializedWindow(final AppMaterializedWindow window, final Object context) {
		final AppQueryTable appQt = window.getDelegateAppQueryTable();
		printDescription( window );
		rep.print("CREATE ");
		if (window.getVisibility().isSharedOutput()) {
         rep.print("OUTPUT ");
      }
		rep.print(appQt.getStorageMethod().toString());
		rep.print(" MATERIALIZED WINDOW ").print(window.getName()).print(" AS ").printStreamName(window.getInputStream());
		String partitionByStr = "";
		// PARTITION BY is added only for TUPLES windows with a non-empty partition list. For
		// example, size 10 on [a, b] prints "[SIZE 10 TUPLES PARTITION BY a,b];".
		if( window.getPartitionBy() != null &&
				window.getPartitionBy().size() > 0 &&
				window.getType().getValue() == MaterializedWindowTypes.TUPLES ){
			partitionByStr = Msg.format(" PARTITION BY {0}", Util.join(",",window.getPartitionBy()));
		}
		rep.print( Msg.format("[SIZE {0} {1}{2}];", 
				window.getSize(), 
				window.getType().getValue() == MaterializedWindowTypes.VALUE ? "ON " + window.getValueField() : window.getType().getValue().name(),
				partitionByStr));
		rep.println();
		convertIndexes(appQt.getIndexes(), window.getName());
		rep.println();
	}

	private void printDescription(Item it) {
		if( !Util.isEmpty( it.describe() ) ){
			rep.printLineComment( it.describe() );
		}
	}

	private void convertIndexes(final List<TableIndex> indexes, 
			final String tableName) {
		// Index 0 is never emitted. Names use the list position, so if index 2 is hidden, indexes
		// 1 and 3 become <table>_i1 and <table>_i3.
		for (int i=1; i < indexes.size(); i++) {
			final TableIndex index = indexes.get(i);
			if (index.isVisible()) {
				rep.print("CREATE INDEX ");
				rep.print( tableName).print( "_i" ).print( i );
				rep.print(" ON " + tableName + " USING ");
				rep.print(index.getType().toString()).print(" (");
				rep.print( fieldNamesToString( index.getKeySchema() ) );
				rep.println(");");
			}
		}
	}

	@Override
	public void visitModuleReference(final ModuleReference ref,
			final Object context) {
		createBoxInputs(ref);
		createBoxOutputs(ref);
		ref.printStreamSQL( rep );
		
	}
	@Override
	public void visitQueryTable(final AppQueryTable table, final Object context) {
		// Intentionally NOOP
	}
	
	private static String fieldNamesToString(Schema keySchema){
		StringBuilder ret = new StringBuilder();
		for( int i=0; i < keySchema.getFieldCount(); i++ ){
			if(i != 0) {
            ret.append(", ");
         }
			ret.append( keySchema.getField( i ).getName() );
		}
		return ret.toString();
	}
	
	@Override
	public void visitLockSet(final LockSet set, final Object context) {
		rep.print("CREATE LOCKSET ").print( set.getName() ).print(" ");
		rep.printSchema( set.getKeySchema() );
		rep.println(";");
	}

	@Override
	public void visitTableSchema(final TableSchemaItem it, final Object context) {
		// Intentionally NOOP
	}

	/**
	 * Generate SQL for the table schema items of the app
	 * @param app the app whose table schemas are declared
	 */
	public void convertTableSchemas(final App app) {
		for( final Item it: app.items() ){
			if( it instanceof TableSchemaItem ){
				final TableSchema ts = ((TableSchemaItem)it).getTableSchema();
				// Imported table schemas are registered but not declared, the same as named
				// schemas.
				if( it.isImported() ){
					rep.registerNamedTableSchema( it.getName(), ts );
				}else{
					printDescription( it );
					rep.printNamedTableSchemaDecl( it.getName(), ts );
				}
			}
		}
	}

	@Override
	public void visitOperator(final Operator operator, final Object context) {
		final TypecheckInfo info = operator.getTypecheckInfo();
		// With no TypecheckInfo, nothing is printed and the outputs stay unmarked, so a downstream
		// box may still declare them.
		if (info == null) {
			rep.warn("Operator " + operator.getName()
					+ " lacks a TypecheckInfo");
			return;
		}
		// Make sure the inputs are declared.
		createBoxInputs(operator);
		// When outputs are not declared, they are still marked converted, so a later box reading
		// them does not print a CREATE STREAM for them.
		if (info.declareOutputsInSQL()) {
			createBoxOutputs(operator);
		} else {
			markBoxOutputsConverted(operator);
		}
		printDescription( operator );
		try {
			info.printStreamSQL(rep, operator);
			if (operator.hasErrorPort()) {
				rep.print(" ERROR INTO ").printStreamName(operator.getErrorStream());
			}
			// The grammar ends every statement with a semicolon; the printers leave it out.
			rep.print(";");
		} catch (final NoSQLRepException e) {
			rep.warn(e.getMessage());
		}
		rep.println();
	}

	/**
	 * Create all of the output {@link Stream} of the supplied {@link Box}
	 * 
	 * @param box
	 *            the non-<code>null</code> {@link Box} with outputs to declare
	 *            in the {@link #rep}.
	 */
	private void createBoxOutputs(final Box box) {
		for (int i = 0; i < box.getOutputCount(); i++) {
			final Stream stream = box.getOutput(i).getStream();
			convertStream(stream, stream.isForwardDeclared());
		}
		// The error port stream is declared with the error schema unless it is an error output stream.
		if (box.hasErrorPort()) {
			convertStream( box.getErrorStream(), false );
		}
	}

	private void markBoxOutputsConverted(final Box box) {
		for (int i = 0; i < box.getOutputCount(); i++) {
			final Stream stream = box.getOutput(i).getStream();
			markStreamConverted(stream);
		}
	}
	
	/**
	 * Create all inputs {@link Stream} of the supplied {@link Box}
	 * 
	 * @param box
	 *            the non-<code>null</code> {@link Box} with inputs to declare
	 *            in the {@link #rep}.
	 */
	private void createBoxInputs(final Box box) {
		for (int i = 0; i < box.getInputCount(); i++) {
			final Stream stream = box.getInput(i).getStream();
			convertStream(stream,true);
		}
	}

	
	/**
	 * Declare the supplied {@link Stream} in the {@link #rep} unless it has
	 * already been converted.
	 */
	private void convertStream(final Stream stream, final boolean printSchema) {
		// Each stream is declared at most once. Inputs shared by several boxes and streams already
		// marked by markBoxOutputsConverted are skipped here.
		if( convertedStreams.contains( stream ) ){
			// Already converted
			return;
		}
		
		final Map<String,String> params = new HashMap<String,String>();
		String modifier = "";
		String scope = stream.getScope() == null ? "" : stream.getScope().toString() + " ";
		boolean PS = printSchema;
		// An error stream that is an output stream is an ERROR OUTPUT stream without a schema; other
		// error streams print their schema. Error and internally generated streams get no
		// INPUT/OUTPUT modifier. An explicit input always prints its schema, whatever the caller passed.
		if (stream.isErrorStream()) {
			modifier = stream.isOutputStream() ? "ERROR OUTPUT " : "";
			PS = !stream.isOutputStream();
		} else if (stream.isInternallyGenerated()) {
			modifier = "";
		} else if (stream.isExplicitInputStream()) {
			modifier = scope + "INPUT ";
			PS = true;
		} else if (stream.isOutputStream()) {			
			modifier = scope + "OUTPUT ";
			// An output stream prints its schema only when the caller asked for it and it is
			// forward declared. Otherwise it may print its output predicate instead.
			PS = (stream.isForwardDeclared()) && PS;
		}
		printDescription( stream );
		rep.print("CREATE " + modifier + "STREAM ");
		rep.printStreamName(stream)
	 		.print(" ");
		if(PS){
			rep.printSchema(stream.getSchema());
		} else if (stream.isOutputStream() && stream.getStreamPredicate() != null) {
			rep.print("WITH OUTPUT PREDICATE ");
			rep.print(stream.getStreamPredicate().getStringRep());
		}


		// The where clause is added only alongside a connection and only when it is non-empty.
		if( stream.getConnection() != null ){
			params.put( "connection", stream.getConnection().getStringExpression().toString() );
			if( !Util.isEmpty( stream.getConnection().getWhereStringExpression() ) ){
				params.put( "connectionWhere", stream.getConnection().getWhereStringExpression().toString() );
			}
		}
		if( params.size() > 0 ){
			rep.print(" WITH PARAMETERS ");
			rep.printParams(params);
		}
		
		rep.println(";");
		markStreamConverted(stream);
	}


	/**
	 * Mark the supplied {@link Stream} as having been converted.
	 * @param stream a non-<code>null</code> stream
	 */
	private void markStreamConverted(final Stream stream) {
		convertedStreams.add(stream);
	}
	
	/**
	 * Convert a {@link EventFlowApplication} to SQL. This is the core method for
	 * clients.
	 * 
	 * @param app
	 *            the non-<code>null</code> EventFlowApplication to translate
	 * @return a non-<code>null</code> {@link ConversionResults}
	 * @throws StreamBaseException 
	 */
	public static ConversionResults convert(final EventFlowApplication app) throws StreamBaseException {
		return new AppToSQL(app).convert();
	}
	
	/**
	 * Convert a {@link EventFlowApplication} to SQL. This just converts the 
	 * streams and tables declarations.
	 * 
	 * @param app
	 *            the non-<code>null</code> EventFlowApplication to translate
	 * @return a non-<code>null</code> {@link ConversionResults}
	 * @throws StreamBaseException 
	 */
	public static ConversionResults convertStreamsAndTables(final EventFlowApplication app) throws StreamBaseException {
		final AppToSQL converter = new AppToSQL(app);
		converter.convertStreamsAndTables();
		return new ConversionResults(converter.rep.toString(), converter.rep.getWarningCount() == 0, converter.rep
				.getFirstWarning());
	}
}
