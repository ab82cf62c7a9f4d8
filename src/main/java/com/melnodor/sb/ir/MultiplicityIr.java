/*
 * Describes how an IR element is multiplied. It holds a multiplicity type, parallel settings,
 * parallel-region queue tuning values, an extension point id and a named list of concrete instance
 * specs. Each setting is an attribute object built in the constructor from a static descriptor
 * that carries its name, default and flags. getChildren hands all thirteen fields to traversal in
 * one fixed order. Callers read and change settings through the accessors, with setParallelCount
 * and getParallelCount as located-value shortcuts for the count expression.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.ConcreteInstanceSpecIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class MultiplicityIr extends BaseIr implements GuidSegmentProvider {

    /**
     * The kind of multiplicity; SINGLE is the descriptor's default.
     */
    public enum MultiplicityType {
        SINGLE, CONCRETE, INTERFACE
    };

    /**
     * Flagged as an XML attribute named type, with SINGLE as its default.
     */
    private static final EnumDesc<MultiplicityType>        MULTIPLICITY_TYPE                               = EnumDesc.create("type",
                                                                                                                           MultiplicityType.SINGLE)
                                                                                                                   .xmlAttr();

    /**
     * Defaults to StorageMethod.NONE and is flagged noSerializeDefault.
     */
    private static final EnumDesc<StorageMethod>           PARALLEL_REGION_QUEUE_STORAGE_METHOD            = EnumDesc.create("parallel-region-queue-storage-method",
                                                                                                                             StorageMethod.NONE)
                                                                                                                   .noSerializeDefault();

    /**
     * Defaults to false and is flagged noSerializeDefault.
     */
    private static final Desc<Boolean>                     PARALLEL                                        = new Desc<Boolean>("parallel",
                                                                                                                               false)
                                                                                                                   .noSerializeDefault();

    /**
     * Held as expression text rather than an integer, with "1" as its default text; flagged as an
     * XML attribute named number, with number-threads registered as an alternative name.
     */
    private static final Desc<String>                      PARALLEL_COUNT                                  = new Desc<String>("number",
                                                                                                                               "1")
                                                                                                                   .xmlAttr()
                                                                                                                   .altNames("number-threads")
                                                                                                                   .expr();
    /**
     * Declared with only a name, with no default and no flags.
     */
    private static final Desc<String>                      PARALLEL_KEY                                    = new Desc<String>("key-expression");
    private static final Desc<String>                      EXTENSION_POINT_ID                              = new Desc<String>("extension-point-id")
                                                                                                                   .xmlAttr();
    /**
     * List descriptor built from the element class alone.
     */
    private static final ListDesc<ConcreteInstanceSpecIr>  CONCRETE_INSTANCES                              = ListDesc.create(ConcreteInstanceSpecIr.class);
    /**
     * This and the queue descriptors after it are declared without defaults and flagged
     * noSerializeDefault; the Integer ones back AttrInt fields and the String ones back AttrString
     * fields.
     */
    private static final Desc<String>                      PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY  = new Desc<String>("parallel-region-queue-data-distribution-policy").noSerializeDefault();
    private static final Desc<Integer>                     PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE       = new Desc<Integer>("parallel-region-queue-initial-buffer-size").noSerializeDefault();
    private static final Desc<Integer>                     PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE           = new Desc<Integer>("parallel-region-queue-max-buffer-size").noSerializeDefault();
    private static final Desc<Integer>                     PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES    = new Desc<Integer>("parallel-region-queue-max-outstanding-tuples").noSerializeDefault();
    private static final Desc<Integer>                     PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE = new Desc<Integer>("parallel-region-queue-max-processing-batch-size").noSerializeDefault();
    private static final Desc<String>                      PARALLEL_REGION_QUEUE_WAIT_STRATEGY             = new Desc<String>("parallel-region-queue-wait-strategy").noSerializeDefault();

    private final AttrBool                                 parallel;
    private final AttrStorageMethod                        parallelRegionQueueStorageMethod;
    private final AttrEnum<MultiplicityType>               multiplicityType;
    private final AttrString                               extensionPointId;

    private final AttrString                               parallelCount;
    private final AttrString                               parallelKey;
    private final AttrString                               parallelRegionQueueDataDistributionPolicy;
    private final AttrInt                                  parallelRegionQueueInitialBufferSize;
    private final AttrInt                                  parallelRegionQueueMaxBufferSize;
    private final AttrInt                                  parallelRegionQueueMaxOutstandingTuples;
    private final AttrInt                                  parallelRegionQueueMaxProcessingBatchSize;
    private final AttrString                               parallelRegionQueueWaitStrategy;

    /**
     * A named list, so concrete instance specs can be looked up and removed by name through
     * NamedListIr.
     */
    private NamedListIr<ConcreteInstanceSpecIr>            concreteInstances;

    /**
     * Every attribute is given the same location as the multiplicity object itself.
     */
    public MultiplicityIr(final LocatedItem location) {
        super(location);
        this.multiplicityType = new AttrEnum<MultiplicityType>(MULTIPLICITY_TYPE, location);
        this.parallel = new AttrBool(PARALLEL, location);
        this.parallelRegionQueueStorageMethod = new AttrStorageMethod(PARALLEL_REGION_QUEUE_STORAGE_METHOD, location);
        this.parallelCount = new AttrString(PARALLEL_COUNT, location);
        this.parallelKey = new AttrString(PARALLEL_KEY, location);
        this.extensionPointId = new AttrString(EXTENSION_POINT_ID, location);
        this.concreteInstances = new NamedListIr<ConcreteInstanceSpecIr>(CONCRETE_INSTANCES, location);
        this.parallelRegionQueueDataDistributionPolicy = new AttrString(PARALLEL_REGION_QUEUE_DATA_DISTRIBUTION_POLICY,
                location);
        this.parallelRegionQueueInitialBufferSize = new AttrInt(PARALLEL_REGION_QUEUE_INITIAL_BUFFER_SIZE, location);
        this.parallelRegionQueueMaxBufferSize = new AttrInt(PARALLEL_REGION_QUEUE_MAX_BUFFER_SIZE, location);
        this.parallelRegionQueueMaxProcessingBatchSize = new AttrInt(PARALLEL_REGION_QUEUE_MAX_PROCESSING_BATCH_SIZE,
                location);
        this.parallelRegionQueueMaxOutstandingTuples = new AttrInt(PARALLEL_REGION_QUEUE_MAX_OUTSTANDING_TUPLES,
                location);
        this.parallelRegionQueueWaitStrategy = new AttrString(PARALLEL_REGION_QUEUE_WAIT_STRATEGY, location);
    }

    @Override
    public <T extends Exception> void visit(final IrVisitor<T> visitor) throws T {
        visitor.acceptMultiplicity(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // Each of the thirteen attribute and list fields appears exactly once, and this order
        // differs from the declaration order. A field added to the class must also be added here,
        // or traversal will not reach it.
        return children(this.multiplicityType, this.parallel, this.parallelRegionQueueDataDistributionPolicy,
                this.parallelRegionQueueInitialBufferSize, this.parallelRegionQueueMaxBufferSize,
                this.parallelRegionQueueMaxOutstandingTuples, this.parallelRegionQueueMaxProcessingBatchSize,
                this.parallelRegionQueueStorageMethod, this.parallelRegionQueueWaitStrategy, this.parallelCount,
                this.parallelKey, this.extensionPointId, this.concreteInstances);
    }

    @Override
    public String getGuidSegment() {
        // A fixed segment, unlike ListIr, which uses its descriptor's name.
        return "multiplicity";
    }

    /**
     * This and the accessors below return the live attribute objects, so changes made through them
     * alter this multiplicity directly.
     */
    public NamedListIr<ConcreteInstanceSpecIr> concreteInstances() {
        return this.concreteInstances;
    }

    public AttrBool parallel() {
        return this.parallel;
    }

    public AttrStorageMethod parallelRegionQueueStorageMethod() {
        return this.parallelRegionQueueStorageMethod;
    }

    /**
     * Replaces the count expression and keeps the source location carried by the LocatedString.
     */
    public void setParallelCount(final LocatedString parallelCount) {
        this.parallelCount.set(parallelCount);
    }

    public void setParallelCount(final Loc<Integer> parallelCount) {
        // Turns the Loc into text with its toString and reuses the same Loc as the location, so
        // the count is stored as expression text like any other value.
        setParallelCount(LocatedString.wrap(parallelCount.toString(), parallelCount));
    }

    public LocatedString getParallelCount() {
        return this.parallelCount.getLocated();
    }

    public AttrEnum<MultiplicityType> multiplicityType() {
        return this.multiplicityType;
    }

    public AttrString extensionPointId() {
        return this.extensionPointId;
    }

    public AttrString parallelCount() {
        return this.parallelCount;
    }

    public AttrString parallelKey() {
        return this.parallelKey;
    }

    public AttrString parallelRegionQueueDataDistributionPolicy() {
        return this.parallelRegionQueueDataDistributionPolicy;
    }

    public AttrInt parallelRegionQueueInitialBufferSize() {
        return this.parallelRegionQueueInitialBufferSize;
    }

    public AttrInt parallelRegionQueueMaxBufferSize() {
        return this.parallelRegionQueueMaxBufferSize;
    }

    public AttrInt parallelRegionQueueMaxOutstandingTuples() {
        return this.parallelRegionQueueMaxOutstandingTuples;
    }

    public AttrInt parallelRegionQueueMaxProcessingBatchSize() {
        return this.parallelRegionQueueMaxProcessingBatchSize;
    }

    public AttrString parallelRegionQueueWaitStrategy() {
        return this.parallelRegionQueueWaitStrategy;
    }

}
