package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Pattern {
    private final Template template;
    private final ParsedPredicate predicate;
    private final Loc<WindowTypes> windowType;
    private final LocatedString windowSize;
    private final StorageMethod storageMethod;
    private final Interval pollingInterval;
    private final PatternTargetList targets;
    private final Schema outputSchema;
    private final LocatedString orderFieldName;
    
    public Pattern(
            Template template, ParsedPredicate predicate,
            Loc<WindowTypes> windowType, LocatedString windowSize,
            StorageMethod storageType, Interval pollingInterval,
            PatternTargetList targets, LocatedString orderFieldName
    ) {
        this.template = template;
        this.predicate = predicate;
        this.windowType = windowType;
        this.windowSize = windowSize;
        this.storageMethod = storageType;
        this.pollingInterval = pollingInterval;
        this.targets = targets;
        // Targets define the output schema when present. Otherwise the template's own schema is
        // used, and that is null when the template is also null.
        if(targets == null)
            this.outputSchema = template == null ? null : template.getOutputSchema();
        else
            this.outputSchema = targets.getSchema();
        this.orderFieldName = orderFieldName;
        
    }

    /**
     * 
     * @param inputs input ports whose streams feed the pattern
     * @param outputStream
     * @param builder 
     * @throws StreamBaseException 
     */
    public void implementByPort(List<InputPort> inputs, Stream outputStream, AppBuilder builder) throws StreamBaseException {
        List<Stream> inputStreams = new ArrayList<>();
        for(InputPort input : inputs)
            inputStreams.add(input.getStream());
        implement(inputStreams, inputs, outputStream, builder);
    }
        
    /**
     * 
     * @param inputStreams
     * @param outputStream
     * @param builder 
     * @throws StreamBaseException 
     */
    public void implementByStream(List<Stream> inputStreams, Stream outputStream, AppBuilder builder) throws StreamBaseException {
        implement(inputStreams, inputStreams, outputStream, builder);
    }

    /**
     * 
     * @param inputStreams
     * @param items an object to represent each stream that identifies that stream as a stream, yet is an input stream reference
     * @param outputStream
     * @param builder
     * @throws StreamBaseException 
     */
    private void implement(List<Stream> inputStreams, List<? extends TupleItem> items, Stream outputStream, AppBuilder builder) throws StreamBaseException {
        // Add WINDOW_ORDER to stream
        StorageMethod meth = getStorageType().getNonDeprecated();
        
        Stream pollingStream = null;
        List<Stream> sequencedInputStreams;
        // TIME windows only add a sequence id. VALUE windows also sequence on the order field and
        // return one extra polling stream after the inputs.
        switch(Loc.unwrap(this.windowType)) {
        case TIME:
            sequencedInputStreams = builder.addSequenceId(inputStreams, "__SEQ_ID__", meth);
            break;
        case VALUE:
            sequencedInputStreams = builder.addSequenceId(inputStreams, "__SEQ_ID__", Loc.unwrap(this.orderFieldName), 
                    this.pollingInterval, this.orderFieldName + "__ELAPSED__", meth);
            // The polling stream is the entry just past the last input, at index
            // inputStreams.size().
            pollingStream = sequencedInputStreams.get(inputStreams.size());
            break;
        default:
            throw new TypecheckException(windowType, Msg.format("Unsupported window type {0}", windowType.getValue().name().toLowerCase()));
        }
        
        Map<InputStreamRef, Stream> streamMap = new HashMap<>();
        for(int i = 0; i < inputStreams.size(); i++) {
            Stream sequencedStream = sequencedInputStreams.get(i);
            AppBuilder.MapBuilder windowOrderAdder = new AppBuilder.MapBuilder(builder, sequencedStream);
            // Stamps the arrival time on each tuple. TIME windows order by this field, as
            // getOrderField shows.
            windowOrderAdder.addField("__WINDOW_ORDER__", "now()");
            
            // Under a VALUE window every input must carry the order field, checked on each
            // sequenced stream before it is mapped.
            if (Loc.equalsValue(windowType, WindowTypes.VALUE) && !sequencedStream.getSchema().hasField(this.orderFieldName)) {
                throw new TypecheckException(this.orderFieldName, 
                        Msg.format("Can not find a field named {0} in stream {1}", this.orderFieldName, sequencedStream.getName()));
            }
            
            Stream sequencedAndOrderedStream = windowOrderAdder.createStream();
            // The key wraps items.get(i), so items must line up index by index with inputStreams.
            streamMap.put(new InputStreamRef(items.get(i)), sequencedAndOrderedStream);
        }
        
        /*
         * Map of each input stream to the list of aliases that are associated
         * with that input stream.  For example, in the SQL:
         * 
         *     WITH s1 AS inputStream1,
         *          s2 AS inputStream1,
         *          s3 AS inputstream2
         *          
         * The map would contain:
         *      inputStream1 -> (s1, s2)
         *      inputStream2 -> (s3)
         */
        Map<InputStreamRef, List<String>> aliasesByStreamRef = new HashMap<>();
        List<StreamTemplate> streamTemplates = this.template.getStreamTemplates();
        for(StreamTemplate templ : streamTemplates) {
            // Each stream template is expected to refer to exactly one input stream.
            assert templ.getInputStreamItems().size() == 1 ;
            InputStreamRef ref = templ.getInputStreamItems().get(0);
            if (!aliasesByStreamRef.containsKey(ref))
                aliasesByStreamRef.put(ref, new LinkedList<String>());
            aliasesByStreamRef.get(ref).add(templ.getAlias());
        }
        
        /*
         * Map of each alias of a stream name with the associated stream.  For the example above,
         * this map will contain:
         *     (s1, inputStream1) -> e1
         *     (s2, inputStream1) -> e2
         *     (s3, inputStream2) -> e3
         * where e1, etc...  represent the underlying internal streams.
         */
        Map<AliasedInputStreamRef, Stream> streamsByAlias = new HashMap<>();
        for(InputStreamRef s : aliasesByStreamRef.keySet()) {
            List<String> aliases = aliasesByStreamRef.get(s);
            if (aliases.size() == 1) {
                // Only one alias for this stream; use the stream directly.
                streamsByAlias.put(new AliasedInputStreamRef(s, aliases.get(0)), streamMap.get(s));
            } else {
                // Multiple aliases for the same input stream.  
                List<Stream> split = builder.splitStream(streamMap.get(s), aliases.size());
                for (int i = 0; i < aliases.size(); i++)
                    streamsByAlias.put(new AliasedInputStreamRef(s, aliases.get(i)), split.get(i));
            }
        }
        
        TemplatePlanContext ctxt = new TemplatePlanContext(this, builder, streamsByAlias, pollingInterval);
        if(pollingStream != null)
            ctxt.setPollingStream(pollingStream);
        // Planning uses the normalized template. The original is kept only for the debug message
        // and for SQL printing.
        Template t = template.normalize();
        Msg.debug("Original template: {0} Normalized template: {1}", template, t);
        t.getAliases(); // sanity check t
        Stream resultsStream = t.plan(ctxt, this.predicate);
        
        // The stream cache tables built during planning are emptied at shutdown rather than kept.
        for(AppQueryTable qt : ctxt.getStreamCacheQueryTables())
            qt.setTruncateOnShutdown(true);
        
        Stream resultsStreamWithoutGeneratedFields = createFinalStream(builder, ctxt, resultsStream);
        builder.connectStreams(resultsStreamWithoutGeneratedFields, outputStream);
    }

    private Stream createFinalStream(AppBuilder builder, TemplatePlanContext ctxt, Stream resultsStream) throws TypecheckException {
        AppBuilder.MapBuilder mapBuilder = new AppBuilder.MapBuilder(builder, resultsStream);
        // Generated fields carry an alias prefix, which is why they are matched by suffix. The
        // polling time field is matched by its exact name.
        if(this.targets == null) {
            // Output deltas
            for(Schema.Field field : resultsStream.getSchema().getFields())
                if(field.getName().endsWith("__SEQ_ID__") || field.getName().endsWith("__WINDOW_ORDER__"))
                    mapBuilder.removeField(field.getName());
                else if(field.getName().equals(ctxt.getPollingTimeField()))
                    mapBuilder.removeField(field.getName());
            // Planning may join the aliases in another order (A THEN B plans B first): output the
            // fields in the order of the declared output schema.
            if (outputSchema != null) {
                mapBuilder.removeAllFields();
                for (Schema.Field f : outputSchema.getFields())
                    mapBuilder.addField(f.getName(), new com.melnodor.sb.expr.TupleFieldRef(resultsStream.getTupleHandle(),
                            resultsStream.getSchema().findField(f.getName())));
            }
        } else {
            // Output targets
            mapBuilder.removeAllFields();
            CExprList exprs = targets.getRewrittenExprs(resultsStream);
            Schema s = targets.getSchema();
            for(int i = 0;i < exprs.size();i++) {
                CExpr e = exprs.get(i);
                Schema.Field f = s.getField(i);
                // Rewritten expressions must line up index by index with the target schema fields,
                // with matching data types.
                assert e.getType().getDataType().equals(f.getDataType());
                mapBuilder.addField(f.getName(), e);
            }
        }
        Stream resultsStreamWithoutGeneratedFields = mapBuilder.createStream();
        return resultsStreamWithoutGeneratedFields;
    }

    WindowTypes getWindowType() {
        return Loc.unwrap(this.windowType);
    }


    String getWindowSize() {
        return Loc.unwrap(this.windowSize);
    }

    StorageMethod getStorageType() {
        return this.storageMethod;
    }
    

    /**
     * Prints SELECT types and table aliases clause.
     * Called both during pattern printing and continuous query
     * printing; in the latter case we print out aliases with names
     * that the CQ formatter assigned to the input streams, not the
     * names of those pattern table aliases
     */
    public void printTargetList(SQLRep rep, Operator operator) throws NoSQLRepException {
        if(this.targets == null)
            printDeltaTargetList(rep, operator);
        else
            this.targets.printSQL(rep, operator);
    }

    private void printDeltaTargetList(SQLRep rep, Operator operator) {
        boolean first = true;
        for(Schema.Field f : getOutputSchema().getFields()) {
            if(first)
                first = false;
            else
                rep.print(", ");
            String name = f.getName();
            // Delta field names have the form alias__field (AppUtil.mangleFieldName), split at the
            // first separator. For example, "s1__bid_px" gives alias "s1" and field "bid_px".
            int underscore = name.indexOf(AppUtil.ALIAS_SEPARATOR);
            assert(underscore >= 0);
            String alias = name.substring(0, underscore);
            String field = name.substring(underscore + AppUtil.ALIAS_SEPARATOR.length());
            printInputNameForStreamSQL(rep, operator, alias);
            rep.print(".").print(field).print(" AS ").print(name);
        }
    }
    
    /**
     * Aliases of the form inputN name operator inputs, counted from 1.
     */
    protected static java.util.regex.Pattern INPUT_NUM_PATTERN = java.util.regex.Pattern.compile("input(\\d+)");
    
    private static void printInputNameForStreamSQL(SQLRep rep, Operator operator, String streamAlias) {
        Matcher m = INPUT_NUM_PATTERN.matcher(streamAlias);
        if(!m.matches())
            rep.printStreamName(streamAlias);
        else {
            // "input2" resolves to operator.getInput(1). Any alias that does not match is printed
            // as given.
            int num = Integer.parseInt(m.group(1));
            rep.printStreamName(operator.getInput(num - 1).getStream());
        }
    }

    public void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        rep.print("SELECT ");
        printTargetList(rep, operator);
        rep.println();
        rep.print("FROM PATTERN ");
        this.template.printStreamSQL(rep, operator);
        // The window prints as WITHIN size, then either TIME or ON and the order field, matching
        // the two window types implement accepts.
        rep.print(" WITHIN ").print(this.windowSize);
        switch(Loc.unwrap(this.windowType)) {
        case TIME:
            rep.print(" TIME");
            break;
        case VALUE:
            rep.print(" ON ");
            rep.printIdentifier(this.orderFieldName.getValue());
            break;
        default:
            throw new NoSQLRepException("Unrecognized window type");
        }
        if(predicate != null)
            rep.println().print("WHERE ").print(predicate.getOriginalExpr(), operator);
        rep.println().printInto(operator);
    }
    
    public Schema getOutputSchema() {
        return this.outputSchema;
    }

    /**
     * Returns the alias-mangled name of the order field: __WINDOW_ORDER__ for TIME windows, or the
     * user's order field for VALUE windows.
     */
    public String getOrderField(String streamAlias) {
        switch(Loc.unwrap(this.windowType)) {
        case TIME:
            return AppUtil.mangleFieldName(streamAlias, "__WINDOW_ORDER__");
        case VALUE:
            assert(this.orderFieldName != null);
            return AppUtil.mangleFieldName(streamAlias, Loc.unwrap(this.orderFieldName));
        default:
            throw new RuntimeException(Msg.format("Unsupported window type {0}", this.windowType));
        }
    }
    
    /**
     * The unmangled form of getOrderField(String), as it appears on an input stream before
     * aliasing.
     */
    public String getOrderField() {
        switch(Loc.unwrap(this.windowType)) {
        case TIME:
            return "__WINDOW_ORDER__";
        case VALUE:
            assert(this.orderFieldName != null);
            return Loc.unwrap(this.orderFieldName);
        default:
            throw new RuntimeException(Msg.format("Unsupported window type {0}", this.windowType));
        }
    }
}
