/*
 * Defines the four initialization stages as no-op default methods, with the Blocks enum pairing
 * each stage with the name of its method.
 */
package com.melnodor.sb.runtime;

/**
 * The initialization stages of a module and of the Java operator caretakers, run in the order of
 * {@link Blocks}: sub-modules first, then metadata (tables), streams, and last the operators.
 * Generated code overrides the stage methods, each calling its super method first.
 */
public interface InitLevels {
    /** The stages, in the order they run, each with the name of its method. */
    enum Blocks {
        /**
         * Declaration order is the run order, so values() and ordinal() give the stages in
         * sequence, and reordering the constants reorders initialization.
         */
        MODULES("initImplModules"),
        METADATA("initImplMetaData"),
        STREAMS("initImplStreams"),
        OPERATORS("initImplOperators");

        private final String initMethod;

        Blocks(String initMethod) {
            this.initMethod = initMethod;
        }

        /** @return the name of the no-argument method that runs this stage */
        public String getInitMethod() {
            return initMethod;
        }
    }

    default void initImplModules() throws Exception {
    }

    default void initImplMetaData() throws Exception {
    }

    default void initImplStreams() throws Exception {
    }

    default void initImplOperators() throws Exception {
    }
}
