/*
 * Defines the reusable ring-buffer entry. The Factory fills the ring with empty holders that share
 * one sequencer. A Translator stores a target and tuple in a holder with set. The consumer calls
 * enqueue, which delivers the tuple to the target's sendIntoDelegate and clears the holder for
 * reuse.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.EventFactory;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * One slot of a queue's ring buffer: a tuple waiting to be passed to the target it was queued
 * for.
 */
public final class StreamTargetDataHolder {
    /** Makes the (empty) slots of a ring buffer. */
    public static final class Factory implements EventFactory<StreamTargetDataHolder> {
        private final StreamTargetSequencer sequencer;

        public Factory(StreamTargetSequencer sequencer) {
            this.sequencer = sequencer;
        }

        /**
         * Called to create each slot up front; every slot refers to the same sequencer.
         */
        public StreamTargetDataHolder newInstance() {
            return new StreamTargetDataHolder(sequencer);
        }
    }

    private final StreamTargetSequencer sequencer;
    /**
     * Both target and data are null while the slot is empty or has been consumed.
     */
    private SequencedStreamTarget target;
    private DataClassBase data;

    StreamTargetDataHolder(StreamTargetSequencer sequencer) {
        this.sequencer = sequencer;
    }

    public StreamTargetSequencer getSequencer() {
        return sequencer;
    }

    /** Fills the slot. */
    void set(SequencedStreamTarget target, DataClassBase data) {
        this.target = target;
        this.data = data;
    }

    /** Passes the tuple to its target and empties the slot. */
    public void enqueue() throws EvalException {
        SequencedStreamTarget t = target;
        DataClassBase d = data;
        // Clearing happens before delivery, so the slot drops its tuple even if sendIntoDelegate
        // throws.
        target = null;
        data = null;
        // An empty slot is skipped without error.
        if (t != null) {
            t.sendIntoDelegate(d);
        }
    }
}
