/*
 * Pairs a description with the source location taken from the tree's root, so reports about the
 * expression point there.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.util.LocUtil;

/** Describes an expression that arrives as an already parsed tree, located at the tree's root. */
public class ASTParseDescriptor extends ParseDescriptor {

    public ASTParseDescriptor(String description, AST ast) {
        super(description, LocUtil.fromAST(ast));
    }
}
