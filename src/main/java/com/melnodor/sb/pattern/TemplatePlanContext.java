/*
 * Builds and caches the streams, query tables and expression snippets that pattern templates need
 * when they are planned, all derived from one pattern, one app builder, its input event streams
 * and a polling interval. Templates look up each input's event stream and get a per-input cache
 * table, which is created on first request and fed and pruned by the builder. A polling stream
 * drives time-based evaluation. For time windows it is built on demand from a metronome. For value
 * windows it must be supplied with setPollingStream before getPollingStream is called, or that
 * call throws.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplatePlanContext {
    /**
     * Name of the timestamp field emitted by the metronome that drives time-window polling.
     */
    public static final String POLLING_TIME_FIELD = "__time__";

    private final Pattern                           pattern;
    private final AppBuilder                        builder;
    private final Map<AliasedInputStreamRef,Stream> eventStreams;
    private final Interval                          pollingInterval;
    /**
     * Filled lazily by getStreamCache, one table per input key, so repeated requests for the same
     * key share a single cache.
     */
    private Map<AliasedInputStreamRef,AppQueryTable> streamCaches = new HashMap<AliasedInputStreamRef,AppQueryTable>();
    private Stream                                  pollingStream = null;

    public TemplatePlanContext(Pattern pattern, AppBuilder builder,
                               Map<AliasedInputStreamRef,Stream> eventStreams,
                               Interval pollingInterval)
    {
        this.pattern = pattern;
        this.builder = builder;
        // Read-only view, so templates cannot add or remove event streams through this context.
        this.eventStreams = Collections.unmodifiableMap(eventStreams);
        this.pollingInterval = pollingInterval;
    }

    public Stream getEventStream(AliasedInputStreamRef inputStream)
        throws TypecheckException
    {
        return this.eventStreams.get(inputStream);
    }

    /**
     * Returns a query table caching the tuples of the given event stream,
     * keyed by sequence id and pruned of tuples that fall outside the window.
     */
    public AppQueryTable getStreamCache(AliasedInputStreamRef key) throws StreamBaseException {
        // The stream is looked up before the cache check because its schema is needed to build a
        // new table.
        Stream eventStream = getEventStream(key);
        AppQueryTable qt = this.streamCaches.get(key);
        if (qt == null)
        {
            // The cache is keyed by the stream's __SEQ_ID__ field alone, which gives a BTREE index
            // ordered by arrival sequence.
            List<Schema.Field> keyFields = Collections.singletonList(eventStream.getSchema().getField("__SEQ_ID__"));
            Schema keySchema = new Schema(null, keyFields);
            qt = builder.makeQueryTable(eventStream.getSchema(), this.pattern.getStorageType(), keySchema, IndexType.BTREE, false);
            // Every tuple of the event stream is inserted into the cache.
            builder.insertQueryTable(eventStream, qt, true);

            // The delete predicate can refer to the arriving tuple as "incoming" and to stored
            // rows as "cache".
            ExprContext delCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            delCtxt.addFieldReferences("incoming", eventStream);
            delCtxt.addFieldReferences("cache", qt);
            CExpr delPred = null;
            // Tuples are pruned once their order field falls more than the window plus three
            // polling intervals behind the incoming tuple. For example, a window size of 10 and a
            // timestamp interval of 1 give a cutoff of 13 seconds.
            if (this.getWindowType() == WindowTypes.TIME || this.pollingInterval.type().equals(CType.TIMESTAMP))
            {
                delPred = delCtxt.parse(Msg.formatSourceCode("cache.{0} < incoming.{0} - seconds({1} + 3*{2})",
                                                             getOrderField(),
                                                             this.pattern.getWindowSize(),
                                                             this.pollingInterval.getDoubleValue()));
            }
            else if (this.getWindowType() == WindowTypes.VALUE)
            {
                // The same rule for value windows, using plain arithmetic on the order field
                // instead of seconds().
                delPred = delCtxt.parse(Msg.formatSourceCode("cache.{0} < incoming.{0} - ({1} + 3*{2})",
                                                             getOrderField(),
                                                             this.pattern.getWindowSize(),
                                                             this.pollingInterval.toSQLRep()));
            }
            // A missing query plan is rethrown unchecked, so callers see a RuntimeException rather
            // than a StreamBaseException.
            try {
                builder.deleteQueryTable(eventStream, qt, delPred,
                                         OrderDefinition.NONE,
                                         new CExprList());
            } catch (QueryPlanner.NoQueryPlanException e) {
                throw new RuntimeException(e);
            }
            this.streamCaches.put(key, qt);
        }
        return qt;
    }

    /**
     * Set the polling stream that the template leaves should hook to instead
     * of the metronome.
     */
    public void setPollingStream(Stream in) {
        this.pollingStream = in;
    }

    /**
     * get all the streamCaches in play.
     */
    public Collection<AppQueryTable> getStreamCacheQueryTables() {
        // Returns the map's live values view, so caches created after this call also appear in the
        // returned collection.
        return streamCaches.values();
    }

    /**
     * Returns the polling stream, creating a metronome-based one for
     * time windows if none has been set.
     *
     * @return a stream with the polling time and elapsed-interval fields.
     */

    public Stream getPollingStream() throws TypecheckException {
        // The first successful call creates the stream, and later calls return the same one.
        if (this.pollingStream == null) {
            if (this.pattern.getWindowType() == WindowTypes.TIME) {
                // time based
                Stream precursorPollingStream = builder.addMetronome(POLLING_TIME_FIELD, this.pollingInterval);
                AppBuilder.MapBuilder addElapsed = new AppBuilder.MapBuilder(builder, precursorPollingStream);
                // Adds a field named by getActualPollingInterval that holds the polling interval
                // value on every metronome tick.
                addElapsed.addField(getActualPollingInterval(), this.pollingInterval.value());
                this.pollingStream = addElapsed.createStream();
            } else if (this.pattern.getWindowType() == WindowTypes.VALUE) {
                // value based
                throw new RuntimeException("Polling stream should have been previously set");
            }
            else
            { 
                throw new RuntimeException("Unsupported window type in getPollingStream");
            }
        }
        return this.pollingStream;
    }

    /**
     * Time windows poll on the metronome's field. Value windows poll on the pattern's order field.
     */
    public String getPollingTimeField() {
        return this.pattern.getWindowType() == WindowTypes.TIME ?
            POLLING_TIME_FIELD : getOrderField();
    }

    public String getWindowSize() {
        // A timestamp polling interval wraps the window size in seconds(...). Otherwise only value
        // windows are accepted, and their size is used as is.
        if (pollingInterval.type().equals(CType.TIMESTAMP)) {
            return Msg.formatSourceCode("seconds({0})", this.pattern.getWindowSize());
        } else {
            if (this.pattern.getWindowType() == WindowTypes.VALUE) {
                return Msg.formatSourceCode("{0}", this.pattern.getWindowSize());
            } else {
                throw new UnsupportedOperationException("Invalid window type " + this.pattern.getWindowType().name().toLowerCase());
            }
        }
    }
    public String getOrderField(String streamAlias) {
        return this.pattern.getOrderField(streamAlias);
    }
    public String getOrderField() {
        return this.pattern.getOrderField();
    }
    public WindowTypes getWindowType() {
        return this.pattern.getWindowType();
    }
    public String getPollingInterval() {
        // Returns source text: seconds(x) for timestamp intervals, otherwise the interval's own
        // SQL form.
        if (pollingInterval.type().equals(CType.TIMESTAMP)) {
            return Msg.formatSourceCode("seconds({0})", this.pollingInterval.getDoubleValue());
        } else {
            return this.pollingInterval.toSQLRep();
        }
    }
    public String getActualPollingInterval() {
        // For example, a time window gives "__time____ELAPSED__".
        return getPollingTimeField() + "__ELAPSED__";
    }
    public AppBuilder getBuilder() {
        return builder;
    }
}
