/*
 * Parses StreamSQL text with the generated lexer and parser and checks the shape of the tree that
 * the walker reads. Each test builds a tree with parse and steps down it with child. It compares
 * node types, using the token-type constants the class inherits, and node text. The last test
 * checks which line a syntax error reports.
 */
package com.melnodor.sb.streamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import antlr.RecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.streamsql.gen.StreamSQLParserTokenTypes;

/** The parser builds the trees the walker reads. */
public class StreamSQLParserTest implements StreamSQLParserTokenTypes {

    private static AST parse(String text) throws Exception {
        StreamSQLParser parser = new StreamSQLParser(new StreamSQLLexer(new StringReader(text)));
        parser.application();
        // The root is the first statement's node, and later statements and the closing semicolon
        // follow as its siblings, as the first test's semicolon check shows.
        return parser.getAST();
    }

    /** The statement's first child, e.g. the select under INTO. */
    private static AST child(AST ast, int n) {
        AST c = ast.getFirstChild();
        // Steps n siblings on from the first child, so n = 0 gives the first child and n = 2 the
        // third; n must stay below the number of children.
        for (int i = 0; i < n; i++) {
            c = c.getNextSibling();
        }
        return c;
    }

    @Test
    public void sourceAliasComesBeforeAs() throws Exception {
        AST into = parse("SELECT a FROM in1 AS x WHERE a > 1 INTO out1;");
        assertEquals(LITERAL_into, into.getType());
        AST select = child(into, 0);
        AST source = child(select, 0);
        assertEquals(SOURCE, source.getType());
        // Under SOURCE the alias comes first, then the AS node, then the stream, so "in1 AS x" is
        // stored as x, AS, in1.
        assertEquals("x", child(source, 0).getText());
        assertEquals(LITERAL_as, child(source, 1).getType());
        assertEquals("in1", child(source, 2).getText());
        // TARGET_LIST comes after the source, WHERE after the targets
        assertEquals(TARGET_LIST, child(select, 1).getType());
        assertEquals(LITERAL_where, child(select, 2).getType());
        assertEquals(SEMICOLON, into.getNextSibling().getType());
    }

    @Test
    public void joinKindFollowsWindows() throws Exception {
        AST table = child(parse("SELECT * FROM s, t INTO o;"), 0);
        assertEquals(SELECT_WITH_TABLE, table.getType());
        // Giving both sources a tuple window turns the plain table select into a tuple join and
        // marks each source as carrying a window declaration.
        AST tuples = child(parse("SELECT * FROM s [SIZE 2 ADVANCE 1 TUPLES], t [SIZE 2 ADVANCE 1 TUPLES] INTO o;"), 0);
        assertEquals(SELECT_WITH_TUPLE_JOIN, tuples.getType());
        assertEquals(SOURCE_WITH_WINDOW_DECL, child(tuples, 0).getType());
    }

    @Test
    public void keywordsAndQuotedNamesAsIdentifiers() throws Exception {
        // size is a keyword and #"select" is a quoted name, yet both come back as IDENTIFIER with
        // the bare text.
        AST targets = child(child(parse("SELECT size, #\"select\" FROM s INTO o;"), 0), 1);
        assertEquals(IDENTIFIER, child(targets, 0).getType());
        assertEquals("size", child(targets, 0).getText());
        assertEquals(IDENTIFIER, child(targets, 1).getType());
        assertEquals("select", child(targets, 1).getText());
    }

    @Test
    public void syntaxErrorNamesItsLine() {
        RecognitionException e = assertThrows(RecognitionException.class,
                () -> parse("CREATE INPUT STREAM s (a int);\nSELECT FROM s INTO o;"));
        assertEquals(2, e.getLine());
    }
}
