package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.MsgCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.StatSnapshot;
import com.melnodor.sb.util.LocatedString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers shared by the application generators: turning names into Java identifiers, and small
 * pieces of generated code.
 */
public final class AppGenUtil {

    /** The parameter of the generated createStatSnapshotImpl(StatSnapshot) methods. */
    public static final VarDecl SNAPSHOT_ARG_DECL = new VarDecl(StatSnapshot.class, "snapshot");

    private static final AtomicLong UNIQUE = new AtomicLong();

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("abstract", "assert", "boolean",
            "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double",
            "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import",
            "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public",
            "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
            "transient", "try", "void", "volatile", "while", "true", "false", "null", "var", "_"));

    private AppGenUtil() {
    }

    /**
     * A Java identifier for any name, different names giving different identifiers: ASCII letters
     * and digits are kept, '_' becomes "__", any other character c becomes "_" + hex(c) + "_". A
     * leading digit or a keyword gets a '_' in front. Example: "my op.1" gives "my_20_op_2e_1".
     */
    public static String mangle(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else if (c == '_') {
                sb.append("__");
            } else {
                sb.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0)) || KEYWORDS.contains(sb.toString())) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    /** mangle(name) followed by a number not used before in this process. */
    public static String mangleUnique(String name) {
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
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if (sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return LocatedString.wrap(sb.toString(), name);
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
        if (!CompilerProperties.getInstance().APPGEN.DEBUG) {
            return;
        }
        Expr[] exprs = new Expr[args.length];
        for (int i = 0; i < args.length; i++) {
            exprs[i] = args[i] instanceof Expr ? (Expr) args[i] : CG.literal(String.valueOf(args[i]));
        }
        block.add(new MsgCall.MsgDebug(new MsgCall.MsgFormat(format, exprs)));
    }
}
