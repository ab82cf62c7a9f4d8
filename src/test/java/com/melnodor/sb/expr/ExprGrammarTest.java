/*
 * Checks that the expression parser turns text into the tree shapes and token numbers the tree
 * walker depends on. `parser` wires an `ExprLexer` into an `ExprParser` whose AST factory makes
 * `LineAST` nodes, so every node can report its text location. `parse` runs the top `expr` rule,
 * and `shape` flattens the result into a "(type:text children)" string with raw token numbers, so
 * a single string assertion fixes precedence, nesting and node types together. The last tests
 * cover the `ExprUtil` entry points and the line and column carried by errors and trees.
 */
package com.melnodor.sb.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import antlr.ASTFactory;
import antlr.RecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.expr.gen.ExprLexer;
import com.melnodor.sb.expr.gen.ExprParser;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.util.TextLocation;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * The expression grammar builds the trees ExprWalker reads, with the token numbers the walker
 * was generated with, and LineAST nodes that carry the text location.
 */
class ExprGrammarTest {

    /**
     * The factory has to be installed before any rule runs, because it decides the node class of
     * every tree built afterwards; `errorsAreReportedWithTheirPlace` casts the root to `LineAST`
     * and depends on this.
     */
    private static ExprParser parser(String text) {
        ExprParser p = new ExprParser(new ExprLexer(new StringReader(text)));
        ASTFactory f = new ASTFactory();
        f.setASTNodeClass(LineAST.class);
        p.setASTFactory(f);
        return p;
    }

    /**
     * A syntax error thrown by `expr` is not caught here, so tests can assert on the
     * `RecognitionException` and its column.
     */
    private static AST parse(String text) throws Exception {
        ExprParser p = parser(text);
        p.expr();
        return p.getAST();
    }

    /** The tree as (type child...) with raw token numbers, the way the walker matches them. */
    private static String shape(AST t) {
        // Each sibling is written as type:text, or as (type:text children) when it has children,
        // recursing into the first child. For example "1+2*3" becomes (38:+ 45:1 (17:* 45:2
        // 45:3)): the plus node holds the literal 1 and the times node.
        StringBuilder sb = new StringBuilder();
        for (; t != null; t = t.getNextSibling()) {
            if (sb.length() > 0)
                sb.append(' ');
            if (t.getFirstChild() == null) {
                sb.append(t.getType()).append(':').append(t.getText());
            } else {
                sb.append('(').append(t.getType()).append(':').append(t.getText()).append(' ')
                        .append(shape(t.getFirstChild())).append(')');
            }
        }
        return sb.toString();
    }

    @Test
    void tokenNumbersMatchTheWalker() {
        // These constants are fixed because the walker was generated against the same numbering;
        // if the grammar is regenerated and the numbers move, these asserts fail first.
        assertEquals(27, ExprTokenTypes.LITERAL_or);
        assertEquals(28, ExprTokenTypes.LITERAL_and);
        assertEquals(51, ExprTokenTypes.LITERAL_if);
        assertEquals(54, ExprTokenTypes.LITERAL_function);
        assertEquals(5, ExprTokenTypes.UNARY);
        assertEquals(18, ExprTokenTypes.IDENTIFIER);
        assertEquals(45, ExprTokenTypes.INTEGER);
        assertEquals(78, ExprTokenTypes.EXPONENT);
        // Keyword entries in the parser's name table are stored with their quotes, so index 55
        // reads as a quoted word, not a bare name.
        assertEquals("\"cacheable\"", ExprParser._tokenNames[55]);
        assertEquals("EXPONENT", ExprParser._tokenNames[78]);
    }

    @Test
    void operatorsFollowPrecedenceAndAssociativity() throws Exception {
        // The times node nested under plus shows that * binds tighter than +, and the left-nested
        // minus shows that a - b - c groups as (a - b) - c.
        assertEquals("(38:+ 45:1 (17:* 45:2 45:3))", shape(parse("1+2*3")));
        assertEquals("(39:- (39:- 18:a 18:b) 18:c)", shape(parse("a - b - c")));
        // "||" and "&&" become "or"/"and"; "not" binds looser than comparisons
        assertEquals("(27:|| (28:and (5:unary 44:not (30:== 18:a 45:1)) 18:b) 18:c)", shape(parse("not a == 1 and b || c")));
        // "=" is equality; "<>" and "!=" are NE, which binds looser than ==
        assertEquals("(29:!= (30:= 18:a 18:b) 18:c)", shape(parse("a = b != c")));
        assertEquals("(29:<> 18:x 18:y)", shape(parse("x <> y")));
        // a minus before an integer stays UNARY(MINUS, INTEGER) for the walker to fold
        assertEquals("(5:unary 39:- 45:5)", shape(parse("-5")));
        assertEquals("(14:in 18:x 47:'abc')", shape(parse("x in 'abc'")));
    }

    @Test
    void conditionalsRangesListsAndSelectors() throws Exception {
        assertEquals("(51:if 18:c 18:a (38:+ 18:b 45:1))", shape(parse("if c then a else b + 1")));
        assertEquals("(37:between 18:x 45:1 45:3)", shape(parse("x between 1 and 3")));
        assertEquals("(15:[ 45:1 45:2)", shape(parse("[1, 2]")));
        // An empty list is the list node with no children, so `shape` prints it as a leaf.
        assertEquals("15:[", shape(parse("[]")));
        // selectors are flat siblings after the primary
        assertEquals("18:f 6:( 18:x 45:1 25:) 19:. 18:y 42:[ 45:2 43:]", shape(parse("f(x, 1).y[2]")));
        assertEquals("18:t 19:. 8:*", shape(parse("t.*")));
        assertEquals("(7:@ 18:n)", shape(parse("@n()")));
        assertEquals("18:input1 19:. 18:x", shape(parse("#\"input1\".x")));
    }

    @Test
    void literalsKeepTheirTextForTheWalker() throws Exception {
        // The regex removes the enclosing "(15:[ " and the final ")" so only the literals are
        // left; each keeps its source spelling, and the suffix or decimal form decides its token
        // type (45, 46 or 4).
        assertEquals("45:0x1F 46:0x1FL 45:0b101 45:017 46:12L 4:1.5e3 4:2.", shape(parse("[0x1F, 0x1FL, 0b101, 017, 12L, 1.5e3, 2.]")).replaceAll("^\\(15:\\[ |\\)$", ""));
        // The Java source holds a backslash and t, and the node text holds a real tab, so the
        // lexer resolves escapes; the double quote inside single quotes passes through unchanged.
        assertEquals("47:'a\tb\"c'", shape(parse("'a\\tb\"c'")));
        assertEquals("48:TRUE", shape(parse("TRUE")));
        // Line and block comments between the tokens leave no node behind.
        assertEquals("(38:+ 45:1 45:2)", shape(parse("1 // one\n + /* two */ 2")));
    }

    @Test
    void functionLiteralsListSchemaReturnTypeAndBody() throws Exception {
        assertEquals("(54:function 22:@ 55:cacheable 18:f (16:schema 24:( 18:x 18:int 18:y 18:list 24:( 18:string 25:) 25:)) "
                + "52:-> 18:int 56:{ 22:@ 23:define 24:( (20:as (38:+ 18:x 45:1) 18:z) 25:) 26:; (17:* 18:z 45:2) 57:})",
                shape(parse("function @cacheable f(x int, y list(string)) -> int { @define(x+1 as z); z * 2 }")));
    }

    @Test
    void listsAndTargetsParseAsWholeInputs() throws Exception {
        // Parsing with `expr_list` rather than `expr` shows that aliases, wildcard patterns and
        // commas all come out as flat siblings, with the wildcard pattern split around its "*".
        ExprParser p = parser("a as x, b.* as p_*_s, c");
        p.expr_list();
        assertEquals("18:a 20:as 18:x 21:, 18:b 19:. 8:* 20:as 11:p_ 8:* 12:_s 21:, 18:c", shape(p.getAST()));
        p = parser("q.r.name");
        // A qualified name nests to the right: q holds the qualifier of r and name.
        p.qualified_name();
        assertEquals("(13:qualifier 18:q (13:qualifier 18:r 18:name))", shape(p.getAST()));
    }

    @Test
    void oneTextParsesAsAnExpressionAndAsAList() throws Exception {
        assertEquals("q + 1", ExprUtil.parseUnbound("q + 1", new ParseDescriptor("test")).getStringRep());
        java.util.List<SBExpr> list = ExprUtil.parseExprList("q + 1");
        assertEquals(1, list.size());
        assertEquals("q + 1", list.get(0).getStringRep());
        // a list parsed first does not take the expression's place in the text away
        ExprUtil.parseExprList("(x)");
        TextLocation loc = (TextLocation) ExprUtil.parseUnbound("(x)", new ParseDescriptor("test")).getLocation();
        assertEquals(1, loc.getLine());
    }

    @Test
    void errorsAreReportedWithTheirPlace() throws Exception {
        // The second number, which cannot follow the first, is reported at column 3, where it
        // starts (columns count from 1).
        RecognitionException e = assertThrows(RecognitionException.class, () -> parse("1 2"));
        assertEquals(3, e.getColumn());
        assertThrows(RecognitionException.class, () -> parse("(1 + "));
        TextLocation loc = ((LineAST) parse("  a\n + bb")).getTreeLocation();
        assertEquals(1, loc.getLine());
        assertEquals(3, loc.getColumn());
        assertEquals(2, loc.getEndLine());
    }
}
