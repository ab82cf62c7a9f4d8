/*
 * Composes a non-empty list of transformers into one by feeding each step's result to the next.
 * Input and output data classes come from the first and last steps, and the JSON description is
 * the list of the steps' descriptions.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

/**
 * Several transformers applied one after the other, the output of each being the input of the
 * next.
 */
public class ChainFieldTransformer extends FieldTransformer {
    private final List<FieldTransformer> steps;

    public ChainFieldTransformer(FieldTransformer first, FieldTransformer second) {
        this(Arrays.asList(first, second));
    }

    public ChainFieldTransformer(List<FieldTransformer> steps) {
        // An empty chain would have no first or last step for newInputDataClass,
        // newOutputDataClass or transform.
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("a chain needs at least one transformer");
        }
        // The list is copied, so later changes to the caller's list do not change the chain;
        // getSteps returns this read-only copy.
        this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
    }

    public List<FieldTransformer> getSteps() {
        return steps;
    }

    /** Each step but the last makes a new intermediate data class; the last one fills out. */
    @Override
    public DataClassBase transform(DataClassBase in, DataClassBase out) {
        DataClassBase cur = in;
        // For example, with three steps, step 0 and step 1 each make a new data class through the
        // one-argument transform, and step 2 fills out. With one step the loop does not run and
        // that step fills out directly from in.
        for (int i = 0; i < steps.size() - 1; i++) {
            cur = steps.get(i).transform(cur);
        }
        return steps.get(steps.size() - 1).transform(cur, out);
    }

    @Override
    public DataClassBase newInputDataClass() {
        return steps.get(0).newInputDataClass();
    }

    @Override
    public DataClassBase newOutputDataClass() {
        return steps.get(steps.size() - 1).newOutputDataClass();
    }

    /** A list of the steps' descriptions, which fieldTransformerFromJSON combines again. */
    @Override
    public Object toJSON() {
        JSONArray arr = new JSONArray();
        for (FieldTransformer t : steps) {
            arr.add(t.toJSON());
        }
        return arr;
    }

    @Override
    public String toString() {
        return "ChainFieldTransformer " + steps;
    }
}
