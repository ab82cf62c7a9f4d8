/*
 * Checks that classes assembled with the code-writing model compile in memory and behave as the
 * equivalent hand-written Java would. Each test builds a MainClassDecl tree, passes it to
 * CompilationUnit.compile with the test's class loader, loads the resulting class by name from the
 * results' class loader and calls it through a JDK interface it implements (IntUnaryOperator or
 * Supplier), so the test needs no generated type at compile time. Other tests check that a type
 * error surfaces as CompilationException and that a variable built with the final modifier keeps
 * it in the Janino statement it becomes.
 */
package com.melnodor.sb.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Switch;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.ModifierBuilder;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

import java.lang.reflect.Modifier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import org.codehaus.janino.Java;
import org.codehaus.janino.Mod;
import org.junit.jupiter.api.Test;

/**
 * Builds a class with the code-writing model, compiles it in memory through CompilationUnit /
 * CGCompiler (Janino) and runs it.
 */
class CGModelCompileTest {

    /**
     * public class Gen implements IntUnaryOperator {
     *   private final int base;
     *   public Gen(int base) { super(); this.base = base; }
     *   public int applyAsInt(int n) {
     *     int sum = base;
     *     for (int i = 0; i < n; ++i) {
     *       switch (i % 3) { case 0: sum += 1; break; case 1: sum += 10; break; default: sum += 100; }
     *     }
     *     try { if (n < 0) throw new IllegalArgumentException("negative"); }
     *     catch (IllegalArgumentException e) { return -1; }
     *     return sum;
     *   }
     * }
     */
    private static MainClassDecl buildClass() {
        MainClassDecl clazz = new MainClassDecl(Type.unique("cgtest", "Gen"), Modifier.PUBLIC);
        // Implementing IntUnaryOperator lets the test cast the new instance and call applyAsInt
        // directly instead of through reflection.
        clazz.addImplements(IntUnaryOperator.class);
        FieldDecl base = clazz.add(new FieldDecl(int.class, "base", Modifier.PRIVATE | Modifier.FINAL));

        VarDecl baseArg = new VarDecl(Type.INT, "baseArg");
        // baseArg is the only constructor parameter, which is why the test looks the constructor
        // up with getConstructor(int.class).
        CtorMethodDecl ctor = clazz.add(new CtorMethodDecl(clazz, Modifier.PUBLIC, baseArg));
        ctor.add(new CallConstructor.CallSuper());
        // base is declared final, so this assignment in the constructor is where it gets its only
        // value.
        ctor.add(new FieldRef(new This(), "base").assign(baseArg));

        VarDecl n = new VarDecl(Type.INT, "n");
        MethodDecl apply = clazz.add(new MethodDecl("applyAsInt", Modifier.PUBLIC, Type.INT, n));
        // sum starts from the field, so every loop result is offset by the constructor argument.
        VarDecl sum = apply.add(new VarDecl(Type.INT, "sum", base));
        VarDecl i = new VarDecl(Type.INT, "i", CG.literal(0));
        // i is declared with its initial 0 inside the For header and is visible only within the
        // loop.
        For loop = apply.add(new For(i, Op.LT(i, n), Op.PREINCR(i)));
        Switch sw = loop.add(new Switch(Op.MOD(i, CG.literal(3))));
        Block c0 = sw.addCase(CG.literal(0));
        c0.add(new Op.PlusAssign(sum, CG.literal(1)));
        // Without this Break, case 0 would fall through and also add 10.
        c0.add(new Break());
        Block c1 = sw.addCase(CG.literal(1));
        c1.add(new Op.PlusAssign(sum, CG.literal(10)));
        c1.add(new Break());
        // The default case needs no Break because it is the last case of the switch.
        sw.addDefault().add(new Op.PlusAssign(sum, CG.literal(100)));

        Try tr = apply.add(new Try());
        If neg = tr.getBlock().add(new If());
        // For negative n the loop has already run zero times, so the throw is the only thing that
        // happens before the catch returns -1.
        neg.addCondition(Op.LT_0(n)).add(new Throw(IllegalArgumentException.class, "negative"));
        tr.addCatch(IllegalArgumentException.class, "e").add(new Return(CG.literal(-1)));
        apply.add(new Return(sum));
        return clazz;
    }

    @Test
    void generatedClassCompilesAndRuns() throws Exception {
        MainClassDecl clazz = buildClass();
        String name = clazz.getType().getName();
        CGCompilationResults results = CompilationUnit.compile(clazz, getClass().getClassLoader());
        Class<?> c = results.getClassLoader().loadClass(name);
        // The base passed here is 5, so every non-negative result is 5 plus the loop's sum.
        IntUnaryOperator op = (IntUnaryOperator) c.getConstructor(int.class).newInstance(5);
        // i = 0..6: cases 0,1,2,0,1,2,0 -> 3*1 + 2*10 + 2*100 = 223
        assertEquals(5 + 223, op.applyAsInt(7));
        // With n = 0 the loop body never runs and nothing is thrown, so the result is the base
        // alone.
        assertEquals(5, op.applyAsInt(0));
        // With n = -2 the loop is skipped, the If throws, and the catch returns -1 in place of
        // sum.
        assertEquals(-1, op.applyAsInt(-2));
    }

    @Test
    void compileErrorIsReported() {
        MainClassDecl clazz = new MainClassDecl(Type.unique("cgtest", "Bad"), Modifier.PUBLIC);
        MethodDecl m = clazz.add(new MethodDecl("f", Modifier.PUBLIC, Type.INT));
        // A String returned from an int method must make compilation fail rather than yield a
        // loadable class.
        m.add(new Return(CG.literal("not an int")));
        assertThrows(CompilationException.class, () -> CompilationUnit.compile(clazz, getClass().getClassLoader()));
    }

    @Test
    void builtVariableKeepsItsFinalModifier() throws Exception {
        VarDecl k = new VarDecl.Builder(Type.INT, "k").withInitValue(CG.literal(1))
                .withModifier(ModifierBuilder::_final).build();
        assertTrue(k.isFinal());
        // createBlockStatement turns the declaration into a Janino statement without compiling any
        // class, so the modifier can be read from the syntax tree.
        Java.LocalVariableDeclarationStatement decl =
                (Java.LocalVariableDeclarationStatement) k.createBlockStatement(new OptimizationContext("cgtest"));
        // The statement's text is the failure message, showing what was actually emitted.
        assertTrue(Mod.isFinal(decl.modifiers.accessFlags), decl.toString());
    }

    @Test
    void literalsFoldAndKeepTheirValue() throws Exception {
        MainClassDecl clazz = new MainClassDecl(Type.unique("cgtest", "Lit"), Modifier.PUBLIC);
        clazz.addImplements(IntUnaryOperator.class);
        VarDecl x = new VarDecl(Type.INT, "x");
        MethodDecl m = clazz.add(new MethodDecl("applyAsInt", Modifier.PUBLIC, Type.INT, x));
        // (2 + 3) folds to 5; Integer.MIN_VALUE and negative literals must survive the round trip
        If pick = m.add(new If());
        // x = 0 takes this branch and must return 5.
        pick.addCondition(Op.EQ(x, CG.literal(0))).add(new Return(Op.ADD(CG.literal(2), CG.literal(3))));
        // The magnitude of Integer.MIN_VALUE, 2147483648, does not fit an int, so this checks that
        // the emitted literal still compiles to that value.
        pick.addCondition(Op.EQ(x, CG.literal(1))).add(new Return(CG.literal(Integer.MIN_VALUE)));
        // Any other x takes the else branch; for x = 2 it returns 2 * -7 = -14, which checks a
        // negative literal operand.
        pick.getElseBlock().add(new Return(Op.MULTIPLY(x, CG.literal(-7))));
        CGCompilationResults results = CompilationUnit.compile(clazz, getClass().getClassLoader());
        // The class declares no constructor, so the no-argument one the compiler supplies is used.
        IntUnaryOperator op = (IntUnaryOperator) results.getClassLoader().loadClass(clazz.getType().getName())
                .getConstructor().newInstance();
        assertEquals(5, op.applyAsInt(0));
        assertEquals(Integer.MIN_VALUE, op.applyAsInt(1));
        assertEquals(-14, op.applyAsInt(2));
    }

    /** Schema literals go through the generated schema cache class and come back equal. */
    @Test
    @SuppressWarnings("unchecked")
    void schemaLiteralsAreCached() throws Exception {
        Schema inner = new Schema(null, new Schema.Field("x", CompleteDataType.forDouble()));
        // Field t holds a tuple of another schema, so the round trip also covers a nested schema.
        Schema schema = new Schema(null, new Schema.Field("a", CompleteDataType.forInt()),
                new Schema.Field("t", CompleteDataType.forTuple(inner)));
        MainClassDecl clazz = new MainClassDecl(Type.unique("cgtest", "Sch"), Modifier.PUBLIC);
        clazz.addImplements(Supplier.class);
        MethodDecl get = clazz.add(new MethodDecl("get", Modifier.PUBLIC, Object.class));
        get.add(new Return(CG.literal(schema)));
        CGCompilationResults results = CompilationUnit.compile(clazz, getClass().getClassLoader());
        Supplier<Object> sup = (Supplier<Object>) results.getClassLoader().loadClass(clazz.getType().getName())
                .getConstructor().newInstance();
        Schema back = (Schema) sup.get();
        // The returned schema is compared by field count, by the type of field 1 (the nested
        // tuple) and by hash string, not by identity.
        assertEquals(schema.getFieldCount(), back.getFieldCount());
        assertEquals(schema.getField(1).getCompleteDataType(), back.getField(1).getCompleteDataType());
        assertEquals(schema.getHashString(), back.getHashString());
    }
}
