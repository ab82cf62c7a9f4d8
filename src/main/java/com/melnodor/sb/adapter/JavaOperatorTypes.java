/*
 * Lists the three Java operator kinds. Each carries the text that toString returns, so name() and
 * toString() differ: INPUT_ADAPTER versus "input-adapter".
 */
package com.melnodor.sb.adapter;

/**
 * The kinds of Java operator; toString is the operator type recorded in a module's metadata
 * ("java", "input-adapter", "output-adapter").
 */
public enum JavaOperatorTypes {
    JAVA("java"),
    INPUT_ADAPTER("input-adapter"),
    OUTPUT_ADAPTER("output-adapter");

    private final String type;

    private JavaOperatorTypes(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
