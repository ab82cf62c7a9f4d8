package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.tibco.ep.dtm.logging.InternalErrorException;

/**
 * SubstitutingReader (filter reader) replaces occurrences of ${varName} or ${varName:-default}
 * with the value from the given Properties.
 *
 */
public class SubstitutingReader extends Reader {

    private static final char COMMENT_HASH_CHAR = '#';
    private static final char COMMENT_SLASH_CHAR = '/';
    private static final char ESCAPE_CHAR = '\\';
    private static final char QUOTE_CHAR = '"';

    private static final char SVAR_START_SEQUENCE_1 = '$';
    private static final char SVAR_START_SEQUENCE_2 = '{';
    private static final char SVAR_END_SEQUENCE = '}';

    // N.B. $[something] will be treated as a literal, not a substitution $[something]

    private static final String VALID_SVAR_NAME_REGEXP = "[a-zA-Z0-9_\\.-]+";
    /**
     * Compiled once at class load; a compile failure is rethrown as InternalErrorException.
     */
    private static Pattern VALID_SVAR_NAME_PATTERN;
    static {
        try {
            VALID_SVAR_NAME_PATTERN = Pattern.compile(VALID_SVAR_NAME_REGEXP);
        } catch(PatternSyntaxException pse) {
            throw new InternalErrorException(UtilMessageBundle.SUBST_READER_PATTERN_COMPILE_ERROR, pse);
        }
    }


    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(SubstitutingReader.class);

    private VariableInfoCallback variableInfoCallback;

    private boolean ignoreMissingVariables;

    /*
     * State for constructor
     */

    private final PushbackReader reader;
    private final Properties svars;
    private final String sourceDesc;

    /*
     * Member variables
     */

    // Reflect the string we are currently outputting a substituted value of
    private String substitutedString;
    /**
     * Position of the next character of substitutedString to emit.
     */
    private int substitutedStringIndex;

    // Number of newlines we've seen so far, to keep track of current line number.
    // Used mainly for error messages.
    private int line = 1;

    // If we're inside quotes, comment characters don't start a comment.
    private boolean quoting = false;

    private boolean multiquoting = false;


    // Avoid having an end quote cancel the `actual` start quote. E.g.:
    // { foo = "Hi \" there" }
    private boolean escaping = false;

    // Not going to process substitutions either if feeding content through to
    // use as comments.
    private boolean commenting = false;



    /**
     * Characters produced after cbuf filled up. unreadChar1 is emitted first, and -1 means the
     * slot is empty.
     */
    private int unreadChar1 = -1;
    private int unreadChar2 = -1;

    /**
     * Callback interface for the substiting reader to report on the variable bindings it detects.
     *
     */
    @FunctionalInterface
    public interface VariableInfoCallback {
        /**
         * Called when a variable binding is encountered; can be called multiple times
         * for the same variable, so it's up to the caller to do any de-duplication if required.
         *
         * @param lineNumber - the line number at which the variable binding is located
         * @param variableName - the name of the variable
         * @param value - the value bound to the variable, if any; may be <code>null</code>
         * @param defaultValue - the default value in case the variable doesn't have a given value; may be <code>null</code>
         */
        void accept(int lineNumber, String variableName, String value, String defaultValue);
    }

    /**
     * Constructs a SubstitutingReader wrapping the given reader, and obtaining variable bindings
     * from the given Properties.
     *
     * @param reader where to read configuration from
     * @param svars where to obtain {@link String} variable values from
     * @param sourceDesc description of the content source, used in error messages
     */
    public SubstitutingReader(Reader reader, Properties svars, String sourceDesc) {
        BasicUtils.assertNotNull("reader", reader);
        BasicUtils.assertNotNull("svars", svars);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);

        // Each step pushes back at most one character before it reads again.
        this.reader = new PushbackReader(reader, 3);
        this.svars = svars;
        this.sourceDesc = sourceDesc;
    }

    /**
     *
     * @return the <code>Properties</code> object holding the current string variable bindings; never null
     */
    public Properties getVariableBindings() {
        return svars;
    }

    /**
     *
     * @return the source description, used in exception messages, for example related to missing required variables
     */
    public String getSourceDescription() {
        return sourceDesc;
    }

    /**
     * Set the {@link VariableInfoCallback} that will be informed as the substituting reader detects variables,
     * along with any value and default value bound to each.
     *
     * @param variableInfoCallback the callback to set; or <code>null</code> to unset
     * @return this instance, for method chaining
     */
    public SubstitutingReader setVariableInfoCallback(VariableInfoCallback variableInfoCallback) {
        this.variableInfoCallback = variableInfoCallback;
        return this;
    }

    /**
     *
     * @return the callback to be notified of variable bindings, or <code>null</code> if no callback set
     */
    public VariableInfoCallback getVariableInfoCallback() {
        return variableInfoCallback;
    }

    /**
     * Set whether to ignore variables that occur in the source but have no value specified in the variable bindings
     * (and also no default). If <code>ignore</code> is set to <code>true</code>, then such variables are simply
     * replaced with the empty string. If <code>ignore</code> is <code>false</code>, then a missing variable triggers
     * an {@link IOException}.
     *
     * @param ignore whether to ignore missing variables
     * @return this instance, for method chaining
     */
    public SubstitutingReader setIgnoreMissingVariables(boolean ignore) {
        this.ignoreMissingVariables = ignore;
        return this;
    }

    /**
     *
     * @return whether the substituting reader ignores missing variables; see {@link #setIgnoreMissingVariables(boolean)}
     */
    public boolean isIgnoreMissingVariables() {
        return ignoreMissingVariables;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        // Marking is not supported, matching markSupported() returning false.
        throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_UNSUPPORTED_OPERATION, "mark"));
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public boolean ready() throws IOException {
        return (substitutedString != null && substitutedStringIndex < substitutedString.length()) || reader.ready();
    }

    @Override
    public void reset() throws IOException {
        throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_UNSUPPORTED_OPERATION, "reset"));
    }

    /**
     * Drain any remaining content from the reader, optionally to cause variable substitution errors to be reported.
     */
    public void drain() throws IOException {
        // Reading to the end forces every remaining reference to be resolved. Unknown variables or
        // malformed expressions later in the input therefore surface here as an IOException.
        char buf[] = new char[8 * 1024];
        while (read(buf, 0, buf.length) > 0) {
        }
    }

    /**
     * Read characters into a portion of the buffer, substituting variable references.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {

        BasicUtils.assertNotNull("cbuf", cbuf);

        int numCopied = 0;

        String localSubstitutedString = null;
        int localSubstitutedStringIndex = 0;

        // Each pass emits at most one character, taken in this order: parked characters, then the
        // value carried over from the previous call, then the value produced in this call. New
        // input is read only when all of these are empty.
        readChar_loop:
        while (len - numCopied > 0) {

            if (unreadChar1 != -1) {
                cbuf[off + numCopied++] = (char) unreadChar1;
                unreadChar1 = unreadChar2;
                unreadChar2 = -1;
                continue readChar_loop;
            }



            // See if there is data waiting to be read. If there is, use this before
            // checking for new content

            if (substitutedString != null) {
                if (substitutedStringIndex < substitutedString.length()) {
                    cbuf[off + numCopied++] = substitutedString.charAt(substitutedStringIndex++);
                    continue readChar_loop;
                } else {
                    // Once the carried value is used up it is cleared, so ready() stops counting
                    // it.
                    substitutedString = null;
                    substitutedStringIndex = 0;
                }
            }

            if (localSubstitutedString != null) {
                if (localSubstitutedStringIndex < localSubstitutedString.length()) {
                    cbuf[off + numCopied++] = localSubstitutedString.charAt(localSubstitutedStringIndex++);
                    continue readChar_loop;
                } else {
                    localSubstitutedString = null;
                    localSubstitutedStringIndex = 0;
                }
            }



            int c1 = reader.read();

            if (c1 == -1) {
                break readChar_loop;
            }

            if (c1 == ESCAPE_CHAR) {
                if (escaping) {
                    escaping = false;
                    numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                } else {

                    int c2 = reader.read();

                    if (c2 == -1) {
                        break;
                    } else {
                        // A backslash directly before '$' is dropped and the '$' is emitted as a
                        // literal, so "\${x}" comes out as "${x}". Any other escaped character
                        // keeps its backslash.
                        if (c2 == SVAR_START_SEQUENCE_1) {
                            // Descape
                            numCopied = copyWithPossibleDefer((char) c2, cbuf, off, len, numCopied);
                        } else {
                            // Pushing the next character back lets the main loop see it with
                            // escaping set. An escaped quote then does not toggle quoting, and an
                            // escaped newline does not end a comment.
                            escaping = true;
                            numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                            reader.unread(c2);
                        }
                    }
                }
            } else if (c1 == QUOTE_CHAR && !commenting) {
                if (escaping) {
                    escaping = false;
                    numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                } else {

                    int c2 = reader.read();


                    if (c2 == -1) {
                        numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                        break;
                    } else {
                        if (c2 == QUOTE_CHAR) {

                            int c3 = reader.read();

                            if (c3 == -1) {
                                numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                                numCopied = copyWithPossibleDefer((char) c2, cbuf, off, len, numCopied);
                                break;

                            } else {

                                // Three quotes open or close a multi-line string, and quoting
                                // follows it so that single quotes inside it do not toggle
                                // quoting. Two quotes in a row are an empty string and leave
                                // quoting unchanged.
                                if (c3 == QUOTE_CHAR) {
                                    multiquoting = !multiquoting;
                                    quoting = multiquoting;
                                    numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                                    numCopied = copyWithPossibleDefer((char) c2, cbuf, off, len, numCopied);
                                    numCopied = copyWithPossibleDefer((char) c3, cbuf, off, len, numCopied);
                                } else {
                                    numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                                    numCopied = copyWithPossibleDefer((char) c2, cbuf, off, len, numCopied);
                                    reader.unread(c3);
                                }
                            }
                        } else {
                            if (!multiquoting) {
                                quoting = !quoting;
                            }
                            numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                            reader.unread(c2);
                        }
                    }
                }
            } else if (c1 == '\n') {
                // A newline ends a comment only when it is not escaped.
                if (escaping) {
                    escaping = false;
                } else {
                    line++;
                    commenting = false;
                }
                numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
            } else if (c1 == COMMENT_HASH_CHAR && !quoting) {
                commenting = true;
                escaping = false;
                numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
            } else if (c1 == COMMENT_SLASH_CHAR && !quoting) {
                escaping = false;
                numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                int c2 = reader.read();
                if (c2 == -1) {
                    break;
                } else if (c2 == COMMENT_SLASH_CHAR) {
                    commenting = true;
                    numCopied = copyWithPossibleDefer((char) c2, cbuf, off, len, numCopied);
                } else {
                    reader.unread(c2);
                }
            } else if (c1 == SVAR_START_SEQUENCE_1 && !commenting) {
                int c2 = reader.read();
                if (c2 == -1) {
                    // A '$' at end of input is emitted as is.
                    numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                    break;
                } else if (c2 == SVAR_START_SEQUENCE_2) {
                    // The value is copied out verbatim on later passes without being scanned. A
                    // "${" or a quote inside a value is therefore never substituted again and
                    // never changes the quoting or comment state.
                    localSubstitutedString = getSubstitutedString();

                } else {
                    // A '$' not followed by '{' is literal, so "$[x]" passes through unchanged,
                    // and the following character is read again normally.
                    numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
                    reader.unread(c2);

                }
            } else {
                escaping = false;
                numCopied = copyWithPossibleDefer((char) c1, cbuf, off, len, numCopied);
            }
        } // end of "while we're expecting characters to read" readChar_loop

        // Local substitution is not finished - save state for next read
        if (localSubstitutedString != null) {
            if (localSubstitutedStringIndex < localSubstitutedString.length()) {
                substitutedString = localSubstitutedString;
                substitutedStringIndex = localSubstitutedStringIndex;
            }
        }

        // Returns -1, meaning end of stream, only when nothing was copied in this call.
        return numCopied == 0 ? -1 : numCopied;
    }

    /**
     * Collects the text up to the closing brace and returns its substituted value. A backslash
     * escapes '\', '$', '}' or a newline. An unescaped '$', an unescaped newline or end of input
     * raises an incomplete-expression error, so nested references such as "${a:-${b}}" are
     * rejected.
     */
    private String getSubstitutedString() throws IOException {
        StringBuilder sb = new StringBuilder();

        boolean escaping = false;
        while (true) {
            int c = reader.read();

            if (c == -1) {
                throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_INCOMPLETE_EXPRESSION, this.sourceDesc, this.line, SVAR_START_SEQUENCE_1, SVAR_START_SEQUENCE_2, sb.toString()));
            } else if (c == ESCAPE_CHAR) {
                if (escaping) {
                    escaping = false;
                    sb.append((char) c);
                } else {
                    escaping = true;
                }
            } else if (c == SVAR_START_SEQUENCE_1) {

                if (escaping) {
                    escaping = false;
                    sb.append((char) c);
                } else {
                    throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_INCOMPLETE_EXPRESSION, this.sourceDesc, this.line, SVAR_START_SEQUENCE_1, SVAR_START_SEQUENCE_2, sb.toString()));
                }
            } else if (c == SVAR_END_SEQUENCE) {
                if (escaping) {
                    escaping = false;
                    sb.append((char) c);
                } else {
                    return substitute(sb.toString());
                }
            } else if (c == '\n') {
                if (escaping) {
                    escaping = false;
                    sb.append((char) c);
                } else {
                    throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_INCOMPLETE_EXPRESSION, this.sourceDesc, this.line, SVAR_START_SEQUENCE_1, SVAR_START_SEQUENCE_2, sb.toString()));
                }
            } else {
                if (escaping) {
                    escaping = false;
                    sb.append(ESCAPE_CHAR);
                }
                sb.append((char) c);
            }
        }
    }

    /**
     * Perform the substitution.
     * @param svarExpr the expression between the braces, optionally with a default value after ":-"
     * @return the value to substitute for the expression
     */
    private String substitute(String svarExpr) throws IOException {
        String svarName;
        String svarDefault;
        // Only the first ":-" separates the name from the default. "port:-8080" gives name "port"
        // and default "8080", and "a:-b:-c" gives default "b:-c". "x:-" gives an empty default,
        // which is used rather than treated as missing.
        int idx = svarExpr.indexOf(":-");
        if (idx == -1) {
            svarName = svarExpr;
            svarDefault = null;
        } else {
            svarName = svarExpr.substring(0, idx);
            svarDefault = svarExpr.substring(idx + 2);
        }

        // The name is not checked against VALID_SVAR_NAME_PATTERN here. Only an empty name, or one
        // with leading or trailing whitespace, is rejected.
        if (svarName.length() == 0 || !svarName.equals(svarName.trim())) {
            throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_INVALID_EXPRESSION, this.sourceDesc, this.line, SVAR_START_SEQUENCE_1, SVAR_START_SEQUENCE_2, svarExpr, SVAR_END_SEQUENCE));
        }

        String val = svars.getProperty(svarName);

        // The callback runs before the missing-variable check, so it also sees variables that are
        // about to raise an error.
        if (variableInfoCallback != null) {
            variableInfoCallback.accept(this.line, svarName, val, svarDefault);
        }

        // A bound value wins even when it is empty; the default applies only when the property is
        // absent.
        if (val == null) {
            if (svarDefault != null) {
                DEBUG_LOGGER.trace("substituting reader for \"{}\" finds no value for variable \"{}\", returning default value \"{}\"", this.sourceDesc, svarName, svarDefault);
                return svarDefault;
            } else if (!ignoreMissingVariables) {
                throw new IOException(MessageFormat.format(UtilMessageBundle.SUBST_READER_UNKNOWN_VARIABLE, this.sourceDesc, this.line, svarName));
            } else {
                return "";
            }
        } else {
            DEBUG_LOGGER.trace("substituting reader for \"{}\" finds value \"{}\" for variable \"{}\" with default value \"{}\"", this.sourceDesc, val, svarName, svarDefault == null ? "[none]" : svarDefault);
            return val;
        }
    }

    /**
     * Checks every binding. Names must match VALID_SVAR_NAME_REGEXP, and a value may not contain a
     * newline that is not directly preceded by a backslash. Keys and values are cast to String, so
     * a non-String entry throws ClassCastException.
     */
    public static void validateSvars(Properties svars) throws ValidationException {
        for (Map.Entry<Object, Object> ent : svars.entrySet()) {
            String name = (String) ent.getKey();
            String value = (String) ent.getValue();
            if (!VALID_SVAR_NAME_PATTERN.matcher(name).matches()) {
                throw new ValidationException(MessageFormat.format(UtilMessageBundle.SUBST_READER_INVALID_VARIABLE, name));
            }
            if (containsUnquotedNewline(value)) {
                throw new ValidationException(MessageFormat.format(UtilMessageBundle.SUBST_READER_INVALID_NEWLINE, name));
            }
        }
    }

    /**
     * Returns true if any newline is not directly preceded by a backslash. A backslash-newline
     * pair passes, a bare newline fails, and a newline at index 0 always fails.
     */
    private static boolean containsUnquotedNewline(String value) {
        int prevIdx = 0;
        while (prevIdx < value.length()) {
            int idx = value.indexOf('\n', prevIdx);
            if (idx == -1) {
                return false;            // No newline found
            }
            if (idx <= 0 || value.charAt(idx - 1) != '\\')        // A newline not preceded by a backslash
            {
                return true;
            }
            prevIdx = idx + 1;
        }
        return false;
    }

    /**
     * Writes one character into cbuf or, when cbuf is already full, parks it in
     * unreadChar1/unreadChar2 so that the next read emits it first. The loop always leaves room
     * for the first character of each step. Only the second and third characters of a quote run
     * can be parked, which is why two slots suffice.
     */
    private int copyWithPossibleDefer(int c1, char[] cbuf, int off, int len, int copyPointer) {

        if (len - copyPointer >= 1) {
            cbuf[off + copyPointer] = (char) c1;
            copyPointer++;
        } else {
            if (unreadChar1 != -1) {
                unreadChar2 = unreadChar1;
            }
            unreadChar1 = c1;
        }

        return copyPointer;
    }
}
