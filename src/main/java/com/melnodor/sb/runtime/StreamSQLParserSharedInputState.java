/*
 * Builds ANTLR parser input state over a lexer. Tokens are buffered from the lexer and its file
 * name is copied in, so the parser's file name is the lexer's.
 */
package com.melnodor.sb.runtime;

import antlr.CharScanner;
import antlr.ParserSharedInputState;
import antlr.TokenBuffer;

/**
 * Parser input state over a StreamSQL lexer that takes the file name from the
 * lexer's input state, so that {@code parser.getFilename()} names the source.
 */
public class StreamSQLParserSharedInputState extends ParserSharedInputState {

    public StreamSQLParserSharedInputState(CharScanner lexer) {
        input = new TokenBuffer(lexer);
        // The name is copied once, at construction, so a later change to the lexer's file name is
        // not seen.
        filename = lexer.getFilename();
    }
}
