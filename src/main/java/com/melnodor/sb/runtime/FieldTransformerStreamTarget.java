/*
 * Wraps another stream target: each tuple enqueued here is passed through a FieldTransformer, and
 * the result is enqueued on the wrapped target.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A stream target that converts each tuple to the target's layout (e.g. between capture
 * strategies) before passing it on.
 */
public class FieldTransformerStreamTarget extends StreamTargetImpl {
    private final FieldTransformer transformer;
    private final StreamTarget target;

    public FieldTransformerStreamTarget(FieldTransformer transformer, StreamTarget target) {
        // The path is the wrapped target's, so this wrapper is addressed under the same path.
        super(target.getPath());
        this.transformer = transformer;
        this.target = target;
    }

    public DataClassBase newDataClass() {
        return target.newDataClass();
    }

    public void enqueue(DataClassBase dc) throws EvalException {
        try {
            target.enqueue(transformer.transform(dc));
        } catch (EvalException e) {
            // EvalException passes through unchanged; any other StreamBaseException from transform
            // or the wrapped enqueue is wrapped below, because enqueue may only throw
            // EvalException.
            throw e;
        } catch (com.melnodor.sb.StreamBaseException e) {
            throw new EvalException(e);
        }
    }
}
