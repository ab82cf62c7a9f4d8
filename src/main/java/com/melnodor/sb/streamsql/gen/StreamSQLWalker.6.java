package com.melnodor.sb.streamsql.gen;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLCreateWindow;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLExpression;
import com.melnodor.sb.streamsql.SSQLParallelClause;
import com.melnodor.sb.streamsql.SSQLParameterPair;
import com.melnodor.sb.streamsql.SSQLStream;
import com.melnodor.sb.streamsql.SSQLStreamRef;
import com.melnodor.sb.streamsql.SSQLStreamSubQuery;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "nls", "unchecked", "cast", "unused" })
public class StreamSQLWalker extends TreeParser implements StreamSQLWalkerTokenTypes {

	public final SSQLTable table(AST t, SSQLApplication app) throws RecognitionException, SSQLException {
		SSQLTable tab;

		AST concreteAST_1 = t == ASTNULL ? null : t;
		AST a = null;
		tab = null;

		a = t;
		match(t, 18);
		t = t.getNextSibling();
		// Semantic actions run only when no syntactic predicate is guessing, so lookups and errors
		// never fire during a trial parse.
		if (inputState.guessing == 0) {
			AppQueryTable table = app.getTable(a);
			// An unknown table name is reported at the name's own node rather than returning null
			// to the caller.
			if (table == null) {
				throw new SSQLException(Msg.format("Table {0} is not defined.", a.getText()), a);
			} else {
				tab = new SSQLTable(table, AppQueryTable.NO_ALIAS, LocUtil.fromAST(a));
			}
		}
		// Every rule leaves the first unconsumed sibling in _retTree, and callers must read it
		// before calling the next rule.
		_retTree = t;
		return tab;
	}

	public final void apply_from_pair(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, TypecheckException,
			SSQLException {

		AST concreteAST_4 = t == ASTNULL ? null : t;
		AST inner = null;
		AST outer = null;
		AST dispatch = null;
		SBExpr whereExpr = null;

		inner = t;
		match(t, 18);
		t = t.getNextSibling();
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21: {

			// In this case, dispatch and onExpr are both null.

			break;
		}
		case 31: {

			{
				AST tmp45_AST_in = t;
				match(t, 31);
				t = t.getNextSibling();
			}

			outer = t;
			match(t, 18);
			t = t.getNextSibling();
			if (t == null)
				t = ASTNULL;
			switch (t.getType()) {
			case 3:
			case 21: {

				// In this case, dispatch and onExpr are both null.

				break;
			}
			// A dispatch name is accepted only after an outer name, and a where expression only
			// after a dispatch name.
			case 144: {

				{
					AST tmp46_AST_in = t;
					match(t, 144);
					t = t.getNextSibling();
				}

				dispatch = t;
				match(t, 18);
				t = t.getNextSibling();
				if (t == null)
					t = ASTNULL;
				switch (t.getType()) {
				case 3:
				case 21: {

					// In this case, onExpr is still null.

					break;
				}
				case 116: {

					{
						AST tmp47_AST_in = t;
						match(t, 116);
						t = t.getNextSibling();
					}

					whereExpr = expr(t, null);
					t = _retTree;
					break;
				}
				default: {
					throw new NoViableAltException(t);
				}
				}
				break;
			}
			default: {
				throw new NoViableAltException(t);
			}
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}

		if (inputState.guessing == 0) {
			// With a single name, that name is the outer one and there is no inner name.
			LocatedString item = LocUtil.wrap(inner);
			LocatedString outerString = LocUtil.wrap(outer);
			if (Util.isEmpty(outerString)) {
				outerString = item;
				item = null;
			}
			// The outer name is recorded before the helper runs, so the caller's list includes it
			// even if the helper then throws.
			outers.add(outerString);

			SSQLUtil.applyFromPairHelper(app, mdd, LocUtil.wrap(dispatch), outerString, item, whereExpr, allowTables);
		}
		_retTree = t;
	}

	public final void apply_from_list(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, SSQLException,
			TypecheckException {

		AST concreteAST_7 = t == ASTNULL ? null : t;

		apply_from_pair(t, app, mdd, outers, allowTables);
		t = _retTree;
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				// Pairs are separated by token 21; the loop stops at the first other token and
				// leaves it in _retTree for the caller.
				if ((t.getType() == 21)) {

					{
						AST tmp48_AST_in = t;
						match(t, 21);
						t = t.getNextSibling();
					}

					apply_from_pair(t, app, mdd, outers, allowTables);
					t = _retTree;
				} else {
					break;
				}
			}
		}

		_retTree = t;
	}

	public final void apply_into_pair(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, SSQLException {

		AST concreteAST_9 = t == ASTNULL ? null : t;
		AST inner = null;
		AST out = null;

		inner = t;
		match(t, 18);
		t = t.getNextSibling();
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21: {
			break;
		}
		case 31: {
			{
				AST tmp49_AST_in = t;
				match(t, 31);
				t = t.getNextSibling();
			}

			out = t;
			match(t, 18);
			t = t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}

		if (inputState.guessing == 0) {
			LocatedString in = LocUtil.wrap(inner);
			LocatedString o = LocUtil.wrap(out);

			// As in apply_from_pair, a single name is treated as the outer one and the inner name
			// is left null.
			if (Util.isEmpty(o)) {
				o = in;
				in = null;
			}

			outers.add(o);
			Item i = app.getItem(o);
			try {
				// A stream is always accepted; a relation is accepted only when allowTables is
				// set, and anything else, including an unknown name, is an error.
				if (i instanceof Stream) {
					mdd.addPort(new ModuleDispatchDescriptor.BasicOutputStreamDispatch(o, in));
				} else if (i instanceof Relation && allowTables) {
					mdd.addPort(new ModuleDispatchDescriptor.BasicOutputTableDispatch(o, in));
				} else {
					// The message mentions tables only when they were allowed, e.g. Unknown stream
					// or table "x" versus Unknown stream "x".
					throw new SSQLException(MessageFormat.format("Unknown stream {0}\"{1}\"", allowTables ? "or table "
							: "", o), o);
				}
			} catch (TypecheckException tce) {
				throw new SSQLException(tce);
			}
		}
		_retTree = t;
	}

	public final void apply_into_list(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd,
			List<LocatedString> outers, boolean allowTables) throws RecognitionException, SSQLException {

		AST concreteAST_11 = t == ASTNULL ? null : t;

		apply_into_pair(t, app, mdd, outers, allowTables);
		t = _retTree;
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				if ((t.getType() == 21)) {
					{
						AST tmp50_AST_in = t;
						match(t, 21);
						t = t.getNextSibling();
					}
					apply_into_pair(t, app, mdd, outers, allowTables);
					t = _retTree;
				} else {
					break;
				}
			}
		}

		_retTree = t;
	}

	public final void instance_list_item(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd)
			throws RecognitionException, SSQLException, ExprException {

		AST concreteAST_13 = t == ASTNULL ? null : t;
		AST i = null;
		AST idLit = null;
		LocatedString module = null;
		LocatedString id = null;
		List<SSQLParameterPair> paramList = new ArrayList<SSQLParameterPair>();
		Params par = new Params();

		module = module_reference(t, app);
		t = _retTree;
		{
			AST tmp51_AST_in = t;
			match(t, 20);
			t = t.getNextSibling();
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 18: {
			i = t;
			match(t, 18);
			t = t.getNextSibling();
			break;
		}
		case 47: {
			idLit = t;
			match(t, 47);
			t = t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 21:
		case 96:
		case 106: {

			// In this case, the parameter list stays empty.

			break;
		}
		case 24: {

			{
				AST __t62 = t;
				AST tmp52_AST_in = t;
				match(t, 24);
				t = t.getFirstChild();
				{
					for (;;) {
						if (t == null)
							t = ASTNULL;
						if ((t.getType() == 31)) {
							apply_parameter(t, app, paramList);
							t = _retTree;
						} else {
							break;
						}
					}
				}
				// After walking the children, the cursor is reset to the subtree root so that
				// parsing continues with its next sibling instead of inside the subtree.
				t = __t62;
				t = t.getNextSibling();
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}

		if (inputState.guessing == 0) {
			// The instance id is either a bare identifier or a quoted literal, and only the
			// literal is unquoted.
			if (i != null) {
				id = LocUtil.wrap(i);
			} else {
				id = Util.unquote(LocUtil.wrap(idLit));
			}

			// Parameters are copied in the order they appeared in the source.
			for (SSQLParameterPair pair : paramList) {
				par.addParam(pair.getName(), pair.getValue());
			}

			// A rejected instance is reported as SSQLException, not TypecheckException.
			try {
				mdd.addConcreteInstance(id, module, par);
			} catch (TypecheckException tce) {
				throw new SSQLException(tce);
			}

		}
		_retTree = t;
	}

	public final void instance_list(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd)
			throws RecognitionException, SSQLException, ExprException {

		AST concreteAST_15 = t == ASTNULL ? null : t;

		AST tmp53_AST_in = t;
		match(t, 157);
		t = t.getNextSibling();
		instance_list_item(t, app, mdd);
		t = _retTree;
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				if ((t.getType() == 21)) {
					{
						AST tmp54_AST_in = t;
						match(t, 21);
						t = t.getNextSibling();
					}
					instance_list_item(t, app, mdd);
					t = _retTree;
				} else {
					break;
				}
			}
		}

		_retTree = t;
	}

	public final SSQLParallelClause parallel_clause(AST t) throws RecognitionException, SSQLException,
			TypecheckException {
		SSQLParallelClause retClause;

		AST concreteAST_17 = t == ASTNULL ? null : t;
		AST p = null;
		AST name = null;
		AST cnt = null;
		AST key = null;
		SSQLParallelClause ret = new SSQLParallelClause();
		SBExpr keyExpression;
		keyExpression = null;

		AST __t639 = t;
		p = t == ASTNULL ? null : t;
		match(t, 120);
		t = t.getFirstChild();
		if (inputState.guessing == 0) {
			// The clause location is set before the optional parts, so it is present even when a
			// later part fails.
			ret.setLocation(p);
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3:
		case 45: {

			// In this case, name is null.

			break;
		}
		case 42: {

			{
				AST __t92 = t;
				AST tmp55_AST_in = t;
				match(t, 42);
				t = t.getFirstChild();
				name = t;
				match(t, 18);
				t = t.getNextSibling();
				t = __t92;
				t = t.getNextSibling();
			}

			if (inputState.guessing == 0) {
				ret.setName(name.getText());
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 3: {

			// In this case, cnt is null.

			break;
		}
		case 45: {

			cnt = t;
			match(t, 45);
			t = t.getNextSibling();

			if (inputState.guessing == 0) {
				// The count text is parsed with its own location, so a malformed number is
				// reported at the count and not at the clause.
				int dataParallelCount = ExprUtil.parseInt(cnt.getText(), LocUtil.fromAST(cnt));
				ret.setDataParallelCount(dataParallelCount);
			}
			if (t == null)
				t = ASTNULL;
			switch (t.getType()) {
			case 3: {

				// In this case, key is still null.

				break;
			}
			// A key is accepted only after a count; a clause with a key but no count does not
			// parse.
			case 84: {

				{
					AST tmp56_AST_in = t;
					match(t, 84);
					t = t.getNextSibling();
				}

				key = t == ASTNULL ? null : t;
				keyExpression = expr(t, null);
				t = _retTree;

				if (inputState.guessing == 0) {
					// The key is stored as the expression's string form, tagged with the location
					// of the key's first node.
					ret.setDataParallelKey(LocUtil.wrap(keyExpression.getStringRep(), LocUtil.fromAST(key)));
				}
				break;
			}
			default: {
				throw new NoViableAltException(t);
			}
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		// Restoring the root and stepping to its sibling leaves the cursor past the whole clause
		// subtree.
		t = __t639;
		t = t.getNextSibling();
		_retTree = t;
		retClause = ret;
		return retClause;
	}

	public final void id_clause(AST t, SSQLApplication app, ModuleDispatchDescriptor mdd) throws RecognitionException,
			SSQLException {

		AST concreteAST_20 = t == ASTNULL ? null : t;
		AST i = null;

		AST tmp57_AST_in = t;
		match(t, 158);
		t = t.getNextSibling();

		i = t;
		match(t, 47);
		t = t.getNextSibling();

		if (inputState.guessing == 0) {
			// The extension point id comes from a quoted literal and is stored unquoted.
			mdd.setExtensionPointId(Util.unquote(LocUtil.wrap(i)));
		}

		_retTree = t;
	}

	public final void scalar_parameter_value(AST t, SSQLParameterPair pair) throws RecognitionException {

		AST concreteAST_24 = t == ASTNULL ? null : t;
		AST l = null;
		AST i = null;
		AST d = null;
		AST n = null;
		AST tt = null;
		AST tf = null;
		String val = null;

		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 47: {
			l = t;
			match(t, 47);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				// String literals are unquoted; the other literal kinds keep their raw token text.
				val = Util.unquote(l.getText());
				pair.setValue(val, LocUtil.fromAST(l));

			}
			break;
		}
		case 45: {
			i = t;
			match(t, 45);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = i.getText();
				pair.setValue(val, LocUtil.fromAST(i));

			}
			break;
		}
		case 4: {
			d = t;
			match(t, 4);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = d.getText();
				pair.setValue(val, LocUtil.fromAST(d));

			}
			break;
		}
		case 46: {
			n = t;
			match(t, 46);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = n.getText();
				pair.setValue(val, LocUtil.fromAST(n));

			}
			break;
		}
		// These two tokens set the value to a fixed "true" or "false" text instead of the token's
		// own text.
		case 48: {
			tt = t;
			match(t, 48);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = "true";
				pair.setValue(val, LocUtil.fromAST(tt));

			}
			break;
		}
		case 49: {
			tf = t;
			match(t, 49);
			t = t.getNextSibling();
			if (inputState.guessing == 0) {
				val = "false";
				pair.setValue(val, LocUtil.fromAST(tf));

			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		_retTree = t;
	}

	public final TargetList target_list(AST t) throws RecognitionException, TypecheckException, SSQLException {
		TargetList target;

		AST concreteAST_28 = t == ASTNULL ? null : t;
		AST n = null;
		// concreteAST_28 is null when t was ASTNULL, so the location then comes from a null node.
		Location loc = LocUtil.fromAST(null, concreteAST_28);
		TargetList ret = new TargetList(loc);

		AST __t879 = t;
		n = t == ASTNULL ? null : t;
		match(t, 159);
		t = t.getFirstChild();
		{
			for (;;) {
				if (t == null)
					t = ASTNULL;
				// Entries are consumed only while the token is in _tokenSet_2; the first token
				// outside that set ends the list.
				if ((_tokenSet_2.member(t.getType()))) {
					target_list_entry(t, ret);
					t = _retTree;
				} else {
					break;
				}
			}
		}
		t = __t879;
		t = t.getNextSibling();
		_retTree = t;
		target = ret;
		return target;
	}

	public final SSQLStream stream_or_subquery_no_alias(AST t, SSQLApplication app, String alias)
			throws RecognitionException, TypecheckException, SSQLException {
		SSQLStream str;

		AST concreteAST_62 = t == ASTNULL ? null : t;
		AST s = null;
		SSQLStream ret = null;
		Stream internal = null;
		SSQLExpression subq = null;

		if (t == null)
			t = ASTNULL;
		// A plain name becomes a stream reference, while any of the listed expression tokens
		// becomes a subquery; both get the given alias.
		switch (t.getType()) {
		case 18: {
			s = t == ASTNULL ? null : t;
			internal = stream(t, app);
			t = _retTree;
			if (inputState.guessing == 0) {
				ret = new SSQLStreamRef(internal, alias, LocUtil.fromAST(s));
			}
			break;
		}
		case 83:
		case 85:
		case 97:
		case 100:
		case 109:
		case 113:
		case 130:
		case 132:
		case 141:
		case 142:
		case 150:
		case 151:
		case 162:
		case 163:
		case 164: {
			subq = stream_expression(t, app);
			t = _retTree;
			if (inputState.guessing == 0)

			{
				ret = new SSQLStreamSubQuery(subq, alias);
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		_retTree = t;
		str = ret;
		return str;
	}

	public final void open_close_emit(AST t, SSQLCreateWindow win) throws RecognitionException, SSQLException,
			TypecheckException {

		AST concreteAST_66 = t == ASTNULL ? null : t;
		AST o = null;
		AST c = null;
		AST e = null;
		SBExpr expr1 = null;
		SBExpr expr2 = null;
		SBExpr expr3 = null;

		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		case 169: {
			o = t;
			match(t, 169);
			t = t.getNextSibling();
			{
				AST tmp58_AST_in = t;
				match(t, 116);
				t = t.getNextSibling();
			}
			expr1 = expr(t, null);
			t = _retTree;
			// Each of OPEN, CLOSE and EMIT may appear at most once per window; a repeat is
			// rejected at the repeated keyword.
			if (inputState.guessing == 0) {
				if (win.isOpenSet())
					throw new SSQLException("OPEN value is already set on this window", LocUtil.fromAST(o));
				win.setOpen(expr1);
			}
			break;
		}
		case 170: {
			c = t;
			match(t, 170);
			t = t.getNextSibling();
			{
				AST tmp59_AST_in = t;
				match(t, 116);
				t = t.getNextSibling();
			}
			expr2 = expr(t, null);
			t = _retTree;
			if (inputState.guessing == 0) {
				if (win.isCloseSet())
					throw new SSQLException("CLOSE value is already set on this window", LocUtil.fromAST(c));
				win.setClose(expr2);
			}
			break;
		}
		case 171: {
			e = t;
			match(t, 171);
			t = t.getNextSibling();
			{
				AST tmp60_AST_in = t;
				match(t, 116);
				t = t.getNextSibling();
			}
			expr3 = expr(t, null);
			t = _retTree;
			if (inputState.guessing == 0) {
				if (win.isEmitPredicateSet())
					throw new SSQLException("EMIT value is already set on this window", LocUtil.fromAST(e));
				win.setEmitPredicate(expr3);
			}
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		_retTree = t;
	}

	public final List<SSQLCreateWindow> window_specs(AST t, SSQLApplication app, LocatedString window_name)
			throws RecognitionException, SSQLException, TypecheckException {
		List<SSQLCreateWindow> windowList;

		AST concreteAST_70 = t == ASTNULL ? null : t;

		List<SSQLCreateWindow> windows = new ArrayList<SSQLCreateWindow>();
		SSQLCreateWindow c = null;
		// Windows are named by appending a zero-based index to window_name, e.g. "w" gives "w0",
		// "w1", "w2".
		Integer i = Integer.valueOf(0);

		c = window_spec(t, app, LocatedString.concat(window_name, i.toString()));
		t = _retTree;
		if (inputState.guessing == 0) {
			windows.add(c);
			// The index advances only outside guessing, so names generated during a trial parse
			// can repeat; those windows are discarded anyway.
			i++;
		}
		for (;;) {
			if (t == null)
				t = ASTNULL;
			if ((t.getType() == 21)) {
				{
					AST tmp61_AST_in = t;
					match(t, 21);
					t = t.getNextSibling();
				}
				c = window_spec(t, app, LocatedString.concat(window_name, i.toString()));
				t = _retTree;
				if (inputState.guessing == 0) {
					windows.add(c);
					i++;
				}
			} else {
				break;
			}
		}

		_retTree = t;
		windowList = windows;
		return windowList;
	}

	public final Loc<Boolean> partial_spec(AST t) throws RecognitionException {
		Loc<Boolean> b;

		AST concreteAST_72 = t == ASTNULL ? null : t;
		AST p = null;
		AST t_ = null;
		AST f_ = null;
		Loc<Boolean> partial = null;

		p = t;
		match(t, 161);
		t = t.getNextSibling();
		if (t == null)
			t = ASTNULL;
		switch (t.getType()) {
		// Type 3 is the type ASTNULL reports, so this branch also covers the end of the sibling
		// list.
		case 3:
		case 21:
		case 115:
		case 122:
		case 138:
		case 149: {

			// In this case, t_ and f_ are both null.

			break;
		}
		case 48: {
			t_ = t;
			match(t, 48);
			t = t.getNextSibling();
			break;
		}
		case 49: {
			f_ = t;
			match(t, 49);
			t = t.getNextSibling();
			break;
		}
		default: {
			throw new NoViableAltException(t);
		}
		}
		// A bare keyword means true and is located at the keyword; an explicit true or false is
		// located at its literal.
		if (inputState.guessing == 0) {
			if (f_ != null) {
				partial = Loc.wrap(Boolean.FALSE, LocUtil.wrap(f_));
			} else if (t_ != null) {
				partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(t_));
			} else {
				partial = Loc.wrap(Boolean.TRUE, LocUtil.wrap(p));
			}
		}
		_retTree = t;
		b = partial;
		return b;
	}

	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());

}
