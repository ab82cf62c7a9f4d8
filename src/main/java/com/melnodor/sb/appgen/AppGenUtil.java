/*
 * Static helpers used by the application generators: mangling names into Java identifiers, looking
 * up an item's generator through two property keys, naming generated input and stream methods,
 * gathering stream and table schemas, and adding statements to a generated block. No instance is
 * ever made. The only mutable state is the counter behind mangleUnique and the generators that
 * getGen stores on items.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers shared by the application generators: turning names into Java identifiers, and small
 * pieces of generated code.
 */
public final class AppGenUtil {

    /** The parameter of the generated createStatSnapshotImpl(StatSnapshot) methods. */
    public static final VarDecl SNAPSHOT_ARG_DECL = new VarDecl(StatSnapshot.class, "snapshot");

    /**
     * Shared by all threads; incrementAndGet gives each call a distinct suffix, starting at 1,
     * even when calls run at the same time.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();

    /** The same keys as AppGenerator.GEN_KEY and GEN_CREATOR_KEY (keys are equal by name). */
    private static final Key GEN_KEY = new Key("com.melnodor.sb.appgen.AppGenerator.GEN_KEY");
    private static final Key GEN_CREATOR_KEY = new Key("com.melnodor.sb.appgen.AppGenerator.GEN_CREATOR_KEY");

    /**
     * Java reserved words and literals, plus "var" and "_". mangle checks the whole result against
     * them and puts '_' in front of a match.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("abstract", "assert", "boolean",
            "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double",
            "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import",
            "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public",
            "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
            "transient", "try", "void", "volatile", "while", "true", "false", "null", "var", "_"));

    private AppGenUtil() {
    }

    /**
     * The module object of class moduleType as seen from generated code: the module itself, or,
     * from the class of a parallel region made of one of its operators (a child module), its parent.
     */
    public static Expr moduleOrParent(Type moduleType) {
        // The generated code's this, seen as a Module. The ternary keeps it when it is an instance
        // of moduleType, otherwise takes its getParent(), and casts the result to moduleType.
        Expr module = new This().cast(Module.class);
        return Op.TERNARY(new Op.InstanceOf(module, moduleType), module, module.call("getParent")).cast(moduleType);
    }

    /**
     * A Java identifier for any name, different names giving different identifiers: ASCII letters
     * and digits are kept, '_' becomes "__", any other character c becomes "_" + hex(c) + "_". A
     * leading digit or a keyword gets a '_' in front. Example: "my op.1" gives "my_20_op_2e_1".
     */
    public static String mangle(CharSequence name) {
        // The extra 8 only sizes the initial buffer; the builder grows when escapes need more
        // room.
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters and digits are kept; non-ASCII letters are escaped too, so 'é'
            // (0xe9) becomes "_e9_".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else if (c == '_') {
                // Doubling keeps escapes unambiguous: "a_b" gives "a__b", while "a b" gives
                // "a_20_b".
                sb.append("__");
            } else {
                // The character code in lowercase hex without padding, between underscores; for
                // example '.' (0x2e) gives "_2e_".
                sb.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
        // The check runs on the escaped text: "" gives "_", "1x" gives "_1x" and "class" gives
        // "_class". Escaped names start with '_', so only a leading digit or a keyword triggers
        // it.
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0)) || KEYWORDS.contains(sb.toString())) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    /** mangle(name) followed by a number not used before in this process. */
    public static String mangleUnique(CharSequence name) {
        // For example, the first call in the process with "op" gives "op_1", and the next gives
        // "op_2".
        return mangle(name) + "_" + UNIQUE.incrementAndGet();
    }

    /**
     * A readable identifier for a located name (kept at the same location): characters that
     * cannot appear in an identifier become '_'. Unlike mangle, different names may meet.
     */
    public static LocatedString mangleLegiblyLoc(LocatedString name) {
        String s = name.toString();
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each unusable character becomes a single '_', so "my op" and "my.op" both give
            // "my_op". Non-ASCII letters that Java accepts are kept.
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        // For example, "1st" gives "_1st" and "" gives "_".
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return LocatedString.wrap(sb.toString(), name);
    }

    /**
     * The generator of an item: the one stored under AppGenerator.GEN_KEY, else the one made (once)
     * by the IGenCreator stored under GEN_CREATOR_KEY; null when the item has neither.
     */
    public static Object getGen(Item item) {
        // A stored generator is returned as it is. Only when none is stored is the creator asked,
        // and its result is stored, so create runs once per item unless it returns null.
        Object gen = item.getProperty(GEN_KEY);
        if (gen == null) {
            Object creator = item.getProperty(GEN_CREATOR_KEY);
            // A value under the creator key that is not an IGenCreator is ignored, and the result
            // is null.
            if (creator instanceof IGenCreator) {
                gen = ((IGenCreator) creator).create();
                item.setProperty(GEN_KEY, gen);
            }
        }
        return gen;
    }

    /** The name of the generated method that takes the tuples of input port index of op. */
    public static String getInputMethodName(Item op, int index) {
        // For example, operator "my op" with index 0 gives "input_my_20_op_0".
        return "input_" + mangle(op.getName()) + "_" + index;
    }

    /** The name of the generated method that takes the tuples enqueued into a stream. */
    public static String getStreamMethodName(Item stream) {
        // For example, stream "s.1" gives "stream_s_2e_1".
        return "stream_" + mangle(stream.getName());
    }

    /**
     * The schemas of all streams and query tables of the application, in that order (items
     * without a schema are left out): what a top level module captures.
     */
    public static List<Schema> getStreamAndTableSchemas(App app) {
        List<Schema> res = new ArrayList<>();
        // Streams come first, then Relations among the data items; other kinds of data are
        // skipped.
        for (Stream s : app.streams()) {
            if (s.getSchema() != null) {
                res.add(s.getSchema());
            }
        }
        for (Data d : app.datas()) {
            if (d instanceof Relation && ((Relation) d).getSchema() != null) {
                res.add(((Relation) d).getSchema());
            }
        }
        return res;
    }

    /**
     * Adds module.getParallelRoot().incrementTupleId() to block; with a null module the call is
     * made on the generated module itself.
     */
    public static void createIncrementTupleIdCall(Expr module, IStmtContainer block) {
        block.add(new MethodCall(module, "getParallelRoot").call("incrementTupleId"));
    }

    /**
     * When generated-code debugging is on (APPGEN.DEBUG, streambase.codegen.debug), adds a Msg.debug of the formatted
     * message to block. Expression arguments are evaluated at run time; any other argument is
     * shown as it prints now.
     */
    public static void debugMessage(IStmtContainer block, String format, Object... args) {
        // Checked while generating: with debugging off no statement is added at all, so the
        // generated code is unchanged.
        if (!CompilerProperties.getInstance().APPGEN.DEBUG) {
            return;
        }
        Expr[] exprs = new Expr[args.length];
        for (int i = 0; i < args.length; i++) {
            // A non-Expr argument is turned into a string literal now with String.valueOf, so null
            // becomes the text "null"; an Expr stays code that is evaluated at run time.
            exprs[i] = args[i] instanceof Expr ? (Expr) args[i] : CG.literal(String.valueOf(args[i]));
        }
        block.add(new MsgCall.MsgDebug(new MsgCall.MsgFormat(format, exprs)));
    }
}
