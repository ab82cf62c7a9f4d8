/*
 * Binds a typed local variable to one generated VarDecl per class of its declared type. The decls
 * array may be shared, and only the window from start to end belongs to this value, so component i
 * maps to decls[start + i]. Constructors that take a block add the declarations to it before any
 * assignment. createSubDecl builds a new CVarDecl over a copy of this window to stand for a nested
 * part of the type.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.type.CType;
import com.google.common.base.Objects;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * A variable reference value. Geared for local variable gen.
 */
@SkipForCodeGenComments
public class CVarDecl extends CLValue {
	private final LocatedString name;
	/**
	 * May be longer than this variable; the live range is start inclusive to end exclusive.
	 */
	private final VarDecl decls[];
	private final int start;
	private final int end;

	public CVarDecl(CType type) {
		this(Location.NOWHERE, type);
	}
	
	public CVarDecl(CType type, String name) {
		this(Location.NOWHERE, type, name);
	}

	public CVarDecl(CType type, IStmtContainer blk) {
		this(Location.NOWHERE, type, blk);
	}

	public CVarDecl(CType type, String name, IStmtContainer blk, CValue value) {
		this(Location.NOWHERE, type, name, blk, value);
	}

	public CVarDecl(CType type, String name, GenerationContext blk, CValue value) {
		this(Location.NOWHERE, type, name, blk, value);
	}

	public CVarDecl(Location loc, CType type) {
		this(loc, type, (LocatedString) null);
	}

	@Override
	public boolean requiresFullInitialization() {
		return true;
	}

	public CVarDecl(Location loc, CType type, IStmtContainer blk) {
		this(loc, type);
		add(blk);
	}

	/**
	 * The declarations are added before assignFrom, so the assignment statements follow them in
	 * the block.
	 */
	public CVarDecl(Location loc, CType type, String name, IStmtContainer blk, CValue value) {
		this(loc, type, name);
		add(blk);
		assignFrom(blk, value);
	}

	public CVarDecl(Location loc, CType type, String name, GenerationContext blk, Expr value) {
		this(loc, type, name);
		add(blk);
		// The raw external expression is first turned into a value of this type, then assigned.
		assignFrom(blk, type.fromExternalExpression(blk, value));
	}

	public CVarDecl(Location loc, CType type, VarDecl declVar) {
		this(loc, type, new VarDecl[] { declVar });
	}

	public CVarDecl(Location loc, CType type, VarDecl decls[], int start, int length) {
		super(loc, type.getDeclType());
		// Example: start 2 and length 3 on a 4-element array gives 2 + 3 = 5 > 4, so it is
		// rejected.
		if (start < 0 || length < 0 || start + length > decls.length)
			throw new IllegalArgumentException(Msg.format("TableIndex range [{0},{1}] out of decl bounds {2}", start, start + length, decls.length));
		name = null;
		this.start = start;
		this.end = start + length;
		this.decls = decls;
	}

	public CVarDecl(Location loc, CType type, VarDecl decls[]) {
		this(loc, type, decls, 0, decls.length);
	}

	public CVarDecl(Location loc, CType type, String varName) {
		this(loc, type, LocatedString.wrap(varName));
	}

	public CVarDecl(Location loc, CType type, LocatedString name) {
		super(loc, type.getDeclType());
		// Named variables get one name per class, formed as the name, an underscore and the class
		// name; unnamed ones get VarDecls built without a name.
		CType myType = type.getDeclType();
		this.name = name;
		int classCount = myType.getClassCount();
		VarDecl[] decls = this.decls = new VarDecl[classCount];
		start = 0;
		this.end = classCount;
		if (name != null) {
			for (int i = start; i < end; i++) {
				decls[i] = new VarDecl(myType.getClass(i), name.getString() + "_" + myType.getClassName(i));
			}
		} else {
			for (int i = start; i < end; i++) {
				decls[i] = new VarDecl(myType.getClass(i));
			}
		}
	}

	@Override
	public boolean exprEquals(TypedExpr o) {
		// Compares by position within each window, so two values with different start offsets can
		// still be equal.
		if (o instanceof CVarDecl) {
			CVarDecl rhs = (CVarDecl) o;
			int len = end - start;
			if (len != rhs.end - rhs.start)
				return false;
			for (int i = 0; i < len; i++) {
				if (!decls[start + i].equals(rhs.decls[rhs.start + i]))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The computed flag keeps a real hash of 0 from being mistaken for "not yet computed".
	 */
	private int hashVal = 0;
	private boolean computed = false;

	@Override
	public int exprHashCode() {
		if (computed)
			return hashVal;
		// Seeded with the window length, then folded with each decl in order, matching the
		// positional test in exprEquals.
		int hash = Objects.hashCode(end - start);
		for (int i = start; i < end; i++) {
			hash = Objects.hashCode(hash, decls[i]);
		}
		computed = true;
		hashVal = hash;
		return hash;
	}

	public LocatedString getVariableName() {
		return name;
	}

	@Override
	protected String getStringRepImpl() {
		LocatedString name = getVariableName();
		// Produces text such as name[d0,d1]; an empty window gives name[].
		StringBuilder sb = new StringBuilder(Util.isEmpty(name) ? "Unnamed CVarDecl" : name.getString());
		sb.append('[');
		if (start < end) {
			int i = start;
			sb.append(decls[i++]);
			while (i < end) {
				sb.append(',');
				sb.append(decls[i++]);
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns the ith decl
	 * 
	 * @param i
	 *            index
	 */
	public VarDecl getDecl(int i) {
		return decls[i + start];
	}

	/**
	 * Returns the raw decls as a newly constructed array. Use with care
	 */
	public VarDecl[] getDecls() {
		// Copies only the window, so changing the result does not touch the shared array.
		VarDecl res[] = new VarDecl[end - start];
		System.arraycopy(decls, start, res, 0, res.length);
		return res;
	}

	/**
	 * Adds all of the Decls to the specified block
	 * 
	 * @param blk
	 *            The block
	 * @return this
	 */
	public CVarDecl add(IStmtContainer blk) {
		for (int i = start; i < end; i++) {
			blk.add(decls[i]);
		}
		return this;
	}

	/*
	 * Concrete CLValue impl
	 */
	@Override
	public Expr componentRef(int i) {
		return decls[i + start].ref();
	}

	@Override
	public Stmt assignImpl(int i, Expr expr) {
		return decls[i + start].assign(expr);
	}

	/**
	 * Like add, but returns this
	 * 
	 * @param blk
	 *            The block
	 * @return this
	 */
	public CVarDecl addTo(IStmtContainer blk) {
		this.add(blk);
		return this;
	}

	@Override
	public CLValue createSubDecl(IStmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
		if (includeAssert) {
			this.assertNotNull(block, refOffset);
		}
		// refOffset counts from this window's start because getDecls copies from start; the new
		// window covers parentType's class count, and the range constructor rejects it if it runs
		// past the copy.
		return new CVarDecl(this.getLocation(), parentType, this.getDecls(), refOffset, parentType.getClassCount());
	}

	@Override
	public void assertNotNull(IStmtContainer block, int refOffset) {
		// With no block there is nowhere to put the assertion, so none is emitted.
		if (block != null) {
			block.add(new Assert(Op.NOT(this.nullExpr()), DEFAULT_MSG));
		}
	}

}
