/*
 * Adapts one publish call to the ring buffer's translator interface: it carries a target and a
 * tuple and writes them into the slot it is given.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.EventTranslator;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

/**
 * Puts one tuple, for one queue target, into the ring-buffer slot it is published to.
 */
public final class Translator implements EventTranslator<StreamTargetDataHolder> {
    private final SequencedStreamTarget target;
    private final DataClassBase data;

    public Translator(SequencedStreamTarget target, DataClassBase data) {
        this.target = target;
        this.data = data;
    }

    public void translateTo(StreamTargetDataHolder event, long sequence) {
        // The sequence number is not needed; the slot only receives the target and tuple.
        event.set(target, data);
    }
}
