header {
package com.melnodor.sb.expr.gen;
}

// The expression language. The tokens section pins each token number to its index in
// ExprWalker._tokenNames (the walker matches several of them by raw number).
//
// Trees built for ExprWalker:
//  - binary operators are roots with two children; "=" becomes EQ, "&&" "and", "||" "or";
//    "in" (an identifier in operator position) becomes GENERAL_INFIX and keeps its text;
//  - UNARY has the operator token, then the operand ("!" becomes "not");
//  - "if" has condition, then-value, else-value; "between" has value, low, high;
//  - postfix selectors are flat siblings after the primary:
//    DOT IDENTIFIER|STAR, LBRACKET expr RBRACKET, FUNCTIONCALL args... RPAREN;
//  - [a, b] is LITERAL_LIST with the elements; @name() is CAPTURENULL with the name;
//  - function literals: "function" with children [AT "cacheable"] [IDENTIFIER] schema
//    ["then" field_type] LCURLY statements... RCURLY, "->" becomes "then".
//
// The rules expr, expr_list and qualified_name read a whole input (they end at EOF). A grammar
// that inherits this one uses the EOF-free rules expression, expression_list and as_name.

class ExprParser extends Parser;
options {
    exportVocab = Expr;
    buildAST = true;
    k = 2;
    defaultErrorHandler = false;
}

// Listed in the order of ExprWalker._tokenNames, so that each gets the walker's number (4 up).
tokens {
    DOUBLE; UNARY; FUNCTIONCALL; CAPTURENULL; STAR; AS_STAR; NO_FIX; PREFIX; SUFFIX; QUALIFIER;
    GENERAL_INFIX; LITERAL_LIST; SCHEMA_DEFINITION; TIMES; IDENTIFIER; DOT; "as"; COMMA; AT;
    "define"; LPAREN; RPAREN; SEMICOLON; "or"; "and"; NE; EQ; EQ1; EQ3; LANGLE; LE; RANGLE; GE;
    "between"; PLUS; MINUS; DIV; MOD; LBRACKET; RBRACKET; "not"; INTEGER; LONG; STRING_LITERAL;
    "true"; "false"; "null"; "if"; "then"; "else"; "function"; "cacheable"; LCURLY; RCURLY;
    DOLLARCURLY; EXTENDS="extends"; SL_COMMENT; ML_COMMENT; WS; THEN_ARROW; CLIKE_AND; CLIKE_OR;
    CLIKE_NOT; DIGIT; HEX_DIGIT; HEX_INTEGER_LITERAL; BIN_INTEGER_LITERAL; OCT_INTEGER_LITERAL;
    DEC_INTEGER_LITERAL; LITERAL_SUFFIX; LITERAL_CONTENTS; NEWLINE_IN_STRING; ESCAPED_CHAR;
    ALPHA; EXPONENT;
}

expr
    : expression EOF!
    ;

expr_list
    : expression_list EOF!
    ;

qualified_name
    : as_name EOF!
    ;

expression
    : or_expr
    ;

expression_list
    : optional_as_expr (COMMA optional_as_expr)*
    ;

optional_as_expr
    : expression ("as" as_name)?
    ;

as_expr
    : expression "as"^ as_name
    ;

// A function argument, optionally named: tuple(1 as a, x as b).
call_arg
    : expression ("as"^ as_name)?
    ;

// a, a.b.c (QUALIFIER), *, p_*, *_s, p_*_s (PREFIX STAR SUFFIX)
as_name
    : (IDENTIFIER DOT) => q:IDENTIFIER! DOT! r:as_name
        { ## = #([QUALIFIER,"qualifier"], q, r); }
    | base_name
    ;

base_name
    : p:IDENTIFIER { #p.setType(PREFIX); } s1:TIMES { #s1.setType(STAR); }
        (x1:IDENTIFIER { #x1.setType(SUFFIX); })?
    | s2:TIMES { #s2.setType(STAR); } (x2:IDENTIFIER { #x2.setType(SUFFIX); })?
    | IDENTIFIER
    ;

or_expr
    : and_expr ( options { greedy = true; } : ("or"^ | o:CLIKE_OR^ { #o.setType(LITERAL_or); }) and_expr )*
    ;

and_expr
    : not_expr ( options { greedy = true; } : ("and"^ | a:CLIKE_AND^ { #a.setType(LITERAL_and); }) not_expr )*
    ;

not_expr
    : ("not" | n:CLIKE_NOT { #n.setType(LITERAL_not); }) not_expr
        { ## = #([UNARY,"unary"], ##); }
    | infix_expr
    ;

infix_expr
    : ne_expr ( options { greedy = true; } : { LT(1).getType() == IDENTIFIER && "in".equalsIgnoreCase(LT(1).getText()) }?
                i:IDENTIFIER^ { #i.setType(GENERAL_INFIX); } ne_expr )*
    ;

ne_expr
    : eq_expr ( options { greedy = true; } : NE^ eq_expr )*
    ;

eq_expr
    : rel_expr ( options { greedy = true; } : (EQ^ | e:EQ1^ { #e.setType(EQ); } | EQ3^) rel_expr )*
    ;

rel_expr
    : add_expr ( options { greedy = true; } : (LANGLE^ | LE^ | RANGLE^ | GE^) add_expr
               | "between"^ add_expr "and"! add_expr
               )*
    ;

add_expr
    : mul_expr ( options { greedy = true; } : (PLUS^ | MINUS^) mul_expr )*
    ;

mul_expr
    : unary_expr ( options { greedy = true; } : (TIMES^ | DIV^ | MOD^) unary_expr )*
    ;

unary_expr
    : (PLUS | MINUS) unary_expr
        { ## = #([UNARY,"unary"], ##); }
    | postfix_expr
    ;

postfix_expr
    : primary ( options { greedy = true; } : selector )*
    ;

selector
    : DOT (IDENTIFIER | s:TIMES { #s.setType(STAR); })
    | LBRACKET expression RBRACKET
    | c:LPAREN { #c.setType(FUNCTIONCALL); } (call_arg (COMMA! call_arg)*)? RPAREN
    ;

primary
    : constant
    | IDENTIFIER
    | s:TIMES { #s.setType(STAR); }
    | DOLLARCURLY IDENTIFIER RCURLY!
    | (AT IDENTIFIER) => a:AT^ { #a.setType(CAPTURENULL); } IDENTIFIER LPAREN! RPAREN!
    | l:LBRACKET^ { #l.setType(LITERAL_LIST); } (expression (COMMA! expression)*)? RBRACKET!
    | LPAREN! expression RPAREN!
    | "if"^ expression "then"! expression "else"! expression
    | function_creation
    ;

constant
    : INTEGER | LONG | DOUBLE | STRING_LITERAL | "true" | "false" | "null"
    ;

function_creation
    : "function"^ (AT "cacheable")?
        ( IDENTIFIER (IDENTIFIER | schema_def) | schema_def )
        (return_arrow field_type)?
        LCURLY (body_statement (SEMICOLON)*)* RCURLY
    ;

return_arrow
    : "then"
    | t:THEN_ARROW { #t.setType(LITERAL_then); }
    ;

body_statement
    : (AT "define") => def_expr
    | expression
    ;

def_expr
    : AT "define" LPAREN as_expr (COMMA as_expr)* RPAREN
    ;

// (name type, ...), optionally after "extends" and the parent schemas; commas between fields
// are dropped, so the walker reads IDENTIFIER field_type pairs.
schema_def
    : (EXTENDS parent_schema (COMMA! parent_schema)*)?
        LPAREN (schema_field (COMMA! schema_field)*)? RPAREN
        { ## = #([SCHEMA_DEFINITION,"schema"], ##); }
    ;

parent_schema
    : IDENTIFIER
    | schema_def
    ;

schema_field
    : IDENTIFIER field_type
    ;

// int, string(20), list(T), name, (schema) [-> T], name -> T, @capture
field_type
    : AT IDENTIFIER
    | schema_def (return_arrow field_type)?
    | IDENTIFIER (LPAREN (field_type | INTEGER) RPAREN)? (return_arrow field_type)?
    ;


class ExprLexer extends Lexer;
options {
    importVocab = Expr;
    k = 3;
    testLiterals = false;
    caseSensitiveLiterals = false;
    charVocabulary = '\u0003'..'\uFFFE';
}

LPAREN    : '(' ;
RPAREN    : ')' ;
LBRACKET  : '[' ;
RBRACKET  : ']' ;
LCURLY    : '{' ;
RCURLY    : '}' ;
COMMA     : ',' ;
SEMICOLON : ';' ;
DOT       : '.' ;
AT        : '@' ;
PLUS      : '+' ;
TIMES     : '*' ;
DIV       : '/' ;
MOD       : '%' ;
// "->" (THEN_ARROW), "<=", "<>", ">=", "==", "===", "!=" are read by the rule of their first char.
MINUS     : '-' ( '>' { $setType(THEN_ARROW); } )? ;
LANGLE    : '<' ( '=' { $setType(LE); } | '>' { $setType(NE); } )? ;
RANGLE    : '>' ( '=' { $setType(GE); } )? ;
EQ1       : '=' ( '=' { $setType(EQ); } ( '=' { $setType(EQ3); } )? )? ;
CLIKE_NOT : '!' ( '=' { $setType(NE); } )? ;
CLIKE_AND : "&&" ;
CLIKE_OR  : "||" ;
DOLLARCURLY : "${" ;

WS
    : ( ' ' | '\t' | '\f'
      | '\r' ( options { greedy = true; } : '\n' )? { newline(); }
      | '\n' { newline(); }
      )+
      { $setType(Token.SKIP); }
    ;

SL_COMMENT
    : "//" (~('\n'|'\r'))*
      { $setType(Token.SKIP); }
    ;

ML_COMMENT
    : "/*"
      ( options { generateAmbigWarnings=false; }
      : { LA(2) != '/' }? '*'
      | "\r\n" { newline(); }
      | '\r' { newline(); }
      | '\n' { newline(); }
      | ~('*'|'\n'|'\r')
      )*
      "*/"
      { $setType(Token.SKIP); }
    ;

IDENTIFIER
    options { testLiterals = true; }
    : ALPHA (ALPHA | DIGIT)*
    ;

// #"any text" names a field whose name is not an identifier (or is a keyword).
QUOTED_IDENTIFIER
    : '#'! '"'! (~('"'|'\n'|'\r'))+ '"'!
      { $setType(IDENTIFIER); }
    ;

protected ALPHA
    : 'a'..'z' | 'A'..'Z' | '_' | '\u00C0'..'\uFFFE'
    ;

protected DIGIT
    : '0'..'9'
    ;

protected HEX_DIGIT
    : '0'..'9' | 'a'..'f' | 'A'..'F'
    ;

// 12, 012 (octal), 0x1F, 0b101; an L suffix makes a LONG; a fraction or exponent a DOUBLE.
INTEGER
    : ( '0' ('x'|'X') ) => HEX_INTEGER_LITERAL (LITERAL_SUFFIX { $setType(LONG); })?
    | ( '0' ('b'|'B') ) => BIN_INTEGER_LITERAL (LITERAL_SUFFIX { $setType(LONG); })?
    | DEC_INTEGER_LITERAL
      ( '.' (DIGIT)* (EXPONENT)? { $setType(DOUBLE); }
      | EXPONENT { $setType(DOUBLE); }
      | LITERAL_SUFFIX { $setType(LONG); }
      )?
    ;

protected HEX_INTEGER_LITERAL
    : '0' ('x'|'X') (HEX_DIGIT)+
    ;

protected BIN_INTEGER_LITERAL
    : '0' ('b'|'B') ('0'|'1')+
    ;

protected OCT_INTEGER_LITERAL
    : '0' ('0'..'7')+
    ;

protected DEC_INTEGER_LITERAL
    : (DIGIT)+
    ;

protected LITERAL_SUFFIX
    : 'l' | 'L'
    ;

protected EXPONENT
    : ('e'|'E') ('+'|'-')? (DIGIT)+
    ;

// The token text keeps its quotes (the walker strips them) with escapes already resolved.
STRING_LITERAL
    : '"' (ESCAPED_CHAR | NEWLINE_IN_STRING | ~('"'|'\\'|'\n'|'\r'))* '"'
    | '\'' (ESCAPED_CHAR | NEWLINE_IN_STRING | ~('\''|'\\'|'\n'|'\r'))* '\''
    ;

protected LITERAL_CONTENTS
    : (ESCAPED_CHAR | NEWLINE_IN_STRING | ~('"'|'\''|'\\'|'\n'|'\r'))+
    ;

protected NEWLINE_IN_STRING
    : ( '\r' ( options { greedy = true; } : '\n' )? | '\n' ) { newline(); }
    ;

protected ESCAPED_CHAR
    : '\\'!
      ( 'n' { $setText("\n"); }
      | 't' { $setText("\t"); }
      | 'r' { $setText("\r"); }
      | 'b' { $setText("\b"); }
      | 'f' { $setText("\f"); }
      | '"'
      | '\''
      | '\\'
      | 'u'! HEX_DIGIT HEX_DIGIT HEX_DIGIT HEX_DIGIT
        {
            char c = (char)Integer.parseInt(new String(text.getBuffer(), _begin, text.length() - _begin), 16);
            text.setLength(_begin);
            text.append(c);
        }
      )
    ;
