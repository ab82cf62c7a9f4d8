/*
 * An ANTLR lexer input state that also sets the inherited filename field from the constructor, so
 * tokens made from it can report their file.
 */
package com.melnodor.sb.runtime;

import java.io.Reader;

import antlr.LexerSharedInputState;

/**
 * Lexer input state that carries the name of the file being read, so that
 * every token (and from it every AST node) knows where it came from.
 */
public class LexerSharedInputStateWithFilename extends LexerSharedInputState {

    public LexerSharedInputStateWithFilename(Reader in, String filename) {
        super(in);
        this.filename = filename;
    }
}
