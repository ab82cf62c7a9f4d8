/*
 * A top-level class that serves as its own main class. Its description is stored and also passed
 * to addComment.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.cg.Type;

/**
 * A top level class that is the main class of a generation: the other top level classes of the
 * same generation refer to it as their main class.
 */
public class MainClassDecl extends TopClassDecl {
    private String description;

    public MainClassDecl(Type type, int modifiers) {
        this(type, modifiers, (Type) null);
    }

    public MainClassDecl(Type type, int modifiers, Class<?> superclass) {
        this(type, modifiers, Type.forClass(superclass));
    }

    public MainClassDecl(Type type, int modifiers, Type superclass) {
        super(type, modifiers, superclass, null);
        // Set after super returns, because this can't be passed as an argument to the super call.
        setMainClass(this);
    }

    /** A free text description (e.g. the expression compiled); it becomes the class comment. */
    public void setDescription(String description) {
        this.description = description;
        // addComment keeps the text only when the location is a StackFrameLocations;
        // getDescription returns the text either way.
        addComment(description);
    }

    public String getDescription() {
        return description;
    }
}
