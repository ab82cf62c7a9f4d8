/*
 * Holds a function value as text and types rather than as runnable code. Its type supplies the
 * argument schema and return type. Its text is the given definition or, when none is given, the
 * text AbstractFunction builds from name, arguments, return type and body. apply always throws
 * NotSupportedException. equals compares type, name, text and environment, and the hash uses name
 * and text, so equal functions hash alike.
 */
package com.melnodor.sb;

import java.util.Objects;

/**
 * A function value known by its text: its type, the values it closes over, its definition and
 * body. It is the form functions take outside generated code (e.g. read from BSON or computed at
 * typecheck time); code that calls it compiles it from the text first, so it cannot be applied
 * as it is.
 */
public class BasicFunction extends AbstractFunction {

    private final CompleteDataType.FunctionType type;
    private final Tuple environment;
    private final String definition;
    private final String body;
    private final String name;

    /**
     * @param type the function's type
     * @param environment the closed-over values, or null
     * @param definition the whole function's text, or null to build it from the other parts
     * @param body the body's text
     * @param name the function's name, or null
     */
    public BasicFunction(CompleteDataType.FunctionType type, Tuple environment, String definition, String body, String name) {
        // Only the type is required. A null type fails here with a NullPointerException naming
        // "type".
        this.type = Objects.requireNonNull(type, "type");
        this.environment = environment;
        this.definition = definition;
        this.body = body;
        this.name = name;
    }

    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    @Override
    public CompleteDataType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Tuple getEnvironmentBindings() {
        return environment;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String getStringRep() {
        // A stored definition wins. Two functions with the same parts but different definitions
        // therefore differ in text and compare unequal.
        return definition != null ? definition : super.getStringRep();
    }

    public Object apply(Tuple input) throws StreamBaseException {
        throw new NotSupportedException("Function " + getStringRep() + " must be compiled before it is applied");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasicFunction))
            return false;
        BasicFunction f = (BasicFunction) o;
        return type.equals(f.type) && Objects.equals(name, f.name) && Objects.equals(getStringRep(), f.getStringRep())
            && Objects.equals(environment, f.environment);
    }

    @Override
    public int hashCode() {
        // Type and environment are left out of the hash. That still agrees with equals, since
        // equal functions share name and text.
        return Objects.hash(name, getStringRep());
    }
}
