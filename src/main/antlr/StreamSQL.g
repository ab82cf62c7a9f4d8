header {
package com.melnodor.sb.streamsql.gen;
}

// StreamSQL parser: builds the trees StreamSQLWalker reads. Token numbers are fixed by the order
// of the tokens section: 4-78 as in the expression language (Expr.g, ExprWalker), the keywords at
// 79-150 and the walker's own node types at 151-172.
class StreamSQLParser extends Parser;
options {
    k = 3;
    exportVocab = StreamSQLParser;
    buildAST = true;
    defaultErrorHandler = false;
}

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
    LITERAL_advance = "advance"; LITERAL_always = "always"; LITERAL_apply = "apply";
    LITERAL_asc = "asc"; LITERAL_bsort = "bsort"; LITERAL_by = "by"; LITERAL_create = "create";
    LITERAL_constant = "constant"; LITERAL_declare = "declare"; LITERAL_default = "default";
    LITERAL_delete = "delete"; LITERAL_desc = "desc"; LITERAL_duplicate = "duplicate";
    LITERAL_error = "error"; LITERAL_every = "every"; LITERAL_except = "except";
    LITERAL_foreach = "foreach"; LITERAL_from = "from"; LITERAL_gather = "gather";
    LITERAL_group = "group"; LITERAL_having = "having"; LITERAL_heartbeat = "heartbeat";
    LITERAL_implements = "implements"; LITERAL_import = "import"; LITERAL_index = "index";
    LITERAL_input = "input"; LITERAL_insert = "insert"; LITERAL_into = "into";
    LITERAL_join = "join"; LITERAL_limit = "limit"; LITERAL_lock = "lock";
    LITERAL_lockset = "lockset"; LITERAL_key = "key"; LITERAL_materialized = "materialized";
    LITERAL_merge = "merge"; LITERAL_metronome = "metronome"; LITERAL_offset = "offset";
    LITERAL_on = "on"; LITERAL_order = "order"; LITERAL_outer = "outer"; LITERAL_output = "output";
    LITERAL_parallel = "parallel"; LITERAL_parameters = "parameters";
    LITERAL_partition = "partition"; LITERAL_pattern = "pattern"; LITERAL_primary = "primary";
    LITERAL_secondary = "secondary"; LITERAL_predicate = "predicate"; LITERAL_private = "private";
    LITERAL_public = "public"; LITERAL_replace = "replace"; LITERAL_returning = "returning";
    LITERAL_schema = "schema"; LITERAL_select = "select"; LITERAL_set = "set";
    LITERAL_size = "size"; LITERAL_slack = "slack"; LITERAL_stream = "stream";
    LITERAL_table = "table"; LITERAL_timeout = "timeout"; LITERAL_truncate = "truncate";
    LITERAL_tuples = "tuples"; LITERAL_union = "union"; LITERAL_unlock = "unlock";
    LITERAL_update = "update"; LITERAL_using = "using"; LITERAL_where = "where";
    LITERAL_window = "window"; LITERAL_with = "with"; LITERAL_within = "within";
    LITERAL_valid = "valid"; LITERAL_vjoin = "vjoin";
    ARROW; APPLY_JDBC; TABLE_DEFINITION; COLUMN; COLUMN_LIST; DOTSTAR; INSTANCES; ID;
    TARGET_LIST; PARAM_DEF; PARTIAL; SELECT_WITH_PATTERN; SELECT_WITH_TABLE;
    SELECT_WITH_TUPLE_JOIN; SOURCE; SOURCE_WITH_WINDOW_DECL; FUNCTIONCALL_STAR; TIME; OPEN;
    CLOSE; EMIT; TABLE_SCHEMA;
}

{
    /** Counter for the names of windows declared inline in a FROM clause. */
    private int inlineWindows = 0;

    /** A node of the given type whose location is that of token {@code at}. */
    private AST node(int type, String text, Token at) {
        AST n = astFactory.create(at);
        n.setType(type);
        n.setText(text);
        return n;
    }

    /** A node of the given type whose location is that of node {@code at}. */
    private AST node(int type, String text, AST at) {
        AST n = astFactory.create(at);
        n.setType(type);
        n.setText(text);
        return n;
    }

    /** True when the next token is an identifier spelled {@code word} (any case). */
    private boolean isWord(int i, String word) throws TokenStreamException {
        return LA(i) == IDENTIFIER && word.equalsIgnoreCase(LT(i).getText());
    }
}

// ---------------------------------------------------------------- entry points

// EOF stays in the tree, so that an empty text still gives a (one-node) tree.
application
    : ( statement )* EOF
    ;

just_module_parameters
    : ( ("create" "parameters") => create_parameters_statement SEMICOLON | skip_statement )* EOF
    ;

skip_statement!
    : ( LCURLY skip_braces | ~(SEMICOLON | LCURLY) )* SEMICOLON
    ;

skip_braces!
    : ( LCURLY skip_braces | ~(RCURLY | LCURLY) )* RCURLY
    ;

create_parameters_statement
    : "create"^ "parameters" param_defs
    ;

just_pattern_template
    : pattern_template EOF!
    ;

toplevel_field_type
    : field_type EOF
    ;

// ---------------------------------------------------------------- statements

statement
    : ( simple_statement ( error_into )? )? SEMICOLON
    ;

error_into
    : "error" "into" ident
    ;

simple_statement
    : create_statement
    | apply_statement
    | import_statement
    | implements_statement
    | "using" ident
    | declare_variable
    | ("update" ident "from") => "update" ident "from" LPAREN select_expression RPAREN
    | table_modify_or_returning
    | stream_statement
    ;

// A stream expression followed by INTO or => CREATE STREAM.
stream_statement!
    : s:stream_expression
      ( i:"into" o:ident w:into_where_list
        { #stream_statement = #(#i, #s, #o, #w); }
      | a:ARROW c:arrow_create_stream
        { #stream_statement = #(#a, #s, #c); }
      )
    ;

into_where_list
    : ( into_where )*
    ;

into_where!
    : w:"where" e:expr i:"into" o:ident
      { #into_where = #(#i, #(#w, #e), #o); }
    ;

arrow_create_stream
    : "create"^ ( "private" | "public" )? ( "output" )? "stream" ident
      ( predicate_clause )? ( create_parameter_list )?
    ;

predicate_clause
    : "predicate"^ expr
    ;

table_modify_or_returning!
    : m:table_modify_statement
      ( r:"returning" t:target_list
        ( i:"into" o:ident w:into_where_list )?
      )?
      {
        if (#r == null) {
            #table_modify_or_returning = #m;
        } else if (#i == null) {
            #table_modify_or_returning = #(#r, #m, #t);
        } else {
            #table_modify_or_returning = #(#i, #(#r, #m, #t), #o, #w);
        }
      }
    ;

declare_variable
    : "declare"^ schema_field "default" expr
      ( "update" "from" LPAREN select_expression RPAREN )?
    ;

import_statement
    : "import"^
      ( TIMES "from" module_reference ( "as" ( prefix )? star ( suffix )? )?
      | ident "from" module_reference ( "as" ident )?
      )
    ;

prefix : i:ident { #i.setType(PREFIX); } ;
suffix : i:ident { #i.setType(SUFFIX); } ;
star   : t:TIMES { #t.setType(STAR); } ;

implements_statement
    : "implements"^ module_reference
    ;

module_reference!
    : i:ident ( DOT j:ident { #i.setText(#i.getText() + "." + #j.getText()); } )*
      { #module_reference = #i; }
    | s:STRING_LITERAL { #module_reference = #s; }
    ;

// ---------------------------------------------------------------- create

create_statement
    : "create"^
      ( ("table" "schema") => ts:"table" { #ts.setType(TABLE_SCHEMA); #ts.setText("TABLE_SCHEMA"); }
        "schema"! ident table_definition
      | "error" ( "output" | "input" ) "stream" ident
      | "index" ident "on" ident ( "using" ident )? LPAREN! ident ( COMMA! ident )* RPAREN!
      | "lockset" ident schema
      | "constant" ident ( EQ1! )? expr
      | "window" ident LPAREN! window_spec RPAREN!
      | "metronome" ident LPAREN! ident COMMA! expr RPAREN! ( create_parameter_list )?
      | "parameters" param_defs
      | "schema" ident schema
      | function_creation
      | io_creation_item
      )
    ;

param_defs
    : LPAREN! param_def ( COMMA! param_def )* RPAREN!
    ;

param_def!
    { Token at = LT(1); }
    : n:ident ( d:"default" v:scalar_parameter_value )?
      {
        AST p = node(PARAM_DEF, "PARAM_DEF", at);
        if (#d != null) {
            #param_def = #(p, #n, #(#d, #v));
        } else {
            #param_def = #(p, #n);
        }
      }
    ;

io_creation_item
    : ( "public" | "private" )? ( "output" | "input" )?
      ( storage_method )?
      ( "materialized" "window" ident "as" source
      | "table" ident ( table_definition )? ( create_parameter_list )?
      | "stream" ident ( schema )? ( predicate_clause )? ( create_parameter_list )?
        ( "as" stream_expression )?
      )
    ;

storage_method
    : IDENTIFIER
    ;

create_parameter_list
    : "with" "parameters" apply_params
    ;

apply_params
    : LPAREN^ ( apply_parameter ( COMMA! apply_parameter )* )? RPAREN!
    ;

apply_parameter
    : ( ident | STRING_LITERAL | "schema" ) EQ1^ parameter_value
    ;

parameter_value
    : scalar_parameter_value
    | schema
    ;

scalar_parameter_value
    : STRING_LITERAL | INTEGER | DOUBLE | LONG | "true" | "false"
    | MINUS! n:number { #n.setText("-" + #n.getText()); }
    ;

number
    : DOUBLE | INTEGER | LONG
    ;

// ---------------------------------------------------------------- tables

table_definition
    : ( EXTENDS ) => schema_def ( table_constraint )*
    | ( schema_def ( "primary" | "secondary" ) ) => schema_def ( table_constraint )*
    | ident ( table_constraint )*
    | table_definition_list
    ;

table_definition_list!
    : l:LPAREN t:table_items r:RPAREN
      { #table_definition_list = #(node(TABLE_DEFINITION, "TABLE_DEFINITION", l), #t); }
    ;

table_items
    : table_item ( COMMA! table_item )*
    ;

table_item
    : table_constraint
    | column
    ;

column!
    : n:ident t:field_type ( pk:column_constraint )?
      {
        AST col = astFactory.create(#n);
        col.setType(COLUMN);
        col.setText("COLUMN");
        #column = #(col, #n, #t, #pk);
      }
    ;

column_constraint
    : "primary"^ "key" ( using_clause )?
    ;

using_clause
    : "using"^ ident
    ;

table_constraint
    : ( "primary" | "secondary" ) "key" LPAREN! expr ( COMMA! expr )* RPAREN!
      ( using_clause )?
    ;

// ---------------------------------------------------------------- apply

// APPLY [PARALLEL ...] [USING multiplicity [n]] MODULE|JAVA name [AS alias] [(params) | INSTANCES ...
// | ID "id"] [FROM ...] [INTO ...], or APPLY [PARALLEL ...] JDBC source "sql" [schema]
// [SELECT targets] FROM stream INTO stream.
apply_statement!
    : a:"apply" ( p:parallel_clause )?
      ( { isWord(1, "jdbc") }? IDENTIFIER ds:ident sql:STRING_LITERAL ( sc:schema )?
        ( se:"select" tl:target_list )? jf:"from" js:stream_operand ji:"into" jo:ident
        {
          #apply_statement = #(node(APPLY_JDBC, "APPLY_JDBC", a), #a, #p, #ds, #sql, #sc, #se, #tl,
                               #(#jf, #js), #(#ji, #jo));
        }
      | ( u:apply_using )? k:ident r:module_reference ( as:"as" al:ident )?
        ( ps:apply_params
        | { isWord(1, "instances") }? il:instance_list
        | { isWord(1, "id") }? ic:id_clause
        )?
        ( f:apply_from )? ( i:apply_into )?
        { #apply_statement = #(#a, #p, #u, #k, #r, #as, #al, #ps, #il, #ic, #f, #i); }
      )
    ;

apply_using
    : "using"^ ident ( INTEGER )?
    ;

apply_from
    : "from"^ apply_from_list
    ;

apply_into
    : "into"^ apply_into_list
    ;

id_clause
    : i:IDENTIFIER { #i.setType(ID); } STRING_LITERAL
    ;

instance_list
    : i:IDENTIFIER { #i.setType(INSTANCES); } instance_list_item ( COMMA instance_list_item )*
    ;

instance_list_item
    : module_reference "as" ( ident | STRING_LITERAL ) ( apply_params )?
    ;

parallel_clause
    : "parallel"^ ( parallel_key )? ( INTEGER )? ( "by" expr )?
    ;

parallel_key
    : LBRACKET^ ident RBRACKET!
    ;

apply_from_list
    : apply_from_pair ( COMMA apply_from_pair )*
    ;

apply_from_pair
    : ident ( EQ1 ident ( "using" ident ( "on" expr )? )? )?
    ;

apply_into_list
    : apply_into_pair ( COMMA apply_into_pair )*
    ;

apply_into_pair
    : ident ( EQ1 ident )?
    ;

// ---------------------------------------------------------------- table modification

table_modify_statement
    : insert_statement
    | replace_statement
    | delete_statement
    | update_statement
    | truncate_statement
    ;

insert_statement
    : "insert"^ "into"! ident ( column_list )? general_select_expression
      ( duplicate_clause )?
    ;

duplicate_clause
    : "on"! "duplicate"^ "key"! "update"! update_set_list
    ;

replace_statement
    : "replace"^ "into"! ident ( column_list )? general_select_expression
    ;

column_list!
    : l:LPAREN c:column_names RPAREN
      { #column_list = #(node(COLUMN_LIST, "COLUMN_LIST", l), #c); }
    ;

column_names
    : ident ( COMMA! ident )*
    ;

delete_statement
    : "delete"^ "from"! ident "using" source where_clause
      ( order_by_clause )? ( limit_clause )?
    ;

update_statement
    : "update"^ ident "using" source set_clause where_clause
    ;

set_clause
    : "set"^ update_set_list
    ;

where_clause
    : "where"^ expr
    ;

truncate_statement
    : "truncate"^ ( "table"! )? ident "using" source
    ;

update_set_list
    : update_set_entry ( COMMA! update_set_entry )*
    ;

update_set_entry
    : ident EQ1^ expr
    ;

order_by_clause
    : "order"^ "by"! order_by_element ( COMMA! order_by_element )*
    ;

order_by_element!
    : i:ident ( a:"asc" | d:"desc" )?
      { #order_by_element = #(#i, #a, #d); }
    ;

limit_clause
    : "limit"^ expr
    ;

// ---------------------------------------------------------------- stream expressions

stream_expression
    : stream_union
      ( (ARROW "select") => ARROW^ stream_consumer
      | ("with" "heartbeat") => "with"! "heartbeat"^ "on" ident "every" expr ( "slack" expr )?
      )*
    ;

stream_consumer
    : "select"^ target_list ( where_clause )?
    ;

stream_union
    : stream_primary ( "union"^ stream_operand )*
    ;

stream_operand
    : ident
    | stream_primary
    ;

stream_primary
    : general_select_expression
    | LPAREN! stream_expression RPAREN!
    | "bsort"^ stream_operand "on"! expr number ( "tuples" )? ( group_by )?
    | gather_expression
    | "heartbeat"^ stream_primary "on" ident "every" expr ( "slack" expr )?
    | returning_expression
    | "union"^ stream_operand COMMA! stream_operand
    | "merge"^ stream_operand ( COMMA! stream_operand )* "using" ident ( group_by_idents )?
    | vjoin_expression
    | "lock"^ ident "from"! source ( "on"! expr ( COMMA! expr )* )?
    | "unlock"^ ident "from"! source "on"! expr
    ;

// VJOIN targets FROM left, right WHERE rightField BETWEEN leftField - rightSize AND leftField + leftSize
// [AND predicate] [TIMEOUT n], rebuilt in the order the walker reads
vjoin_expression!
    : v:"vjoin" t:target_list "from" s1:source COMMA s2:source
      "where" rf:ident "between" lf:ident MINUS rs:number "and" lf2:ident PLUS ls:number
      ( a:"and" e:expr )? ( "timeout" to:number )?
      { #vjoin_expression = #(#v, #s1, #s2, #rf, #lf, #rs, #lf2, #ls, #t, #a, #e, #to); }
    ;

// INSERT/REPLACE/DELETE/UPDATE/TRUNCATE ... RETURNING targets, as a stream
returning_expression!
    : m:table_modify_statement r:"returning" t:target_list
      { #returning_expression = #(#r, #m, #t); }
    ;

gather_expression!
    : g:"gather" ( t:target_list )? f:"from" s:source ( COMMA! s2:gather_sources )?
      u:"using" k:ident ( to:"timeout" n:number o:"on" fld:ident )?
      {
        AST root = #(#g);
        if (#to != null) {
            root.addChild(#(#to, #n, #o, #fld));
        }
        root.addChild(#(#f, #s, #s2));
        if (#t != null) {
            root.addChild(#t);
        }
        root.addChild(#(#u, #k));
        #gather_expression = root;
      }
    ;

gather_sources
    : source ( COMMA! source )*
    ;

group_by
    : "group"^ "by"! expr ( COMMA! expr )*
    ;

group_by_idents
    : "group"^ "by"! ident ( COMMA! ident )*
    ;

general_select_expression
    : select_expression
    ;

// SELECT in source order, rebuilt in the order the walker reads.
select_expression!
    : s:"select" t:target_list "from"
      ( p:"pattern" pt:pattern_template w:"within" wn:number
        ( wf:ident | on:"on" onf:ident )
        ( wh:"where" whe:expr )?
        {
          AST pat = #(#p, #pt, #w, #wn);
          if (#wf != null) {
              pat.addChild(#wf);
          } else {
              pat.addChild(#on);
              pat.addChild(#onf);
          }
          AST where = #wh == null ? null : #(#wh, #whe);
          #select_expression = #(node(SELECT_WITH_PATTERN, "SELECT_WITH_PATTERN", s), pat, #t, where);
        }
      | src1:source
        ( ( COMMA! | ( out:"outer" )? "join"! ) src2:source )?
        ( w2:"where" we2:expr )?
        ( g:group_by )?
        ( fe:"foreach" fee:expr fas:"as" fid:ident )?
        ( h:"having" he:expr )?
        ( ob:order_by_clause )?
        ( li:limit_clause )?
        {
          AST where = #w2 == null ? null : #(#w2, #we2);
          AST foreach = #fe == null ? null : #(#fe, #fee, #fas, #fid);
          // a clause that the select's tree has no place for is refused, not dropped
          boolean tupleJoin = #src2 != null && (#src1.getType() == SOURCE_WITH_WINDOW_DECL
                                               || #src2.getType() == SOURCE_WITH_WINDOW_DECL);
          AST unused = #src2 == null ? (#ob != null ? #ob : #li) : !tupleJoin ? #h
                     : #out != null ? #out : #g != null ? #g : #fe != null ? #fe : #h != null ? #h : #ob != null ? #ob : #li;
          if (unused != null) {
              throw new SemanticException("unexpected token: " + unused.getText(), getFilename(),
                                          unused.getLine(), unused.getColumn());
          }
          if (#src2 == null) {
              AST having = #h == null ? null : #(#h, #he);
              #select_expression = #(#s, #src1, #g, foreach, #t, where, having);
          } else if (tupleJoin) {
              #select_expression = #(node(SELECT_WITH_TUPLE_JOIN, "SELECT_WITH_TUPLE_JOIN", s),
                                     #src1, #src2, #t, where);
          } else {
              #select_expression = #(node(SELECT_WITH_TABLE, "SELECT_WITH_TABLE", s),
                                     #out, #src1, #src2, #g, foreach, #t, where, #ob, #li);
          }
        }
      )
    ;

// [alias] "as" stream, with an optional inline window: s [SIZE 10 ADVANCE 2 TUPLES] AS a
source!
    { Token at = LT(1); }
    :
      ( i:ident | LPAREN e:stream_expression RPAREN )
      ( LBRACKET ws:window_specs RBRACKET )?
      ( a:"as" al:ident )?
      {
        AST as = #a != null ? #a : node(LITERAL_as, "as", at);
        AST stream = #i != null ? #i : #e;
        if (#ws != null) {
            AST name = node(IDENTIFIER, "_window" + (inlineWindows++), at);
            #source = #(node(SOURCE_WITH_WINDOW_DECL, "SOURCE_WITH_WINDOW_DECL", at), #al, as, stream, name, #ws);
        } else {
            #source = #(node(SOURCE, "SOURCE", at), #al, as, stream);
        }
      }
    ;

window_specs
    : window_spec ( COMMA window_spec )*
    ;

// SIZE e [ADVANCE e] (TUPLES|TIME|ON field) [PARTIAL [true|false]], PREDICATE OPEN ON e ...,
// or the name of a CREATE WINDOW; then [PARTITION BY f, ...] [VALID ...] [OFFSET e] [TIMEOUT n].
window_spec
    : ( "size" expr ( "advance" expr )? )?
      ( "on" ident ( { isWord(1, "partial") }? partial )?
      | "predicate" ( open_close_emit )+
      | "tuples" ( { isWord(1, "partial") }? partial )?
      | { isWord(1, "time") }? t:IDENTIFIER { #t.setType(TIME); } ( { isWord(1, "partial") }? partial )?
      | IDENTIFIER
      )?
      ( "partition" ( "by"! )? ident ( COMMA! ident )* )?
      ( "valid" ( "always" | "every" expr | "on" expr ) )?
      ( "offset" expr )?
      ( "timeout" number )?
    ;

partial
    : p:IDENTIFIER { #p.setType(PARTIAL); } ( "true" | "false" )?
    ;

open_close_emit
    : ( { isWord(1, "open") }? o:IDENTIFIER { #o.setType(OPEN); }
      | { isWord(1, "close") }? c:IDENTIFIER { #c.setType(CLOSE); }
      | { isWord(1, "emit") }? e:IDENTIFIER { #e.setType(EMIT); }
      ) "on" expr
    ;

// ---------------------------------------------------------------- pattern templates

pattern_template
    : pattern_and ( ( "or"^ | o:CLIKE_OR^ { #o.setType(LITERAL_or); } ) pattern_and )*
    ;

pattern_and
    : pattern_then ( ( "and"^ | a:CLIKE_AND^ { #a.setType(LITERAL_and); } ) pattern_then )*
    ;

pattern_then
    : pattern_unary ( ( "then"^ | t:THEN_ARROW^ { #t.setType(LITERAL_then); } ) pattern_unary )*
    ;

pattern_unary
    : "not"^ pattern_unary
    | LPAREN! pattern_template RPAREN!
    | ident ( "as"^ ident )?
    ;

// ---------------------------------------------------------------- target lists

target_list!
    { Token at = LT(1); }
    : l:target_entries
      { #target_list = #(node(TARGET_LIST, "TARGET_LIST", at), #l); }
    ;

target_entries
    : target_list_entry ( COMMA! target_list_entry )*
    ;

target_list_entry
    : "declare" target
    | "except" qualified_name
    | "replace" target
    | "set" target
    | target
    ;

target
    : expr ( "as"^ qualified_name )?
    ;

expr_list
    : target ( COMMA! target )* EOF!
    ;

qualified_name
    { Token at = LT(1); }
    : ( ident DOT ) => i:ident DOT! q:qualified_name
      { #qualified_name = #(node(QUALIFIER, "QUALIFIER", at), #qualified_name); }
    | base_name
    ;

base_name
    : ( ident TIMES ) => prefix star ( options { greedy = true; } : suffix )?
    | star ( options { greedy = true; } : suffix )?
    | ident
    ;

// ---------------------------------------------------------------- schemas

schema
    : schema_def
    | ident
    ;

schema_def!
    { Token at = LT(1); }
    :
      ( e:EXTENDS p:parent_schemas )? l:LPAREN ( f:schema_fields )? r:RPAREN
      { #schema_def = #(node(SCHEMA_DEFINITION, "SCHEMA_DEFINITION", at), #e, #p, #l, #f, #r); }
    ;

parent_schemas
    : parent_schema ( COMMA! parent_schema )*
    ;

parent_schema
    : ident
    | schema_def
    ;

schema_fields
    : schema_field ( COMMA! schema_field )*
    ;

schema_field
    : ident field_type
    ;

field_type
    : AT ident
    | schema_def ( then_token field_type )?
    | ident ( LPAREN ( field_type | INTEGER ) RPAREN )? ( then_token field_type )?
    ;

then_token
    : "then"
    | t:THEN_ARROW { #t.setType(LITERAL_then); #t.setText("then"); }
    ;

// ---------------------------------------------------------------- expressions

expr
    : "if"^ expr "then"! expr "else"! expr
    | or_expr
    ;

or_expr
    : and_expr ( ( "or"^ | o:CLIKE_OR^ { #o.setType(LITERAL_or); } ) and_expr )*
    ;

and_expr
    : not_expr ( ( "and"^ | a:CLIKE_AND^ { #a.setType(LITERAL_and); } ) not_expr )*
    ;

not_expr!
    { Token at = LT(1); }
    : n:"not" e:not_expr
      { #not_expr = #(node(UNARY, "UNARY", at), #n, #e); }
    | o:infix_expr { #not_expr = #o; }
    ;

// x in list: an identifier in operator position
infix_expr
    : ne_expr ( options { greedy = true; } : { isWord(1, "in") }?
                i:IDENTIFIER^ { #i.setType(GENERAL_INFIX); } ne_expr )*
    ;

ne_expr
    : eq_expr ( NE^ eq_expr )*
    ;

eq_expr
    : rel_expr ( ( EQ^ | e:EQ1^ { #e.setType(EQ); } | EQ3^ ) rel_expr )*
    ;

rel_expr
    : add_expr
      ( ( LANGLE^ | LE^ | RANGLE^ | GE^ ) add_expr
      | "between"^ add_expr "and"! add_expr
      )?
    ;

add_expr
    : mul_expr ( ( PLUS^ | MINUS^ ) mul_expr )*
    ;

mul_expr
    : unary_expr ( ( TIMES^ | DIV^ | MOD^ ) unary_expr )*
    ;

unary_expr!
    { Token at = LT(1); }
    :
      ( p:PLUS | m:MINUS | c:CLIKE_NOT { #c.setType(LITERAL_not); #c.setText("not"); } )
      e:unary_expr
      { #unary_expr = #(node(UNARY, "UNARY", at), #p, #m, #c, #e); }
    | o:postfix_expr { #unary_expr = #o; }
    ;

postfix_expr
    : primary_expr ( selector )*
    ;

selector
    : f:LPAREN { #f.setType(FUNCTIONCALL); } ( target ( COMMA! target )* )? RPAREN
    | LBRACKET expr RBRACKET
    | DOT ( ident | star )
    ;

primary_expr
    : INTEGER | LONG | DOUBLE | STRING_LITERAL | "true" | "false" | "null"
    | ident
    | star
    | DOLLARCURLY ident RCURLY!
    | ( AT ident ) => a:AT^ { #a.setType(CAPTURENULL); } ident LPAREN! RPAREN!
    | LPAREN! expr RPAREN!
    | l:LBRACKET^ { #l.setType(LITERAL_LIST); } ( expr ( COMMA! expr )* )? RBRACKET!
    | function_creation
    ;

function_creation
    : "function"^ ( AT "cacheable" )? ( ident schema | schema_def ) ( then_token field_type )?
      LCURLY ( body_expr )? RCURLY
    ;

body_expr
    : ( ( ( AT "define" ) => def_expr | expr ) ( SEMICOLON )* )+
    ;

def_expr
    : AT "define" LPAREN def_entry ( COMMA def_entry )* RPAREN
    ;

def_entry
    : expr "as"^ qualified_name
    ;

// Identifiers, and the keywords the language also takes as identifiers.
ident
    : IDENTIFIER
    | k:soft_keyword { #k.setType(IDENTIFIER); }
    ;

soft_keyword
    : "advance" | "always" | "asc" | "desc" | "duplicate" | "every" | "key" | "offset"
    | "partition" | "size" | "slack" | "timeout" | "tuples" | "valid" | "within"
    | "constant" | "metronome" | "lockset" | "index" | "parameters" | "cacheable" | "define"
    | "input" | "output" | "stream" | "table" | "window" | "schema" | "materialized"
    | "public" | "private"
    ;

// ================================================================ lexer

class StreamSQLLexer extends Lexer;
options {
    k = 3;
    importVocab = StreamSQLParser;
    testLiterals = false;
    caseSensitiveLiterals = false;
    charVocabulary = '\u0003'..'\uFFFE';
}

{
    /** The text between the quotes of a string literal, with backslash escapes resolved. */
    private static String unquote(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() - 1) {
                c = s.charAt(++i);
                switch (c) {
                case 't': c = '\t'; break;
                case 'n': c = '\n'; break;
                case 'r': c = '\r'; break;
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                default: break;
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}

WS
    : ( ' ' | '\t' | '\f'
      | ( options { generateAmbigWarnings = false; } : "\r\n" | '\r' | '\n' ) { newline(); }
      )
      { $setType(Token.SKIP); }
    ;

SL_COMMENT
    : ( "--" | "//" ) ( ~('\n' | '\r') )*
      { $setType(Token.SKIP); }
    ;

ML_COMMENT
    : "/*"
      ( options { generateAmbigWarnings = false; } :
        { LA(2) != '/' }? '*'
      | '\r' '\n' { newline(); }
      | '\r' { newline(); }
      | '\n' { newline(); }
      | ~('*' | '\n' | '\r')
      )*
      "*/"
      { $setType(Token.SKIP); }
    ;

LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
LCURLY : '{' ;
RCURLY : '}' ;
DOLLARCURLY : "${" ;
COMMA : ',' ;
SEMICOLON : ';' ;
AT : '@' ;
TIMES : '*' ;
DIV : '/' ;
MOD : '%' ;
PLUS : '+' ;
MINUS : '-' ( '>' { $setType(THEN_ARROW); } )? ;
EQ1 : '=' ( '=' { $setType(EQ); } ( '=' { $setType(EQ3); } )? | '>' { $setType(ARROW); } )? ;
CLIKE_NOT : '!' ( '=' { $setType(NE); } )? ;
CLIKE_AND : "&&" ;
CLIKE_OR : "||" ;
LANGLE : '<' ( '=' { $setType(LE); } | '>' { $setType(NE); } )? ;
RANGLE : '>' ( '=' { $setType(GE); } )? ;

IDENTIFIER
    options { testLiterals = true; }
    : ALPHA ( ALPHA | DIGIT )*
    ;

// #"any text" is an identifier, never a keyword; the text keeps no quotes.
QUOTED_IDENTIFIER
    : '#'! STRING_LITERAL
      {
        String quoted = $getText;
        $setText(unquote(quoted));
        $setType(IDENTIFIER);
      }
    ;

STRING_LITERAL
    : '"' ( ESCAPED_CHAR | NEWLINE_IN_STRING | ~('"' | '\\' | '\n' | '\r') )* '"'
    | '\'' ( ESCAPED_CHAR | NEWLINE_IN_STRING | ~('\'' | '\\' | '\n' | '\r') )* '\''
    ;

protected NEWLINE_IN_STRING
    : ( '\r' ( options { greedy = true; } : '\n' )? | '\n' ) { newline(); }
    ;

protected ESCAPED_CHAR
    : '\\' ~('\n' | '\r')
    ;

// Numbers: 12 (INTEGER), 12L (LONG), 1.5, 1e3, .5 (DOUBLE), 0x1F, 0b101; a lone '.' is DOT.
DEC_INTEGER_LITERAL
    : '.' { $setType(DOT); } ( ( DIGIT )+ ( EXPONENT )? { $setType(DOUBLE); } )?
    | "0x" ( HEX_DIGIT )+ { $setType(INTEGER); } ( ('l' | 'L') { $setType(LONG); } )?
    | "0b" ( '0' | '1' )+ { $setType(INTEGER); } ( ('l' | 'L') { $setType(LONG); } )?
    | ( DIGIT )+ { $setType(INTEGER); }
      ( ('l' | 'L') { $setType(LONG); }
      | '.' ( DIGIT )* ( EXPONENT )? { $setType(DOUBLE); }
      | EXPONENT { $setType(DOUBLE); }
      )?
    ;

protected DIGIT : '0'..'9' ;
protected HEX_DIGIT : '0'..'9' | 'a'..'f' | 'A'..'F' ;
protected ALPHA : 'a'..'z' | 'A'..'Z' | '_' ;
protected EXPONENT : ('e' | 'E') ( '+' | '-' )? ( DIGIT )+ ;
