/*
 * Parses StreamSQL text into an App. The private constructor builds an ANTLR lexer and parser,
 * then parses either a whole application or only the module-parameter section into an AST. It then
 * hands that AST to a StreamSQLWalker, together with this App. add records a statement and lets it
 * change the app while its location is pushed for error reporting. The factory methods
 * (createOperator, createModuleReference, addMaterializedWindow, addLockset) and the lookups
 * (getTable, getValidatedStream, getLockset) serve callers that build up the app this way. ANTLR
 * and expression errors are rethrown as SSQLException, with a source location when the exception
 * carries a node or token.
 */
package com.melnodor.sb.streamsql;

import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.InputStreamRef;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Box;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.LexerSharedInputStateWithFilename;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.StreamPredicate;
import com.melnodor.sb.runtime.StreamSQLParserSharedInputState;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLWalker;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SSQLApplication extends App {

	/**
	 * Holds a stream predicate as an unparsed AST. It becomes a compiled expression only when
	 * doParse is called with an expression context, and its string form is the AST's parenthesised
	 * tree text.
	 */
	private class SSQLStreamPredicate extends StreamPredicate {
		
		private final AST predicate;
		
		SSQLStreamPredicate(App module, AST predicate) {
			super(module);
			assert(predicate != null);
			this.predicate = predicate;
			if (Msg.debug()) {
				Msg.debug("StreamPredicate: {0}", predicate.toStringTree());
			}
		}

		@Override
		protected CExpr doParse(ExprContext ctxt) throws ExprException  {
			try {
				// The description names the stream so that parse errors say which predicate
				// failed. An SSQLException is rethrown as an ExprException with the location
				// extracted from it, so callers of doParse only see ExprException.
				return ctxt.parse(predicate, new ASTParseDescriptor(
							Msg.format("predicate for stream \"{0}\"", getStream().getName()),
							predicate) );
			} catch (SSQLException e) {
				throw new ExprException(ExprUtil.extractLocation(e), e);
			}
		}

		@Override
		public String getStringRep() {			
			return predicate.toStringTree();
		}
	}
	
	/**
	 * Kept in the order add received them; a statement is appended before modifyApp runs, so a
	 * statement that then fails is still in the list.
	 */
	private final List<SSQLStatement> statements = new ArrayList<SSQLStatement>();
	
	/**
	 * Location.NOWHERE when only module parameters were parsed, otherwise the location of the root
	 * AST; getLocation returns it.
	 */
	private final Location location;

	/**
	 * Matches text such as "sql:L12_C5_java": the prefix "sql:L", line digits, "_C", column
	 * digits, an underscore and word characters.
	 */
	public static final Pattern GENERATED_NAME_LINE_COLUMN_PATTERN = Pattern.compile("sql:L\\d+_C\\d+_\\w+");
	
	/**
	 * Parses the given StreamSQL text into a fresh App instance.
	 * 
	 * @param sql
	 *            StreamSQL source text as a list of statements
	 * @param appCtxt
	 *            StreamBase instance contxt
	 * @param moduleCtxt
	 *            Module instance context
	 * @param monitor
	 *            Container for progress reporting state about the operation
	 * @return The new App instance
	 * 
	 * @throws StreamBaseException
	 *             if parsing errors are encountered.
	 */
	public static App parse(RunnableText sql, AppParseContext appCtxt, ModuleParseContext moduleCtxt,
			IProgressMonitor monitor) throws StreamBaseException {
		// Full application parse: the flag false selects the parser's application rule.
		return parse(sql, appCtxt, moduleCtxt, false, monitor);
	}

	/**
	 * Parses only the module-parameter section; the returned App has Location.NOWHERE as its
	 * location.
	 */
	public static App parseModuleParameters(RunnableText sql, AppParseContext appCtxt, ModuleParseContext moduleCtxt,
			IProgressMonitor monitor) throws StreamBaseException {
		return parse(sql, appCtxt, moduleCtxt, true, monitor);
	}
	
	
	/**
	 * Parses the given StreamSQL text as a pattern template.
	 * 
	 * @param ctxt
	 *            InputStream lookup used to look up variable references, etc.
	 * @param templateString
	 *            StreamSQL pattern template source text
	 * @return The new {@link Template} instance
	 * 
	 * @throws SSQLException
	 *             if parsing errors are encountered.
	 */
	public static Template parsePatternTemplate(TemplateParseContext ctxt,
		String templateString) throws SSQLException, TypecheckException, ExprException {
		try {
			// A template has no source file, so the filename is null.
			StreamSQLParser parser = makeParser(new RunnableText(templateString, null/*filename*/));
			// Entry rule that accepts a pattern template alone, not a full application.
			parser.just_pattern_template();

			CommonAST t = (CommonAST) parser.getAST();

			StreamSQLWalker walker = new StreamSQLWalker();
			ExprUtil.useLineAST(walker, parser.getFilename());
			Template ret = walker.pattern_template(t, ctxt);
			ret.getAliases(); // Run this function to produce exceptions if needed
			return ret;
		} catch (NoViableAltException e) {
			// A failing token with text gets the generic message plus the exception; a missing
			// token or token text is reported as the template ending too early.
			if (e.token != null && e.token.getText() != null) {
				throw new SSQLException("Syntax error in template", e);
			} else {
				throw new SSQLException("Syntax error in template: premature end of template");
			}
		}
		catch (RecognitionException e) {
			throw new SSQLException("Syntax error in template", e);
		}
		catch (TokenStreamException e) {
			throw new SSQLException("Syntax error in template", e);
		}
	}
	
	/**
	 * Both public entry points end here; all parsing happens inside the constructor.
	 */
	private static App parse(RunnableText sql, AppParseContext appCtxt,
	                         ModuleParseContext moduleCtxt,
			           boolean justParseModuleParameters,
			           IProgressMonitor monitor) throws StreamBaseException {
        return new SSQLApplication(sql, appCtxt, moduleCtxt,
                justParseModuleParameters, monitor);
	}

	/** Create an ANTLR parser for module or application StreamSQL. */
    private static StreamSQLParser makeParser(RunnableText sql) {
        // The lexer reads the whole source from an in-memory string, tagged with the file name.
        StreamSQLLexer lexer = new StreamSQLLexer(new LexerSharedInputStateWithFilename(
                new StringReader(sql.getText().toString()), sql.getFilename()));
        // A tab counts as one column, so reported columns match character positions within the
        // line.
        lexer.setTabSize(1);
        StreamSQLParser parser = new StreamSQLParser(new StreamSQLParserSharedInputState(lexer));
        ExprUtil.useLineAST(parser);
        return parser;
    }

	/** Convert AST to a multi-line, indented representation.
	 *  Unlike AST.toStringTree(), this function does not emit parens, and thus
	 *  is less likely to produce unbalanced AST descriptions by accident.
         */
    public static String astToStringMultiline(AST ast) {
        StringBuilder buf = new StringBuilder(512);
        astToStringMultiline(ast, buf, 0);
        return buf.toString();
    }
    /** Internal helper function. */
    private static void astToStringMultiline(AST ast, StringBuilder buf, int indent) {
        // Siblings are walked in this loop and children by recursion, so recursion depth follows
        // tree depth, not sibling count; siblings of the starting node are printed too.
        while (ast != null) {
            for (int i = 0; i < indent; ++i) {
                buf.append("  ");
            }
            buf.append(ast.toString()).append('\n');
            if (ast.getFirstChild() != null) {
                astToStringMultiline(ast.getFirstChild(), buf, indent+1);
            }
            ast = ast.getNextSibling();
        }
    }

	@Override
	protected void validate() throws TypecheckException {
		// Each stream is validated before derived types are set; a TypecheckException from any
		// stream stops the loop and skips setDerivedTypeInformation.
		for (Stream stream: streams()) {
			stream.validate();
		}
		setDerivedTypeInformation();
    }
	
	
	/**
	 * Parses {@code sql} into this {@code App}.
	 * 
	 * @param sql {@link RunnableText} containing StreamSQL source text
	 * @param appCtxt   App repository and resource lookup context.
	 * @param moduleParseContext Module instance context
	 * @param justParseModuleParameters Only parse the module parameters
	 * @param monitor    Progress monitor for parse logic.
	 * 
	 * @throws StreamBaseException
	 *             If a parsing error occurs.
	 */
	private SSQLApplication(RunnableText sql,
                            AppParseContext appCtxt,
                            ModuleParseContext moduleParseContext,
                            boolean justParseModuleParameters,
                            IProgressMonitor monitor)
                throws StreamBaseException {
		super(appCtxt, sql.getFilename(), moduleParseContext);

		// Progress is split into 100 units, 15 reported after parsing and 85 after walking;
		// neither is reported if that step throws.
		final int TOTAL_PROGRESS = 100;
		final int PARSER_WORK = 15;
		final int WALKER_WORK = 85;
		SubMonitor progress = SubMonitor.convert(monitor, TOTAL_PROGRESS);
		try {
			StreamSQLParser parser = makeParser(sql);

            CommonAST t;
            // The flag picks the parser's entry rule, and with it whether the app gets a real
            // location.
            if (justParseModuleParameters) {
                parser.just_module_parameters();
                t = (CommonAST) parser.getAST();
                location = Location.NOWHERE;
            } else {
                parser.application();
                t = (CommonAST) parser.getAST();
                location = LocUtil.fromAST(t);
            }

			progress.worked(PARSER_WORK);

   		    // A compiler property chooses between the indented multi-line dump and the flat list
   		    // form for the debug message.
   		    if (CompilerProperties.getInstance().SSQL.MULTI_LINE_AST) {
		        Msg.debug("Intermediate AST:\n{0}",
		                SSQLApplication.astToStringMultiline(t));
		    } else {
		        Msg.debug("Intermediate AST: {0}", t.toStringList());
		    }

			// Run the tree walker
			StreamSQLWalker walker = new StreamSQLWalker();
			ExprUtil.useLineAST(walker, sql.getFilename());
			// The walker builds the app from the AST and is given this App to work on.
			walker.application(t, this);
			
			// Runs only once the whole tree has been walked.
			checkForUnusedImports();
			progress.worked(WALKER_WORK);
		} catch (NoViableAltException e) {
			// The location comes from the AST node when there is one, else from the token, else
			// stays null.
			Location loc = null;
			if (e.node != null) {
				loc = LocUtil.fromAST(e.node);
			} else if (e.token != null) {
				loc = LocUtil.locationFromToken(e.token);
			}
			// A failing token of type EOF becomes "unexpected end of file"; any other failure
			// keeps the ANTLR message.
			throw e.token != null && e.token.getType() == Token.EOF_TYPE ? new SSQLException("unexpected end of file", loc) : new SSQLException(e, loc);
		} catch (RecognitionException e) {
			// These are wrapped without an explicit location, while an ExprException below keeps
			// its own.
			throw new SSQLException(e);
		} catch (TokenStreamException e) {
			throw new SSQLException(e);
		} catch (ExprException e) {
			throw new SSQLException(e, e.getLocation());
		}
	}

	public void add(SSQLStatement stmt) throws StreamBaseException {
		// Added before modifyApp, so the list also holds statements whose changes failed.
		statements.add(stmt);
		Location location = stmt.getLocation();
		try {
			// The location is pushed only when present, and popped in finally only under the same
			// test, so the location stack stays balanced even when modifyApp throws.
			if (location != null)
				pushLocation(location);
			stmt.modifyApp(this);
		} catch (StreamBaseException e) {
			// An error that has no location of its own gets the statement's location; one that
			// already has a location keeps it.
			if (e.getLocation() == null) {
				e.setLocation(location);
			}
			throw e;
		} finally {
			if (location != null) {
				popLocation();
			}
		}
	}
	
	@Override
	public ModuleParseContext getModuleParseContext() {
		return this.moduleParseContext;
	}

	public ModuleReference createModuleReference(
			LocatedString name,
			LocatedString fileName, App module,
			ModuleDispatchDescriptor parallel, 
			LocatedString errorOutputSream,
			Params params,
			ModuleParseContext ctxt) throws StreamBaseException {
		// The reference is built with a monitor that reports nowhere and is registered with the
		// app before it is returned.
		ModuleReference ref = new ModuleReference(this,
				name, fileName, module,
				parallel, errorOutputSream, ctxt,
				ProgressMonitorWithWarnings.nullMonitorButWantsOne());
		addModuleReference(ref);
		return ref;
	}
	
	public Box createOperator(
		LocatedString name,
		String type,
		TypecheckInfo ti,
		Stream[] inputStreams,
		Stream[] outputStreams,
		Stream errorStream,
		ModuleDispatchDescriptor parallel)
		throws StreamBaseException {
		
		// The type string is wrapped into a LocatedString for the Operator.
		Operator op = new Operator(this, name, LocatedString.wrap(type), ti, 
				inputStreams, outputStreams);
		op.setErrorStream(errorStream);
		// An operator that expands into a module of its own (gather, merge) reaches its streams
		// through ports named after them, as an EventFlow operator's are.
		if (parallel == null && ti.expandInSubmodule()) {
			// With no descriptor given, inputs "a" and "b" and output "out" give ports a and b as
			// singleton stream dispatches and out as a basic output dispatch, each named after its
			// stream.
			parallel = new ModuleDispatchDescriptor(name.getLocation());
			for (Stream s : inputStreams) {
				parallel.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(s.getLocatedName(), s.getLocatedName()));
			}
			for (Stream s : outputStreams) {
				parallel.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(s.getLocatedName(), s.getLocatedName()));
			}
		}
		// The dispatch descriptor is set only when one is given or made above.
		if (parallel != null) op.setDispatchDescriptor(parallel);
		// Registered with the app only after the error stream and dispatch descriptor are set.
		addOperator(op);
		return op;
	}

	public LocatedString genName(CharSequence description, SSQLElement elm) {
	    // Uses the element's location for the generated name.
	    return genName(description.toString(), elm.getLocation());
	}

    public Stream createAnonymousStream(String description, SSQLElement elm) {
        return createAnonymousStream(description, elm.getLocation());
    }

	public LockSet getLockset(String name) throws SSQLException {
		// A name with no data behind it fails the instanceof test as well, so it also gets the
		// "not a lock set" message.
		Data d = getData(name);
		if (! (d instanceof LockSet))
			throw new SSQLException(Msg.format("Data construct {0} is not a lock set", name));
		return (LockSet) d;
	}
	
	/**
	 * Same check as the String version, but the error carries the AST so it points at the name in
	 * the source.
	 */
	public LockSet getLockset(AST name) throws SSQLException {
		Data d = getData(name.getText());
		if (! (d instanceof LockSet))
			throw new SSQLException(Msg.format("Data construct {0} is not a lock set", name.getText()), name);
		return (LockSet) d;
	}
	
	public void addLockset(LocatedString name, Schema schema) throws StreamBaseException {
		addData(new LockSet(this, name, schema));
	}

	@Override
	public ExprContext newExprContext() {
		// Each module dynamic variable is added by name to the base context, bound to its tuple
		// field reference.
		ExprContext ctxt = super.newExprContext();
		for (ModuleDynamicVariable dynVar: moduleDynamicVariables()) {
			ctxt.addDynamicVariable(dynVar.getName(), dynVar.getTupleFieldRef());
		}
		return ctxt;
	}	
	
    /**
     * The base App context, without the module dynamic variables that newExprContext adds.
     */
    public ExprContext newExprContextWithNoDynamicVariables() {
        return super.newExprContext();
    }
	
	public void addMaterializedWindow(SSQLMaterializedWindowDefinition def, boolean isOutput)
			throws StreamBaseException {
		List<SSQLCreateWindow> windowCreations = def.getWindowDecl().getWindows();
		// Exactly one window is required: none gives an error naming the stream, two or more an
		// error spanning all the window declarations.
		if (Util.isEmpty(windowCreations)) {
			throw new SSQLException(Msg.format(
			"A window reference must be specified over the \"{0}\" stream in order to create a materialized windows",  
			def.getWindowDecl().stream.getName()));
		}
		if (windowCreations.size() > 1) {
			throw new SSQLException(Msg.format(
			"Materialized windows may not have more than one dimension"),
				Location.superSet(windowCreations));
		}
		Window window = windowCreations.get(0).getWindow();
		
		// The stream is resolved before the duplicate check, so an unknown stream is reported
		// before a name clash.
		Stream stream = def.getWindowDecl().stream.getStream(this);
		// The name is checked against every item in the app, not only materialized windows.
		if (getItem(def.getName()) != null) {
			throw new StreamBaseException(Msg.format("Duplicate materialized window \"{0}\" detected", def.getName()));
		}
		AppMaterializedWindow matWindow = new AppMaterializedWindow(this, def, window, stream,
	            TableVisibility.fromSharedExposed(isOutput, false));
		addData(matWindow);
	}
	
	/**
	 * SQL lookup specialization taking the table name as an AST, for error
	 * location purposes.
	 * 
	 * @param name
	 *            Quoted or unquoted table name
	 * @return Found table
	 * @throws SSQLException
	 *             the appropriate flavor of not-found error if the table was
	 *             not found.
	 */
	public AppQueryTable getTable(AST name) throws SSQLException {
	    // Any lookup failure is rewrapped with the location of the name AST.
	    try {
	        return getTable(name.getText());
	    } catch (StreamBaseException e) {
	        throw new SSQLException(e, LocUtil.fromAST(name));
	    }
	}

	public Stream getValidatedStream(AST tName) throws SSQLException {
		String name = tName.getText();
	    Stream stream = getStream(name);
		// A stream that is declared but has no schema yet is also rejected, so callers can rely on
		// getSchema being non-null.
		if (stream == null) {
			throw new SSQLException(
					Msg.format("Undeclared stream {0}", name), tName);
		} else if (stream.getSchema() == null) {
			throw new SSQLException(Msg.format(
					"Stream {0} is used before the schema is defined", name), tName);
		}
		return stream;
	}
	
	/**
	 * Keeps the Stream it wraps so template code can get the stream back.
	 */
	public class SSQLTemplateInputStreamRef extends InputStreamRef {
		private final Stream stream;
		
		public SSQLTemplateInputStreamRef(Stream stream) {
			super(stream);
			this.stream = stream;
		}
		
		public Stream getStream() {
			return stream;
		}
	}
	
	public TemplateParseContext getTemplateParseContext() {
		// A new anonymous context is made on each call; its lookups apply the same two checks as
		// getValidatedStream but throw TypecheckException.
		return new TemplateParseContext() {			
			@Override
			public InputStreamRef getStream(String name) throws TypecheckException {
				Stream s = SSQLApplication.this.getStream(name);
				if (s == null) throw new TypecheckException(
						Msg.format("No such stream {0}", name));
				if (s.getSchema() == null) throw new TypecheckException(s,
						Msg.format("Stream {0} cannot be used before it is defined",
								name));
				return new SSQLTemplateInputStreamRef(s);
			}

			@Override
            public Location getOuterLocation() {
                // Template parsing in this app has no enclosing location.
                return null;
            }
		};
	}

    /**
     * List version of addItem
     */
	public void addItems(java.util.List<Item> items) throws StreamBaseException {
		// Stops at the first item that fails; items added before it stay in the app.
		for (Item i : items) {
			addItem(i);
		}
	}

	public StreamPredicate newStreamPredicate(AST ast) {
		// The AST must be non-null, which the predicate's constructor asserts.
		return new SSQLStreamPredicate(this, ast);
	}
	
	@Override
	public Location getLocation() {
		return location;
	}
}
