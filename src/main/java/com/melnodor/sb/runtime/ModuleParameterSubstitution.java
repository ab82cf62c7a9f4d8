package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ModuleParameterBindingsIr;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import org.eclipse.core.runtime.IProgressMonitor;

public class ModuleParameterSubstitution
{

    private final RunnableText module;
    private final Params containerScopeParams;
    private final Params moduleScopeParams;
    private final AppParseContext ctxt;

    public ModuleParameterSubstitution(RunnableText module, Params containerScopeParams,
            Params moduleScopeParams, AppParseContext ctxt)
    {
        this.module = module;
        this.containerScopeParams = containerScopeParams;
        this.moduleScopeParams = moduleScopeParams;
        this.ctxt = ctxt;
    }

    /**
     * Expands ${name} references in the module text. The bindings come from conf file parameters,
     * container scope, module defaults and module scope.
     */
    public RunnableText expandModuleParameterReferences(IProgressMonitor monitor) throws StreamBaseException
    {
        CharSequence moduleText = module.getText();
        boolean isXml = App.isXML(moduleText);

        // These are the conf file params that did not have a preceding module scope definition
        LocatedStringMap confFileParams = ctxt.getTypecheckEnv().getOperatorParameters();

        ModuleParameters moduleParams;
        // The module is built only to read its parameter definitions; substitution later runs on
        // the original text.
        try
        {
            // Extract module parameter info
            App unexpandedApp = App.doCreate(
                module,
                ctxt,
                new ModuleParseContext(containerScopeParams, moduleScopeParams,
                                       ModuleParseContext.InterfaceMode.FOR_IMPLEMENTS, 0),
                              true, monitor);

            moduleParams = unexpandedApp.getParameterDefinitions();
        }
        catch (StreamBaseException e)
        {
            // Could happen due to missing include for example.
            Msg.debug2(Msg.format("Ignored error while extracting module parameters: {0}",
                                 e));
            // With no definitions, any module-scope setting fails the check below, and any
            // reference without a bound value fails in replaceParam.
            moduleParams = new ModuleParameters();
        }

        // Verify module-scope param settings
        for (LocatedString paramName : moduleScopeParams.paramNames()) {
            if (moduleParams.getParameter(paramName.getString()) == null) {
                throw new TypecheckException(
                        paramName,
                        Msg.format("Unrecognized module parameter: \"{0}\", valid parameters: {1}",
                                    paramName, moduleParams.getParameterNames())
                );
            }
        }

        LocatedStringMap params = new LocatedStringMap();
        ModuleParameterBindingsIr bindings =
            new ModuleParameterBindingsIr(
                confFileParams,
                new LocatedStringMap(containerScopeParams.getMap()),
                moduleParams.getDefaultParameterValues(),
                new LocatedStringMap(moduleScopeParams.getMap())
            );

        // Fills params from the four layers passed to the bindings above.
        bindings.populate(params);

        CharSequence output = doSubstitution(moduleText, isXml, moduleParams, params,
                                          module.getFilename());
        return new RunnableText(output, module.getFilename());
    }

    /**
     * Replaces ${name} parameter references in the text with their values,
     * skipping escaped references and, for non-XML text, references inside comments.
     *
     * @param in
     * @param isXml controls how escaping is done by this method for parameter substitutions.
     * @param moduleParams Module parameters declared in the module.  These are also used
     * to find the default parameter value in case the user hasn't specified a value.
     * This method assumes the parameters here have already been validated.
     * @param params Parameter values supplied by the user
     * @throws TypecheckException
     */
    public static CharSequence doSubstitution(CharSequence in, boolean isXml,
            ModuleParameters moduleParams, LocatedStringMap params, String filename)
        throws TypecheckException
    {
        // Quote counts advance only on unescaped quotes and are never reset. A backslash records
        // its own index in escapeAt. That state survives exactly one following character, because
        // it is cleared when escapeAt != index.
        String input = in.toString();
        int escapeAt = -1;
        int index = 0;
        int singleQuoteCount = 0;
        int doubleQuoteCount = 0;
        StringBuilder output = new StringBuilder(input.length());
        while (index < input.length())
        {
            char ch = input.charAt(index);
            switch(ch)
            {
            case '\'':
                if (escapeAt == -1) singleQuoteCount++;
                break;
            case '"':
                if (escapeAt == -1) doubleQuoteCount++;
                break;
            case '\\':
                // Toggle escape state, skipping doubly escaped escape char.
                escapeAt = (escapeAt == -1) ? index : -1;
                break;
            case '/': // Any chance this is a comment?
                if (!isXml && // Ignore EscForP comments for XML docs.
                    !inQuote(doubleQuoteCount, singleQuoteCount) && // Ignore comments in quotes
                    isChar(input, index + 1, '*'))
                {
                    // We're in a comment, and it starts with /*,
                    // flush through the next occurrence of */ (or EOS if none)
                    // without processing any parameters within the comment.
                    index = flushTo(input, index, output, "*/");
                    continue;  // Bypasses bookkeeping resets below.
                }
                break;
            case '-': // Any chance this is a comment?
                if (!isXml && // Ignore EscForP comments for XML docs.
                        !inQuote(doubleQuoteCount, singleQuoteCount) && // Ignore comments in quotes
                        isChar(input, index + 1, '-'))
                {
                    // We're in a comment, and it starts with --,
                    // flush through the next occurrence of a line ending
                    // without processing any parameters within the comment.
                    index = flushTo(input, index, output, "\n");
                    // The comment is copied through the "\n" inclusive; a "\r\n" ending works
                    // because "\n" follows the "\r".
                    continue;  // Bypasses bookkeeping resets below.
                }
                break;
            case '$':  // Any chance this is a param reference?
                // An escaped "$", or a "$" not followed by "{", is copied as an ordinary
                // character.
                if (escapeAt != -1 || !isChar(input, index + 1, '{')) break;
                // Potential reference.  Scan forward to close brace.
                int endIndex = input.indexOf("}", index+2);
                // With no "}" anywhere later, the "$" is copied literally and scanning goes on.
                if (endIndex == -1) break;
                // E.g. "${ab}" starting at 10: indexOf gives 14, endIndex becomes 15, and the name
                // is substring(12, 14) = "ab".
                endIndex++;  // Include that close brace for replace.
                // We've found a reference, but now we need to merge the source string
                // forward to the ref start and then figure out what to put in its place.
                index = replaceParam(isXml, inQuote(doubleQuoteCount, singleQuoteCount),
                                     index, endIndex,
                                     input, output, params, moduleParams, filename);
                // The quote counts are not updated for quotes inside the reference or the
                // substituted value.
                continue; // Bypasses bookkeeping resets below.
            }
            // Clear escape state if we're not in an escape sequence,
            // and we're not starting one now.
            if (escapeAt != index) { escapeAt = -1; }
            // Finally, flush through the character we were just looking at.
            // Without writing the character, we create a loop, so data must
            // be flushed for all non-continue transitions from this loop.
            output.append(ch);
            index++;
        }
        return output;
    }

    /**
     * Returns true if the parsing index points at a character inside of
     * a quoted string or attribute value.
     */
    private static boolean inQuote(int doubleQuoteCount, int singleQuoteCount) {
        // Quoted means an odd count of either kind of quote seen so far. The two counts are kept
        // independently.
        return (doubleQuoteCount % 2 != 0 || singleQuoteCount % 2 != 0);
    }

    /**
     * Looks up the literal parameter text between startIndex and endIndex,
     * or sub in the module default if present.  Appends to output.
     *
     * @param isXml controls how escaping is done for this method for parameter substitutions.
     *              This is so we can escape values from strings or xml.
     * @param inQuote specifies whether the substitution is within a quoted string. This is so
     *              we can escape the quotes as needed.
     * @param startIndex index of the beginning of the entire ${...} substitution
     * @param endIndex index of the character after the final char of the ${} entry.
     * @param input The string containing the text.
     * @param output Output destination for resulting text.
     * @param params map of parameter names and values including all scope layers.
     * @param moduleParams the definition of parameters as declared in the module. These are
     * used here to get the default parameter value. This method assumes the parameters here have already been validated.
     * @param filename
     * @return the next index for parsing input in the outer loop.
     * @throws TypecheckException
     */
    private static int replaceParam(boolean isXml, boolean inQuote,
                                    int startIndex, int endIndex,
                                    String input, StringBuilder output,
                                    LocatedStringMap params, ModuleParameters moduleParams,
                                    String filename)
        throws TypecheckException
    {
        // ${(......)}, check for parameter substitution definition
        String paramName = input.substring(startIndex+2, endIndex-1);
        // The name is the raw text between "${" and "}", with no trimming.
        LocatedString locatedValue = params.get(paramName);
        String value = (locatedValue==null) ? null : locatedValue.getString();

        // A bound value takes precedence over the declared default. A binding whose string is null
        // also falls back to it.
        if (value == null) {
            // get the value from the default parameters
            ModuleParameterDefIr parameter = moduleParams.getParameter(paramName);
            if (parameter == null) {
                //No default either.
                // Distinguish malformed references from undefined parameters.
                if (!Util.isValidIdentifier(paramName)) {
                    // Name might be multi-line. Strip extra lines, and add ellipsis.
                    int index = (paramName.indexOf("\r\n")!=-1)
                        ? paramName.indexOf("\r\n")
                        : paramName.indexOf("\n");
                    if (index!=-1) paramName = paramName.substring(0, index)+"...";
                    throw new TypecheckException(
                        TextLocation.locationInString(filename, input, startIndex, endIndex),
                        Msg.format("Invalid parameter reference: \"{0}\"", paramName)
                    );
                }
                else
                {
                    // valid identifier which is not a parameter -> error
                    throw new TypecheckException(
                        TextLocation.locationInString(filename, input, startIndex, endIndex),
                        Msg.format("Reference to undefined parameter: \"{0}\"", paramName)
                    );
                }
            }

            value = parameter.getDefaultValue();
        }
        // XML text has every value XML-escaped whatever the quote state; inQuote only matters for
        // non-XML text.
        if (isXml)
        {
            output.append(Xml.xmlEscape(value));
        }
        else
        {
            // Write only the resulting value to the output stream
            if (inQuote)
            {
                output.append(Util.escapeQuotes(value));
            }
            else
            {
                output.append(value);
            }
        }
        // Return beyond parameter reference.
        return endIndex;
    }

    /**
     * Returns true if the index i refers to a character in
     * input and that character exists, and matches ch.
     */
    private static boolean isChar(CharSequence input, int i, char ch)
    {
        // An index past the end gives false, so a "$", "/" or "-" as the last character needs no
        // extra bounds check.
        return(i < input.length() && input.charAt(i)==ch);
    }

    /**
     * Returns the index just after the end of the searching string, or the
     * length of the input if not found.
     */
    private static int indexOf(String input, int start, String searching)
    {
        int end = input.indexOf(searching, start);
        end = (end==-1) ? input.length() : end + searching.length();
        return end;
    }

    /**
     * Append from the source string, starting at start through
     * the searching string, to output.  Returns the first index
     * after that append for subsequent processing.  Output
     * will end in the end of the search string if found, or
     * at the end of the source if not found.
     */
    private static int flushTo(String input, int start, StringBuilder output,
                                String searching)
    {
        int end = indexOf(input, start, searching);
        output.append(input, start, end);
        return end;
    }


}
