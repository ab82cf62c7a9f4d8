package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.JDBCRunnable;
import com.melnodor.sb.jdbc.JDBCRunner;
import com.melnodor.sb.jdbc.SchemaBuilder;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class parses a SQL statement with StreamBase expressions inside, into a form
* that supports the java.sql.PrepareStatement paradigm. Every set of "{}" characters in the
* original SQL statement is fed to a StreamBase expression parser, and then replaced with "?".
* <p>
* After typechecking, the expressions are ready to be used with PreparedStatement.setParameters().
*/
public class Evaluator {
	private static final Logger _LOGGER = LoggerFactory.getLogger(Evaluator.class);

	/** Regex pattern to match a backslash-escaped left curly */
	private static final Pattern escapeLeftCurly = Pattern.compile("[\\\\][{]");

	/** Regex pattern to match a backslash-escaped right curly */
	private static final Pattern escapeRightCurly = Pattern.compile("[\\\\][}]");

	/** Regex pattern to match the marker standing in for an escaped left curly */
	private static final Pattern unescapeLeftCurly = Pattern.compile("____SB_MARKER1____");

	/** Regex pattern to match the marker standing in for an escaped right curly */
	private static final Pattern unescapeRightCurly = Pattern.compile("____SB_MARKER2____");

	/** Regex pattern to match a curly injection expression */
    private static final Pattern expPattern = Pattern.compile("[{][^}]*[}]");
    
    // Allow user to mark left curly from injection expression using backslash escape
    /** Marker */
    private static final String CURLY_MARKER_LEFT = "____SB_MARKER1____";
    
    /** Marker */
    private static final String CURLY_MARKER_RIGHT = "____SB_MARKER2____";

    /** The parsed injection expressions */
    protected CExprList expressions;

    /** The sql string */
    private String sql;

    /** The result set schema */
    private Schema resultSetSchema;

    /** Boolean for the sql test: is it a select */
    protected boolean isSelect = false;

    /** The raw injection expressions. */
    private final List<String> sbExpressions = new ArrayList<String>();

    /** Pattern for the start of a SQL select statement. */
    private static final Pattern selectPattern =
    	Pattern.compile("^[\\s]*select", Pattern.CASE_INSENSITIVE);
    private SchemaBuilder schemaBuilder = new SchemaBuilder();

    /** Flag to use prepareCall instead of prepareStatement. */
    protected boolean usePrepareCall = false;

    /** Boolean for the user specified mapping */
    private boolean userSpecifiedColumnNames = false;

    /** Query timeout for executeQuery */
    private int queryTimeoutMs;

    /** The prepared sql statement */
    protected String preparedSQL;

    /** The sql statement formatted for use with MessageFormat.format */
    protected String preformattedSQL;
    
    /** Info on the database connection */
    protected final DataSourceInfo dataSourceInfo;

    /** Flag to use callable statements */
    private Boolean useCallableStatement;

    /** Output column in call statement */
    private Integer outputColumn;

	/**
	 * The sql string, with an attached location, kept for error reporting
	 */
    private LocatedString locatedSql;

    /**
     * True when the user supplied a result set schema, in which case typecheck
     * returns it without consulting the database.
     */
    private final boolean skipDatabaseTypecheck;

    /**
     * A registrry of expressions to evaluate to empty string,
     * for purposes of populating parameters on a PreparedStatement.
     */
    private CType.Registry<EmptyStringExpression> emptyStringRegistry;

    /**
     * Creates a new evaluator
     * @param params JDBC parameters entered by the user
     * @param info the database connection info
     * @param schemaProvider provider used to resolve the result set schema
     */
	public Evaluator(
			final JdbcParamsIr params, final DataSourceInfo info, final SchemaUtil.SchemaProvider schemaProvider)
	throws TypecheckException {
		this(
				info,
				params.getResultSetSchemaRef().resolveSchema(schemaProvider),
				params.getSql(),
				params.getUseCallableStatement().getValue(),
				params.getOutputColumn().getValue(),
				LocatedString.unwrap(params.getQueryTimeoutMs()));
	}

	/**
	 * Creates a new evaluator
	 * @param info the database connection info
	 * @param resultSetSchema the schema for select JDBC queries
	 * @param locatedSql the SQL to evaluate, with location
	 * @param useCallableStatement use callable statements
	 * @param outputColumn for callable statements
	 * @param queryTimeoutMsStr the JDBC query timeout as a string; 0 is used if it isn't a number
	 */
    public Evaluator(final DataSourceInfo info,
    				 final Schema resultSetSchema,
    				 final LocatedString locatedSql,
    				 final Boolean useCallableStatement,
    				 final Integer outputColumn,
    				 final String queryTimeoutMsStr) {
        this.locatedSql = locatedSql;
        this.useCallableStatement = useCallableStatement;
    	this.dataSourceInfo = info;
        this.outputColumn = outputColumn;
        // An empty or non-numeric timeout becomes 0; any other integer, including a negative one,
        // is kept as given.
        if (Util.isEmpty(queryTimeoutMsStr)) {
        	this.queryTimeoutMs = 0;
        } else {
        	int timeout;
        	try {
        		timeout = Integer.parseInt(queryTimeoutMsStr);
        	} catch (final NumberFormatException nfe) {
				timeout = 0;
			}
        	this.queryTimeoutMs = timeout;
        }

        final String originalSql = Util.getValue(locatedSql, "");
        // Set from the schema as passed, before an empty schema is cleared below, so a non-select
        // statement given a zero-field schema still skips the database and typecheck returns null.
        this.skipDatabaseTypecheck = (resultSetSchema != null);
        this.resultSetSchema = resultSetSchema;

		// A zero-field user schema is kept only for a literal SELECT; for anything else it is
		// dropped.
		if (resultSetSchema != null && resultSetSchema.getFieldCount() == 0) {
			if (!this.isLiteralSelect(originalSql)) {
				this.resultSetSchema = null; 
			}
        }

        // Replace CRLF's
        this.sql = parseCRLF(originalSql);

        // Parse for prepared statement (using '?') like syntax
        this.parse(sql);
        // Has to run before typecheck, since makePreparedSQL looks up placeholder literals in this
        // registry.
        this.initRegistry();

        // If the user entered a schema then we have to return a schema.
        if (this.resultSetSchema != null) {
            userSpecifiedColumnNames = true;
            // Overrides the value parse() set, so this block has to run after parse(); a user
            // schema makes any statement count as a select, even one that does not start with
            // SELECT.
            isSelect = true;
            // A result set with no parameters but that is not a literal
            // SELECT statement needs prepareCall
            usePrepareCall = !isLiteralSelect(originalSql);
        }
    }

    /**
     * prepulate registry with expressions to use when evaluating prepared statement params
     */
    protected void initRegistry() {
        // Each scalar type maps to a SQL literal the database can prepare in place of the
        // expression; tuple, list, capture and function types throw, as only scalar expressions
        // are allowed.
        this.emptyStringRegistry = new CType.Registry<EmptyStringExpression>("emptyStringRegistry");
        this.emptyStringRegistry.register(CType.BLOB, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                return "''"; 
            }
        });
        this.emptyStringRegistry.register(CType.BOOL, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                return "false"; 
            }
        });

        this.emptyStringRegistry.register(CType.DOUBLE, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                return "0.0";
            }
        });
        this.emptyStringRegistry.register(CType.INT, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                return "0";
            }
        });
        this.emptyStringRegistry.register(CType.LONG, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                return "0";
            }
        });
        this.emptyStringRegistry.register(CType.STRING, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                return "''''";
            }
        });
        this.emptyStringRegistry.register(CType.TIMESTAMP, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                // pick an arbitrary time
                return "'1960-07-15'";
            }
        });
        this.emptyStringRegistry.register(CType.TUPLE, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                throw new TypecheckException(
                        "JDBC substitution expressions can not evaluate to tuple expressions. " +
                        "Only scalar expressions are allowed.");
            }
        });
        this.emptyStringRegistry.register(CType.LIST, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                throw new TypecheckException(
                        "JDBC substitution expressions can not evaluate to list expressions. " +
                        "Only scalar expressions are allowed.");
            }
        });
        this.emptyStringRegistry.register(CType.CAPTURE, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                throw new TypecheckException(
                        "JDBC substitution expressions can not evaluate to capture expressions. " +
                        "Only scalar expressions are allowed.");
            }
        });
        this.emptyStringRegistry.register(DataType.FUNCTION, new EmptyStringExpression() {
            @Override
            public String get() throws TypecheckException {
                throw new TypecheckException(
                        "JDBC substitution expressions can not evaluate to function expressions. " +
                        "Only scalar expressions are allowed.");
            }
        });
        emptyStringRegistry.finishedRegistering();
    }

    /**
     * Get the prepared statement text.
     * @return the sql text with injection expressions replaced by '?'
     */
	public String getSQLForPreparedStatement() {
        return sql;
    }

    /**
     * Type checker. returns a schema if the sql string is a selct
     * NULL otherwise
     * @param ctxt the typechecking context
     * @return the resultSet schema in case the sql string is a select
     * @throws TypecheckException If parsing expressions and/or database query fails
     */
    public Schema typecheck(final ExprContext ctxt) throws TypecheckException {
        Connection connection = null;
        // parse injected expressions
        fillExpressionFields(ctxt);

        try {
        	// Only need to get the schema or check the database if it hasn't been specified.
        	// Otherwise just return the user-specified schema (regardless of what the db says).
        	if (skipDatabaseTypecheck) {
        		return resultSetSchema;
        	}

        	final ConnectionRunner cr = new ConnectionRunner(dataSourceInfo);
        	final String connTimeoutMsg = MessageFormat.format("Timeout after {0} ms while connecting to data-source {1}",
        			dataSourceInfo.getTimeout(),
        			getDataSourceName());
        	final String connErrMsg = MessageFormat.format("Error connecting to data-source {0}",
        					getDataSourceName());
			// This may time out and stuff a connection into cr
			JDBCRunner.background(dataSourceInfo.getTimeout(),
					connTimeoutMsg, connErrMsg,
					cr);
			final Connection conn = cr.getConnection();
			// Held in the outer variable so the finally block can release it.
			connection = conn;

        	if (this.isSelect) {
        		//Honor the query timeout, so we don't hang forever on typecheck
        		final String prepareTimeoutMsg = MessageFormat.format("Timeout after {0} ms in JDBC prepareStatment call to to the data-source {1} in sql expression \"{2}\"",
        				dataSourceInfo.getTimeout(),
        				getDataSourceName(),
        				sql);
        		final String prepareErrMsg = MessageFormat.format("Invalid SQL expression \"{0}\"", sql);
				// The schema builder gets both forms: the text with '?' markers and the text with
				// placeholder literals.
				schemaBuilder.setParameters(expressions);
				this.resultSetSchema = schemaBuilder.makeSchemaFromSelect(getSQLForPreparedStatement(),
        				preparedSQL, locatedSql.getLocation(), conn, dataSourceInfo.getTimeout(),
						prepareTimeoutMsg,
						prepareErrMsg);
			// A select must yield at least one column; a null or empty schema from the database is
			// an error.
			if (resultSetSchema == null || resultSetSchema.getFieldCount() == 0) {
				// A select statement must yield at least one column
				throw new TypecheckException(
						"Internal error: a select statement returns 0 columns, contact StreamBase customer support");
			}
        } else {
        	// Still need to check the database. See if we're able to do a prepareStatement operation that doesn't throw
        	// an exception. Anything that throws (TimeoutException or SQLException is fatal for typecheck.
        	final String prepareTimeoutMsg = MessageFormat.format("Timeout after {0} ms in JDBC prepareStatment call to to the data-source {1} in sql expression \"{2}\"",
        			dataSourceInfo.getTimeout(),
        			getDataSourceName(),
        			sql);
        	final String prepareErrMsg = MessageFormat.format("Invalid SQL expression \"{0}\"", sql);
			JDBCRunner.background(dataSourceInfo.getTimeout(), prepareTimeoutMsg, prepareErrMsg, new JDBCRunnable() {
        		@Override
				public void run()
        		throws TypecheckException {
        			PreparedStatement typecheckStatement = null;
        			try {
        				typecheckStatement = conn.prepareStatement(getSQLForPreparedStatement());
        				// Further check the database to see if we can get the resultSetMetaData
    					try {
        					if (typecheckStatement != null) {
        						typecheckStatement.getMetaData();
        					}
    					} catch (final SQLException sqe1) {
	    					// We expect that for non-select statements we won't be able to get result data, and that's fine
	    					Evaluator._LOGGER.trace(sqe1.getMessage(), sqe1);
	    					//Report any non SQLExceptions exceptions at the debug level
    					} catch (final Throwable t) {
    						Evaluator._LOGGER.debug(t.getMessage(), t);
    					}
    				} catch (final SQLException e) {
						final String msg = MessageFormat.format("Invalid SQL expression ''{0}'': {1}", locatedSql, e.getMessage());
						throw new TypecheckException(locatedSql, msg, e);
					} finally {
    					// Closed on every path, including when prepareStatement throws and the
    					// statement is still null.
    					Util.close(typecheckStatement);
    				}
        		}
        	});
        	//Not a select, so there's no schema.
        	resultSetSchema = null;
        }
        	return resultSetSchema;
        } catch (final TypecheckException e) {
        	// Rethrown unchanged so the generic handler below does not wrap it a second time.
        	throw e;
        } catch (final Exception e) {
        	throw new TypecheckException("Invalid SQL expression '" + sql + "'", e);
        } finally {
			// Runs on every path, including the early return of a user-specified schema, when
			// connection is still null.
			dataSourceInfo.releaseConnection(connection);
		}
    }

    /**
     * Record expression fields before typechecking
     * @param ctxt the typechecking context
     * @throws TypecheckException If parsing expressions and/or database query fails
     */
    protected void fillExpressionFields(final ExprContext ctxt) throws TypecheckException {
        // Rebuilt from the strings the constructor collected on every call, so typecheck can run
        // more than once.
        final CExpr[] expr = new CExpr[sbExpressions.size()];
        int i = 0;
        for (final String exprString : sbExpressions) {
			try {
				expr[i++] = ctxt.parse(exprString, (String) null);
			} catch (final ExprException e) {
				throw new TypecheckException(e);
			}
        }
        this.expressions = new CExprList(expr);
        this.makePreparedSQL();
    }

    /**
     * Get the expression fields
     * @return the expression fields
     */
    public CExprList getExpressions() {
        return this.expressions;
    }

    /**
     * Get the database info
     * @return dataSourceInfo
     */
    public DataSourceInfo getDataSourceInfo() {
		return this.dataSourceInfo;
    }

    /**
     * Get the flag if to use callable statements
     * @return the flag if to use callable statements
     */
    public boolean getUseCallableStatements() {
        return this.useCallableStatement;
    }

    /**
     * Get the column where the output of the callable statement will be placed
     * @return the column if using callable statements; otherwise return 0
     */
    public int getOutputColumn() {
        //return output column, but only if we're using callable statements
        if (getUseCallableStatements()) {
            return this.outputColumn;
        }

        return 0;
    }

    /**
     * Check if the user entered a schema.
     * @return the boolean testing if the user entered a schema
     */
    public boolean getUserSpecifiedColumnNames() {
        return this.userSpecifiedColumnNames;
    }

    /**
     * Get if sql string should be reformatted before calling prepareStatement()
     * @return a boolean testing if sql string should be reformatted before calling prepareStatement()
     */
    public boolean getUsePrepareCall() {
        return this.usePrepareCall;
    }

    /**
     * Parse the injection expressions in two different ways:
     * for use with the PrepareStatement 
     * and for use with the messageFormat 
     * @param sqlString Original SQL
     */
    private void parse(final String sqlString) {
    	parseForPreparedStatement(sqlString);
    	// Both passes run the same pattern over the same text, so the n-th expression in
    	// sbExpressions is the one formatted as {n}; makePreparedSQL relies on that pairing.
    	parseWithoutPreparedStatement(sqlString);
	}

    /**
     * Drops the carriage return of CRLF pairs outside single quotes, when enabled
     * by the compiler properties.
     */
    private String parseCRLF(String sqlIn) {

    	CompilerProperties compProps = CompilerProperties.getInstance();
    	if (!compProps.JDBC.DO_SQL_CRLF_PREPARSING) {
    		return sqlIn;
    	}

    	// The loop below reads charAt(0) before any length check, so empty text has to return
    	// here.
    	if (Util.isEmpty(sqlIn)) {
    		return sqlIn;
    	}

    	StringBuilder buf = new StringBuilder();

    	boolean inQuote = false;
    	int length = sqlIn.length();
    	int p = 0;

    	do {
    		char ch = sqlIn.charAt(p);
    		if (ch == '\'') {
    			inQuote = !inQuote;
    		}
    		// The carriage return is dropped only outside quotes and only when at least one
    		// character follows the LF; a CRLF that ends the text is kept. A doubled quote inside
    		// a literal toggles the state twice, leaving it unchanged.
    		if (!inQuote && ch == '\r' && p + 2 < length && 
    				sqlIn.charAt(p + 1) == '\n') {
    			// Advances past the CR so the LF is appended in its place.
    			ch = sqlIn.charAt(++p);
    		}
    		buf.append(ch);
    	} while (++p < length);

    	return buf.toString();
    }

    /**
     * Parse the injection expressions. Store the injection expressions to be fed through
     * a StreamBase expression processor later on. Replace the expression with the '?'
     * JDBC parameter marker.
     *
     * @param sqlString SQL string before parsing
     */
    protected void parseForPreparedStatement(final String sqlString) {
		String sqlstr = sqlString;
		_LOGGER.debug("Initial sql text: {}", sqlstr);

        this.isSelect = isLiteralSelect(sqlString);
		_LOGGER.debug("isSelect {}", this.isSelect);

		// allow user to escape left curly using (backslash+left curly)
		Matcher em = escapeLeftCurly.matcher(sqlstr);
		// The backslash is consumed here; the marker turns back into a bare curly after matching,
		// so "\{" ends up as "{" in the SQL.
		sqlstr = em.replaceAll(CURLY_MARKER_LEFT);

		// allow user to escape right curly using (backslash+right curly)
		em = escapeRightCurly.matcher(sqlstr);
		sqlstr = em.replaceAll(CURLY_MARKER_RIGHT);

        final Matcher m = expPattern.matcher(sqlstr);
        final StringBuffer buf = new StringBuffer();
        // The pattern stops at the first right curly, so an expression cannot contain '}' and
        // curlies cannot nest; escaped curlies were already replaced by markers, so they are not
        // matched.
        while (m.find()) {
            // Strips the enclosing curlies; "{x + 1}" yields "x + 1".
            final String expr = sqlstr.substring(m.start() + 1, m.end() - 1);
			_LOGGER.debug("expression: {}", expr);

            this.sbExpressions.add(expr);
            // '?' contains no '$' or backslash, so it needs no quoting as a replacement.
            m.appendReplacement(buf,"?");
        }
        m.appendTail(buf);

		// Remove the markers that were added in place of left/right curly, with or without
		// expressions (without any, buf holds sqlstr unchanged).
		em = unescapeLeftCurly.matcher(buf.toString());
		sqlstr = em.replaceAll("{");
		em = unescapeRightCurly.matcher(sqlstr);
		sql = em.replaceAll("}");

		_LOGGER.debug("sql text: {}", sql);
    }

    private boolean isLiteralSelect(final String sqlText) {
        // Check to see if the sql statement is a select statement
        final Matcher smatcher = selectPattern.matcher(sqlText);
        // The pattern is anchored, so only the start is tested; there is no word boundary, so any
        // text whose first word begins with "select" counts.
        return smatcher.find();
	}

	private void parseWithoutPreparedStatement(String sqlText) {

		// allow user to escape left curly using (backslash+left curly)

		Matcher em = escapeLeftCurly.matcher(sqlText);

		sqlText = em.replaceAll(CURLY_MARKER_LEFT);

		// allow user to escape right curly using (backslash+right curly)

		em = escapeRightCurly.matcher(sqlText);

		sqlText = em.replaceAll(CURLY_MARKER_RIGHT);
		

		// Replace sb expressions with indexed { #}
		// but escaping existing {}'s
		Matcher m = expPattern.matcher(sqlText);
		StringBuffer buf = new StringBuffer();
		boolean hasMatches = false;

		int index = 0;
		while (m.find()) {
			// Braces are not special in a Matcher replacement, so this emits the argument index as
			// is; "a = {x} and b = {y}" becomes "a = {0} and b = {1}".
			m.appendReplacement(buf, "{" + index + "}");
			hasMatches = true;
			index++;
		}
		m.appendTail(buf);

		this.preformattedSQL = hasMatches ? buf.toString() : sqlText;

		// replace all occurrences of ' with ''
		// so MessageFormat.format keeps the quotes literal

		buf = new StringBuffer();
		int i = 0;
		int j;
		// MessageFormat treats a single quote as a quoting character, so each one is doubled;
		// "name = 'x'" becomes "name = ''x''" and formats back to the original.
		while ((j = this.preformattedSQL.indexOf('\'', i)) != -1) {
			buf.append(
					this.preformattedSQL.substring(i, ++j)).append('\'');
			i = j;
		}

		buf.append(this.preformattedSQL.substring(i));
		this.preformattedSQL = buf.toString();

		// Remove the markers that were added in place of left curly
		// and right curly respectively, with or without expressions.
		// Escape issued braces so MessageFormat.format does not choke.
		String s = this.preformattedSQL;
		em = unescapeLeftCurly.matcher(s);
		// Restored as quoted curlies, which MessageFormat prints literally instead of reading
		// them as an argument index.
		sqlText = em.replaceAll("'{'");
		em = unescapeRightCurly.matcher(sqlText);
		this.preformattedSQL = em.replaceAll("'}'");

		_LOGGER.debug("preformatted sql text: {}", this.preformattedSQL);
	}

    /**
     * Concatenates the fields of both schemas, those of s1 first.
	 * @param s1 first schema
	 * @param s2 second schema
	 * @return union of schemas
	 */
	public Schema merge(final Schema s1, final Schema s2) {
		// A null schema counts as empty; if both are null, null is returned.
		if (s1 == null) {
			return s2;
		}

		if (s2 == null) {
			return s1;
		}

		final Schema.Field[] fields1 = s1.getFields();
		final Schema.Field[] fields2 = s2.getFields();
		final int len1 = fields1.length;
		final int len2 = fields2.length;
		// Fields are concatenated with no check for duplicate names; the result takes the name of
		// s1.
		final Schema.Field[] fields = new Schema.Field[len1 + len2];
		System.arraycopy(fields1, 0, fields, 0, len1);
		System.arraycopy(fields2, 0, fields, len1, len2);
		return new Schema(s1.getName(), fields);
	}

    /**
     * Method to replace each SB expression with 0 or "" or some string that will fit the
     * type.
     * @throws TypecheckException
     */
    protected void makePreparedSQL() throws TypecheckException {
        // Compute the expressions for the preparedSQL string
        if(this.expressions.isEmpty() == false) {
        	// One entry per expression in parse order, so expStrings[i] fills {i}.
        	final String[] expStrings = new String[this.expressions.size()];
        	int i = 0;
        	Map zeroOverrides = dataSourceInfo.getZeroOverrides();
        	for(final CExpr val : this.expressions) {
        		final CType type = val.getType();
        		// Overrides are looked up by the boxed expression index, so a map keyed by 0, 1,
        		// ... replaces the placeholder for the matching expression only.
        		if (zeroOverrides != null && zeroOverrides.containsKey(i)) {
        			expStrings[i] = zeroOverrides.get(i).toString();
        		} else {
        			expStrings[i] = makeEmptyArgumentExpression(type);
        		}
        		i++;
        	}

			// next up setup the test prepared statement...
			String formSQL = preformattedSQL;
			
			// When the whole format text starts and ends with a curly, the leading one is quoted
			// so MessageFormat takes it as literal text rather than the start of an argument.
			if (formSQL.matches("^\\s*\\{.*\\}\\s*$")) {
				formSQL = preformattedSQL.replaceFirst("^\\s*\\{", "'{'");			
			}
			
			// The arguments are inserted verbatim and are not parsed as patterns, so a STRING
			// placeholder of '''' reaches the SQL text unchanged.
			this.preparedSQL = MessageFormat.format(formSQL, (Object[])expStrings);
        }
        else {
            // With no expressions there is nothing to substitute, so the placeholder text is the
            // '?' text.
            this.preparedSQL = sql;
        }
    }

    /**
     * Gets the empty value for the type.
     * @param type the expression type
     * @return The empty value for the type
     * @throws TypecheckException If the type is not known
     */
    protected String makeEmptyArgumentExpression(final CType type) throws TypecheckException {
        // A type with no registration throws, naming the type and its class.
        final EmptyStringExpression ese = this.emptyStringRegistry.get(type);
        if (ese != null) {
            return ese.get();
        }
        throw new TypecheckException(MessageFormat.format(
                "Unknown type: {0} ({1})", type, type.getClass()));
    }

    /**
     * Get the schema
     * @return the schema, or null if there is none
     */
    public Schema getResultSetSchema() {
        return this.resultSetSchema;
    }

    /**
     * Check if user entered a schema
     * @return user entered a schema
     */
    public boolean hasUserSpecifiedSchema() {
		return this.userSpecifiedColumnNames;
	}

    /**
     * Get the original sql text
     * @return the sql text as supplied by the user
     */
	public String getOriginalSQLText() {
		return Util.getValue(this.locatedSql, "");
	}

	/**
	 * Get the data source name
	 * @return the data source name
	 */
	public String getDataSourceName() {
		return this.dataSourceInfo.getDataSourceName();
	}

	/**
	 * Is it a select
	 * @return is it s select
	 */
	public boolean isSelect() {
		return this.isSelect;
	}

	/**
	 * Get this SchemaBuilder
	 * @return this SchemaBuilder
	 */
	public SchemaBuilder getSchemaBuilder() {
		return this.schemaBuilder;
	}

	/**
	 * Get the preFormated sql text 
	 * @return the preFormated sql text 
	 */
	public String getPreformattedSql() {
		return this.preformattedSQL;
	}

	/**
	 * Gets the query timeout in milliseconds
	 * @return the query timeout value in milliseconds
	 */
	public int getQueryTimeoutMs() {
		return queryTimeoutMs;
	}

	/**
	 * Runs inside JDBCRunner.background so the connection attempt is bounded by the data source
	 * timeout; the result is read back with getConnection afterwards.
	 */
	class ConnectionRunner implements JDBCRunnable {
    	Connection conn;
    	DataSourceInfo dataSource;

    	ConnectionRunner(final DataSourceInfo ds) {
    		dataSource = ds;
    	}

		@Override
		public void run() throws Exception {
			this.conn = this.dataSource.getConnection(dataSource.numTypecheckReconnectAttempts());
		}

		Connection getConnection() {
			return conn;
		}
    };

	/**
	 * A zero empty string expression
	 */
	private abstract class EmptyStringExpression implements DataType.Registry.Functor {
		/**
		 * Gets the empty string expression as String
		 * @return the empty string expression
		 * @throws TypecheckException If getting the empty string expression fails
		 */
	    public abstract String get() throws TypecheckException;
	}
	
}
